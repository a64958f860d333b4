package selrodor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.TableView;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import selrodor.tableValue.BinEntry;
import selrodor.tableValue.TableValue;

/**
 * Static helpers for saving table contents as PNG or CSV.
 */
public class Exporter {

    /**
     * Saves an image of node as PNG file chosen by the user
     * @param node node
     * @param stage stage
     */
    public static void exportToPNG(Node node, Stage stage) {

        // The snapshot is taken before the chooser opens, so it shows the node as it was when the
        // method was called.
        WritableImage image = node.snapshot(new SnapshotParameters(), null);

        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");
        fileChooser.getExtensionFilters().add(extFilter);

        // Null when the user cancels, in which case nothing is written.
        File file = fileChooser.showSaveDialog(stage);

        try {
            if(file != null) {
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
            }
        } catch (IOException e) {}

    }

    /**
     * Choose path for CSV export
     * @param stage stage
     * @return returns selected file
     */
    public static File exportToCSV(Stage stage) {

        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName("*.csv");

        File file = fileChooser.showSaveDialog(stage);

        return file;
    }

    /**
     * Writes a String to a File
     * @param content String content
     * @param file file
     */
    public static void writeFile(String content, File file) {

        FileOutputStream fop = null;

        try {

            fop = new FileOutputStream(file);

            if (!file.exists()) {
                file.createNewFile();
            }

            // getBytes() with no charset uses the platform default encoding.
            byte[] contentInBytes = content.getBytes();

            fop.write(contentInBytes);
            fop.flush();
            // Closing again in finally has no effect after this; the finally close covers the case
            // where write throws.
            fop.close();

        } catch (IOException e) {
        } finally {
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Converts a table to a CSV String
     * @param tab table values
     * @param modColText header of the first column
     * @param value1ColText header of the second column
     * @param value2ColText header of the third column
     * @return returns CSV String
     */
    public static String tableToCSV(ArrayList<TableValue> tab, String modColText, String value1ColText, String value2ColText) {

        final StringBuilder csv = new StringBuilder();

        csv.append(modColText);
        csv.append(",");
        csv.append(value1ColText);
        csv.append(",");
        csv.append(value2ColText);
        csv.append("\n");


        // Each element of the sequential stream passes through all three maps before the next one
        // starts, so each line is one row. For example, mod "a" with values 1 and 2 gives
        // "a,1,2\n".
        tab.stream()
                .map(val -> {
                    csv.append(val.getMod());
                    return val;
                })
                .map(val -> {
                    csv.append(",");
                    csv.append(val.getValue1());
                    return val;
                })
                .map(val -> {
                    csv.append(",");
                    csv.append(val.getValue2());
                    return val;
                })
                .forEach(y -> csv.append("\n"));


        return csv.toString();

    }

    /**
     * Converts the bin entries of a table to a CSV String
     * @param table table of bin entries
     * @return returns CSV String
     */
    public static String BinEntrysToCSV(TableView<BinEntry> table) {

        final StringBuilder csv = new StringBuilder();

        // Every header cell is followed by a comma, so the header ends in a trailing comma. For
        // example, four columns "Bin","Low","High","Count" give "Bin,Low,High,Count,\n".
        table.getColumns().stream().forEach(tabCol -> {
            csv.append(tabCol.getText());
            csv.append(",");
        });

        csv.append("\n");

        // Rows follow the table's current item order. The four fields are always written in this
        // fixed order, each followed by a comma, whatever the column order.
        for(BinEntry binEntry: table.getItems()) {

            csv.append(binEntry.getBinNo());
            csv.append(",");
            csv.append(binEntry.getLowLimit());
            csv.append(",");
            csv.append(binEntry.getHighLimit());
            csv.append(",");
            csv.append(binEntry.getCount());
            csv.append(",");
            csv.append("\n");

        }

        return csv.toString();
    }

}
