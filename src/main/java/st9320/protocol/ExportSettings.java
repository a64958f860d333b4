/*
 * Opens a window that edits two keys of config/config.properties: the export path and the
 * autoDialog flag. The constructor builds the form, loads the file into properties, fills the
 * fields, sets the texts for the default locale and shows the window at once. Save writes both
 * keys back and closes; Cancel closes without writing. All other keys loaded from the file stay in
 * properties and are written back unchanged.
 */
package st9320.protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import selrodor.SelroDor;

public class ExportSettings extends Stage {
    Stage stage = this;
    Label lblPathCaption;
    Label lblPath;
    private Button btnCancel;
    private Button btnSave;
    protected Properties properties;
    private Button btnChoose;
    private CheckBox chbAutoDialog;
    private Tooltip tooltip;

    public ExportSettings() {
        GridPane root = new GridPane();
        // The form must exist before getCurrentSettings and changeLang run, because both fill its
        // labels.
        initForm(root);

        getCurrentSettings();
        Scene scene = new Scene(root, 600, 170);
        // Only a default locale whose string is exactly "en" gets the English title; any other,
        // even "en_US", gets the German one.
        if (Locale.getDefault().toString().equals("en")) {
            stage.setTitle(("Export Settings"));
        } else {
            stage.setTitle(("Export Einstellungen"));
        }
        changeLang();
        stage.getIcons().add(new Image(this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
        stage.setScene(scene);
        stage.show();
    }

    private void initForm(GridPane gPane) {
        gPane.setAlignment(Pos.CENTER);
        gPane.setStyle("-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n");
        lblPathCaption = new Label("");
        lblPath = new Label("");
        Image searchImage = new Image(this.getClass().getResource("/selrodor/images/search.png").toExternalForm());
        ImageView searchImageView = new ImageView();
        searchImageView.setImage(searchImage);
        btnChoose = new Button("", searchImageView);
        btnChoose.setOnAction(e -> openDirChooser());
        tooltip = new Tooltip();
        // A single tooltip serves the path label, its caption and the choose button, so changeLang
        // sets its text only once.
        lblPath.setTooltip(tooltip);
        btnChoose.setTooltip(tooltip);
        lblPathCaption.setTooltip(tooltip);
        chbAutoDialog = new CheckBox();
        btnSave = new Button("");
        btnSave.setOnAction(e -> {
            saveCurrentSettings();
            stage.close();
        });
        btnCancel = new Button("");
        btnCancel.setOnAction(e -> stage.close());
        HBox controlBox = new HBox();
        controlBox.setAlignment(Pos.CENTER);
        controlBox.setSpacing(5);
        controlBox.getChildren().addAll(btnSave, btnCancel);
        gPane.add(lblPathCaption, 0, 0);
        gPane.add(lblPath, 1, 0);
        gPane.add(btnChoose, 2, 0);
        // The checkbox spans all three columns of row 1; the buttons sit in row 4, leaving rows 2
        // and 3 empty.
        gPane.add(chbAutoDialog, 0, 1, 3, 1);
        gPane.add(controlBox, 0, 4, 3, 1);
    }

    private void changeLang() {
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        lblPathCaption.setText(bundle.getString("headerPathCaption"));
        chbAutoDialog.setText(bundle.getString("autoDialog"));
        tooltip.setText(bundle.getString("headerImageTooltip"));
        btnSave.setText(bundle.getString("saveBtn"));
        btnCancel.setText(bundle.getString("cancelBtn"));
    }

    private void getCurrentSettings() {
        // A missing or unreadable file is only logged. properties then stays empty, the path label
        // gets no text and the box stays clear.
        properties = new Properties();
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
            properties.load(stream);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ExportSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
        lblPath.setText(properties.getProperty("exportPath"));
        // Only the exact value "1" checks the box; any other value, or no key at all, leaves it
        // clear.
        if ("1".equals(properties.getProperty("autoDialog"))) {
            chbAutoDialog.setSelected(true);
        }
    }

    private void saveCurrentSettings() {
        properties.setProperty("exportPath", lblPath.getText());
        if (chbAutoDialog.isSelected()) {
            properties.setProperty("autoDialog", "1");
        } else {
            properties.setProperty("autoDialog", "0");
        }
        try {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("config/config.properties"));
            // store writes every key held in properties, so keys this window does not edit
            // survive. A write failure is only logged, and the window still closes.
            properties.store(out, "");
        } catch (IOException ex) {
            Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void openDirChooser() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("Image", "*.jpg");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JPG", "*.jpg"));
        // Opens a file dialog limited to *.jpg files. Closing it without a choice returns null and
        // keeps the old path, and a new path reaches the file only when Save is pressed.
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            lblPath.setText(file.getPath());
        }
    }
}
