/*
 * Shows a small modal window that asks for a serial number and a device type, and on Save writes a
 * PDF protocol of the current test plan. The Save button calls exportToPDF, which reads the header
 * image path from config/config.properties, asks for a target file and then calls savePDF. savePDF
 * draws a header block and then one table per test, taking parameters from the plan's tree and
 * value and result from the plan's test table values at the same index. drawTable draws each grid,
 * and addPagesNR stamps "n/total" on every collected page before the document is saved.
 */
package st9320.protocol;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;

import st9320.display.testList.TestTableValue;
import st9320.testplan.TestPlan;

import selrodor.SelroDor;

/**
 * The dialog is itself the window, so closing it ends the dialog; the plan and the SelroDor
 * instance are only read, apart from the tree lines added and removed during export.
 */
public final class ProtocolDialog extends Stage {

    SelroDor stm;
    /**
     * Alias for this, used by the constructor and the button handlers for window operations.
     */
    Stage stage = this;
    TestPlan tstPlan;
    Button btnCancel = new Button("Cancel");
    Button btnSave = new Button("Save");
    TextField txtSN;
    TextField txtType;
    /**
     * Set anew on every export from the configuration, and read by savePDF once for each page it
     * starts.
     */
    File headerImage;

    public ProtocolDialog(TestPlan tstPlan, SelroDor stm) {
        this.stm = stm;
        this.tstPlan = tstPlan;
        Label lblSN = new Label("Serial Number");
        txtSN = new TextField();
        Label lblType = new Label("Device Type");
        txtType = new TextField();

        VBox main = new VBox();
        main.setAlignment(Pos.CENTER);
        main.setSpacing(5.0);
        GridPane layout = new GridPane();
        HBox control = new HBox();
        control.setSpacing(5.0);
        control.setAlignment(Pos.CENTER);
        layout.setStyle("-fx-background-color: white;\n"
                + "    -fx-background-radius: 5.0;\n"
                + "    -fx-background-insets: 0.0 5.0 0.0 5.0;\n"
                + "    -fx-padding: 10;\n"
                + "    -fx-hgap: 10;\n"
                + "    -fx-vgap: 10;");
        layout.add(lblSN, 0, 0);
        layout.add(txtSN, 1, 0);
        layout.add(lblType, 0, 1);
        layout.add(txtType, 1, 1);

        control.getChildren().add(btnSave);
        control.getChildren().add(btnCancel);

        main.getChildren().addAll(layout, control);
        StackPane root = new StackPane();
        root.getChildren().add(main);
        root.setAlignment(Pos.CENTER);
        Scene scene = new Scene(root);
        //set stage
        stage.getIcons().add(new Image(this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
        stage.setTitle("Save Protocol");
        // JavaFX requires modality to be set before the window is first shown, so this call has to
        // come before show().
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setScene(scene);
        stage.show();

        // The window closes after exportToPDF returns, whether the user picked a file, cancelled
        // the chooser or the write failed.
        btnSave.setOnAction(e -> {
            exportToPDF();
            stage.close();
        });
        btnCancel.setOnAction(e -> stage.close());

        if (stm.getUser().equals("No User Login")) {
            //User unknown
        }
    }

    /**
     * Export current test plan as *.pdf
     */
    public void exportToPDF() {
        Properties properties = new Properties();
        // The path is relative to the process working directory; try-with-resources closes the
        // stream, and on either failure the Properties stay empty.
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
            properties.load(stream);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ExportSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
        headerImage = new File(properties.getProperty("exportPath", "")); // none set: the image fails to load, as a missing file does

        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName(tstPlan.getRootNode().getValue() + ".pdf");
        // Blocks until the user picks a file or cancels; a cancel returns null and nothing is
        // written.
        File file = fileChooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            savePDF(toTSTFile(), file);
        }
    }

    /**
     * Search and return a file
     *
     * @return the chosen file, or null if none was chosen
     */
    public File searchFile() {
        // Opens a chooser owned by this window that is limited to *.jpg files, and returns the
        // picked file, or null on cancel.
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("Image", "*.jpg");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JPG", "*.jpg"));
        File file = fileChooser.showOpenDialog(getScene().getWindow());
        return file;
    }

    /**
     * Saves the test plan content as a PDF file.
     */
    private void savePDF(String content, File file) {
        // Both stamps are taken when the PDF is written; for example the date prints as 05.03.2024
        // and the time as 02:30 PM with the 12-hour pattern.
        Date dt = new Date();
        Date dTime = new Date();
        SimpleDateFormat ft = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat fTime = new SimpleDateFormat("hh:mm a");
        // Collects every finished page so that addPagesNR knows the total; a page is added when a
        // page break leaves it and once more after the last test.
        ArrayList<PDPage> pages = new ArrayList<>();
        try {
            PDDocument doc = new PDDocument();
            // PDF coordinates start at the bottom-left corner, so the header image spans y 720 to
            // 820 near the top of the A4 page.
            PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
            doc.addPage(page);
            PDFont font = PDType1Font.HELVETICA_BOLD;
            PDPageContentStream pContent = new PDPageContentStream(doc, page);
            // PDJpeg has to decode the configured file; a missing or unreadable image throws an
            // IOException, which the catch below turns into an error alert.
            pContent.drawXObject(new PDJpeg(doc, new FileInputStream(headerImage.toString())), 10, 720, 580, 100);
            pContent.beginText();
            pContent.setFont(font, 10);
            // Each header line prints its label at x 50 and its value 100 points to the right,
            // then moves back 100 and down 15; the six lines run from y 690 down to 600.
            pContent.moveTextPositionByAmount(50, 690);
            pContent.drawString("Test Plan:");
            pContent.moveTextPositionByAmount(100, 0);
            pContent.drawString(tstPlan.getRootNode().getValue());
            pContent.moveTextPositionByAmount(-100, -15);
            pContent.drawString("Date:");
            pContent.moveTextPositionByAmount(100, 0);
            pContent.drawString(ft.format(dt));
            pContent.moveTextPositionByAmount(-100, -15);
            pContent.drawString("Time:");
            pContent.moveTextPositionByAmount(100, 0);
            pContent.drawString(fTime.format(dTime));
            pContent.moveTextPositionByAmount(-100, -15);
            pContent.drawString("User:");
            pContent.moveTextPositionByAmount(100, 0);
            pContent.drawString(stm.getUser());
            pContent.moveTextPositionByAmount(-100, -15);
            pContent.drawString("Serial Number:");
            pContent.moveTextPositionByAmount(100, 0);
            pContent.drawString(txtSN.getText());
            pContent.moveTextPositionByAmount(-100, -15);
            pContent.drawString("Device Type:");
            pContent.moveTextPositionByAmount(100, 0);
            pContent.drawString(txtType.getText());
            pContent.moveTextPositionByAmount(-100, -15);
            pContent.drawString("Result:");
            pContent.moveTextPositionByAmount(100, 0);
            // Starts as PASS and turns to FAIL only when some value's result equals "FAIL"
            // exactly; an empty list, or results that are still empty, leave PASS.
            boolean tstResult = true;
            for (TestTableValue tstVal : tstPlan.getTTValues()) {
                if (tstVal.getResult().equals("FAIL")) {
                    tstResult = false;
                }
            }
            if (tstResult) {
                pContent.drawString("PASS");
            } else {
                pContent.drawString("FAIL");
            }
            // Together with the next line this drops the cursor from 600 to 570, which is where
            // the first test title is drawn, 5 points above the first table's top at 565.
            pContent.moveTextPositionByAmount(-100, -15);
            pContent.moveTextPositionByAmount(0, -15);
            
            // shift is the y of the next table's top border: 565 on the first page, below the
            // header block, and 680 on later pages, which only carry the image.
            int shift = 565;
            // j walks getTTValues() in step with the tree's test nodes, so both lists must stay in
            // the same order; TestPlan swaps and removes them together.
            int j = 0;
            int pageNr = 1;

            for (TreeItem<String> test : tstPlan.getRootNode().getChildren()) {
                // A new page starts once fewer than 200 points remain above the bottom; the text
                // object and stream must be closed before the next page's stream is opened.
                if (shift < 200) {
                    pContent.endText();
                    pContent.close();
                    pages.add(page);
                    page = new PDPage(PDPage.PAGE_SIZE_A4);
                    pageNr++;
                    doc.addPage(page);
                    shift = 680;
                    pContent = new PDPageContentStream(doc, page);
                    pContent.drawXObject(new PDJpeg(doc, new FileInputStream(headerImage.toString())), 10, 720, 580, 100);
                    pContent.beginText();
                    pContent.setFont(font, 10);
                    // The title goes at 685, which is 5 above the new shift of 680, matching the
                    // layout of the first page.
                    pContent.moveTextPositionByAmount(50, 685);
                }

                StringBuilder tst = new StringBuilder();
                tst.append(test.getValue());
                pContent.drawString(tst.toString());
                pContent.moveTextPositionByAmount(0, -12);

                // One row for each parameter line plus the Value and Result rows appended below,
                // with two columns for label and value.
                String data[][] = new String[test.getChildren().size() + 2][2];
                int i = 0;
                // The two lines are added to the live tree node so the loop below sees them as
                // ordinary parameters, and they are removed again right after the loop.
                test.getChildren().add(new TreeItem<>("Value: " + tstPlan.getTTValues().get(j).getValue()));
                test.getChildren().add(new TreeItem<>("Result: " + tstPlan.getTTValues().get(j).getResult()));
                for (TreeItem<String> parameter : test.getChildren()) {
                    String[] paraTemp = parameter.getValue().split(": ", 2); // keeps the empty value of a test not run yet

                    // Every parameter line must contain ": ", otherwise paraTemp has no second
                    // element; the colon is put back on the label for display.
                    data[i][0] = paraTemp[0] + ":";
                    data[i][1] = paraTemp[1];
                    i++;
                }
                test.getChildren().remove(test.getChildren().size() - 1);
                test.getChildren().remove(test.getChildren().size() - 1);
                // drawTable draws lines, which have to lie outside a text object, and opens its
                // own text object for each cell.
                pContent.endText();
                drawTable(page, pContent, shift, 50, data);

                // Each row takes 25 points here while drawTable draws 20, so a test with 7 rows
                // moves shift down by 175 under a 140-point table.
                shift -= 25 * i;
                pContent.beginText();
                // A text object starts at the origin, so this move is effectively absolute and
                // puts the next title 5 points above the next table.
                pContent.moveTextPositionByAmount(50, shift + 5);
                j++;
            }
            pages.add(page);
            addPagesNR(pages, doc);
            pContent.endText();
            pContent.close();
            // With this PDFBox API, save can throw COSVisitorException, which is caught together
            // with IOException below.
            doc.save(file);
            doc.close();
        } catch (IOException | COSVisitorException ex) {
            System.out.println(ex);
            new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait(); // the protocol is not saved
        }
    }

    /**
     * Add page numbers to each page
     */
    private void addPagesNR(ArrayList<PDPage> pages, PDDocument doc) {
        // Numbers start at 1 and use the list size as the total, for example "3/5", drawn at x
        // 280, y 20 near the bottom centre.
        int i = 1;
        for (PDPage page : pages) {
            try {
                // The two true flags open the stream in append mode with compression, so the
                // number is drawn over the existing page content instead of replacing it.
                try (PDPageContentStream pContent = new PDPageContentStream(doc, page, true, true)) {
                    pContent.beginText();
                    pContent.moveTextPositionByAmount(280, 20);
                    pContent.drawString(i + "/" + pages.size());
                    pContent.endText();
                }
                i++;
            } catch (IOException ex) {
                // A failure on one page is logged and the loop goes on with the next page.
                Logger.getLogger(ProtocolDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Create content table
     *
     * @param page PDPage to draw the table into
     * @param contentStream PDPage contentstream to write
     * @param y start draw height
     * @param margin border margin
     * @param content table data
     */
    public static void drawTable(PDPage page, PDPageContentStream contentStream,
            float y, float margin,
            String[][] content) throws IOException {
        // content must have at least one row, because the column count is read from the first one.
        final int rows = content.length;
        final int cols = content[0].length;
        final float rowHeight = 20f;
        // The table fills the page width less a margin on each side; for A4 at about 595 points
        // with margin 50, that is about 495 points, or about 248 per column.
        final float tableWidth = page.findMediaBox().getWidth() - (2 * margin);
        final float tableHeight = rowHeight * rows;
        final float colWidth = tableWidth / (float) cols;
        final float cellMargin = 5f;

        //draw the rows
        float nexty = y;
        // rows + 1 horizontal lines close the grid; for 3 rows the lines are at y, y-20, y-40 and
        // y-60.
        for (int i = 0; i <= rows; i++) {
            contentStream.drawLine(margin, nexty, margin + tableWidth, nexty);
            nexty -= rowHeight;
        }

        //draw the columns
        float nextx = margin;
        // cols + 1 vertical lines, each running the full table height from y down.
        for (int i = 0; i <= cols; i++) {
            contentStream.drawLine(nextx, y, nextx, y - tableHeight);
            nextx += colWidth;
        }

        //now add the text
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);

        float textx = margin + cellMargin;
        // The baseline sits 15 points below each row's top edge, inside the 20-point row.
        float texty = y - 15;
        for (String[] row : content) {
            for (String text : row) {
                contentStream.beginText();
                contentStream.moveTextPositionByAmount(textx, texty);
                if (!text.endsWith("\u03a9") && !text.endsWith("\u2126")) { // also an empty value
                    contentStream.drawString(text);
                } else {
                    // A value that ends in an omega character, such as "5 GΩ", is drawn as "5 G"
                    // and then the letter W in the Symbol font, whose glyph for W is a capital
                    // omega; Helvetica is then restored for the next cell.
                    contentStream.drawString(text.substring(0, text.length() - 1));
                    contentStream.setFont(PDType1Font.SYMBOL, 10);
                    contentStream.drawString("W");
                    contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
                }
                contentStream.endText();
                textx += colWidth;
            }
            texty -= rowHeight;
            textx = margin + cellMargin;
        }
    }

    /**
     * Create the *.tst plain text document
     *
     * @return the test plan as *.tst text
     */
    private String toTSTFile() {
        // Builds the same .tst text that TestPlan writes: for each test, "<type>: <name>{", then
        // each parameter line with a leading space, then "}". The type comes from the first child,
        // for example "Type: AC" gives "AC".
        StringBuilder tst = new StringBuilder();
        // The stream is sequential, so each test passes through both map steps and the forEach
        // before the next test starts, which keeps every test's lines together.
        tstPlan.getRootNode().getChildren().stream().map((test) -> {
            String[] type = test.getChildren().get(0).getValue().split(": ");
            tst.append(type[1]).append(": ").append(test.getValue()).append("{").append("\n");
            return test;
        }).map((test) -> {
            test.getChildren().stream().forEach((paramater) -> {
                tst.append(" ").append(paramater.getValue()).append("\n");
            });
            return test;
        }).forEach((_item) -> {
            tst.append("}").append("\n");
        });
        return tst.toString();
    }
}
