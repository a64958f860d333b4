package selrodor.licence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import spring.mysql.MySQL;

import selrodor.SelroDor;

/**
 * Controller for the activation window. handleActivate checks a customer name and a key; on
 * success it writes an MD5 hex digest into config/config.properties under "key" and sends the
 * customer data through MySQL. Each result appears as an overlay VBox added to stackP above the
 * blurred gridP, and the overlay's OK button removes child index 1 to restore the form. initialize
 * shows the success overlay at once when the stored key passes SelroDor.checkLicence.
 */
public class Licence_control implements Initializable {

    /**
     * Set through setSTM after loading; only the success overlay's OK handler reads it, so it must
     * be set before that button is pressed.
     */
    SelroDor stm;
    /**
     * Replaced by each call of customerNameEmpty or success, so it holds only the latest overlay's
     * button.
     */
    Button btnOK;
    MySQL mySQL = new MySQL();
    @FXML
    private Button btnActivate;
    @FXML
    private Button btnCancel;
    @FXML
    private TextField txtCustomer;
    @FXML
    private TextField txtKey;
    @FXML
    private StackPane stackP;
    @FXML
    private GridPane gridP;

    @FXML
    private void handleActivate(ActionEvent event) {
        ArrayList<String> keys;

        // A null result from getKeys switches to the local lookup through
        // changeToLocalDBAndGetKeys.
        keys = mySQL.getKeys();

        if (keys == null) {
            keys = mySQL.changeToLocalDBAndGetKeys();
        }

        // The name check comes first, so getKeysFromAPI is never asked without a name; only an
        // empty string fails, and a name of spaces passes.
        if (txtCustomer.getText().isEmpty()) {
            customerNameEmpty();
        } else if (!mySQL.getKeysFromAPI(txtKey.getText()).isEmpty()) {
            Properties properties = new Properties();

            try {
                // Generate MD5 Hash of MB SN
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] hash = md.digest(SelroDor.getMotherboardSN().getBytes("UTF-8"));
                // Each of the 16 MD5 bytes becomes two hex digits, so the capacity of 2 * 16 = 32
                // characters is exact.
                StringBuilder sb = new StringBuilder(2 * hash.length);
                for (byte b : hash) {
                    // Masking with 0xff keeps negative bytes positive before formatting: byte -1
                    // becomes 255, giving "ff", and byte 10 gives "0a".
                    sb.append(String.format("%02x", b & 0xff));
                }

                // The existing properties are loaded first so that other entries survive when the
                // file is rewritten with only "key" replaced.
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"));
                properties.load(stream);
                properties.setProperty("key", sb.toString());
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("config/config.properties"));
                properties.store(out, "");
                stream.close();
            } catch (IOException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(Licence_control.class.getName()).log(Level.SEVERE, null, ex);
            }

            // The success overlay is added before setCustomerDataAPI runs; both use the key text
            // as typed in txtKey.
            success();

            mySQL.setCustomerDataAPI(txtKey.getText(), txtCustomer.getText());
        } else {
            fail();
        }
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        // Closes the window that holds btnActivate, which is this activation window.
        Stage stage = (Stage) btnActivate.getScene().getWindow();
        stage.close();
    }

    /**
     * Blurs and disables gridP and adds the message as stackP's second child; OK undoes all three
     * steps. Removing index 1 relies on stackP holding only gridP beneath the overlay, and
     * disabling gridP keeps a second overlay from stacking on top.
     */
    public void customerNameEmpty() {
        VBox success = new VBox();
        success.setAlignment(Pos.CENTER);
        success.setSpacing(5);

        btnOK = new Button("OK");
        btnOK.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                gridP.setEffect(null);
                stackP.getChildren().remove(1);
                gridP.setDisable(false);
            }
        });

        Label lblSuccess;

        // Only a default locale printing exactly "en" gets the English text; en_US and every other
        // locale get the German one.
        if (Locale.getDefault().toString().equals("en")) {
            lblSuccess = new Label("Customer name is empty!");
        } else {
            lblSuccess = new Label("Feld Kundenname ist leer!");
        }
        lblSuccess.setStyle("-fx-text-fill: red;");

        success.getChildren().add(lblSuccess);
        success.getChildren().add(btnOK);

        gridP.setEffect(new GaussianBlur());
        gridP.setDisable(true);
        stackP.getChildren().add(success);
    }

    /**
     * Same overlay layout as customerNameEmpty, but OK reloads the device named by
     * stm.devicesBox's current value and closes the whole window instead of restoring the form.
     */
    public void success() {
        VBox success = new VBox();
        success.setAlignment(Pos.CENTER);
        success.setSpacing(5);

        btnOK = new Button("OK");
        btnOK.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                stm.loadDevice(stm.devicesBox.getValue().toString());

                Stage stage = (Stage) btnActivate.getScene().getWindow();
                stage.close();
            }
        });

        Label lblSuccess;

        if (Locale.getDefault().toString().equals("en")) {
            lblSuccess = new Label("Activation successfull!");
        } else {
            lblSuccess = new Label("Aktivierung erfolgreich!");
        }
        lblSuccess.setStyle("-fx-text-fill: green;");

        success.getChildren().add(lblSuccess);
        success.getChildren().add(btnOK);

        gridP.setEffect(new GaussianBlur());
        gridP.setDisable(true);
        stackP.getChildren().add(success);
    }

    /**
     * Same overlay and restore steps as customerNameEmpty, using a local button rather than the
     * btnOK field.
     */
    public void fail() {
        VBox fail = new VBox();
        fail.setAlignment(Pos.CENTER);
        fail.setSpacing(5);

        Button ok = new Button("OK");
        ok.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                gridP.setEffect(null);
                stackP.getChildren().remove(1);
                gridP.setDisable(false);
            }
        });

        Label lblFail;

        if (Locale.getDefault().toString().equals("en")) {
            lblFail = new Label("Activation failed! Wrong key?");
        } else {
            lblFail = new Label("Aktivierung fehlgeschlagen! Falscher Aktivierungsschlüssel?");
        }
        lblFail.setStyle("-fx-text-fill: red;");

        fail.getChildren().add(lblFail);
        fail.getChildren().add(ok);

        gridP.setEffect(new GaussianBlur());
        gridP.setDisable(true);
        stackP.getChildren().add(fail);
    }
    
    /**
     * Overlay for entering a key by hand: a key that passes SelroDor.checkLicence is stored as
     * typed, without the MD5 step handleActivate uses, and then success is shown; any other key
     * swaps in the fail overlay. gridP is blurred but not disabled here, so the OK handler only
     * clears the blur and removes the overlay.
     */
    @Deprecated
    public void noDBConnection() {

        VBox fail = new VBox();
        fail.setAlignment(Pos.CENTER);
        fail.setSpacing(5);

        Button ok = new Button("OK");
        ok.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                gridP.setEffect(null);
                stackP.getChildren().remove(1);
            }
        });

        Label lblFail = new Label("No Connection to Database!");
        lblFail.setStyle("-fx-text-fill: red;");

        Label lblMessage = new Label("Please check your internet connection and your firewall configuration.\n" 
                                    + "Alternatively you can go to 'http://activation.example' : \n"
                                    + "- Enter your Company name and activation code \n"
                                    + "- Enter this Hardware-ID: " + SelroDor.getMotherboardSN() + "\n"
                                    + "- Note the activation Key and enter it here:");

        HBox activateBox = new HBox();

        Button altActivate = new Button("Activate");
        TextField altKey = new TextField();

        altActivate.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (SelroDor.checkLicence(altKey.getText())) {
                    BufferedInputStream stream = null;
                    try {
                        Properties properties = new Properties();
                        stream = new BufferedInputStream(new FileInputStream("config/config.properties"));
                        properties.load(stream);
                        properties.setProperty("key", altKey.getText());
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("config/config.properties"));
                        properties.store(out, "");
                        stream.close();
                        // The blur and this overlay are cleared first, so success() can add its
                        // own overlay at index 1.
                        gridP.setEffect(null);
                        stackP.getChildren().remove(1);
                        success();
                    } catch (FileNotFoundException ex) {
                        Logger.getLogger(Licence_control.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(Licence_control.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(Licence_control.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                } else {
                    // This overlay is removed before fail() adds its own, which keeps the overlay
                    // at index 1.
                    gridP.setEffect(null);
                    stackP.getChildren().remove(1);
                    fail();
                }
            }
        });

        activateBox.getChildren().add(altKey);
        activateBox.getChildren().add(altActivate);
        activateBox.setAlignment(Pos.CENTER);
        activateBox.setSpacing(5);

        fail.getChildren().add(lblFail);
        fail.getChildren().add(lblMessage);
        fail.getChildren().add(activateBox);
        fail.getChildren().add(ok);

        gridP.setEffect(new GaussianBlur());

        // Fixes the window height at 200 while this overlay is shown.
        Stage stage = (Stage) btnActivate.getScene().getWindow();
        stage.setHeight(200);

        stackP.getChildren().add(fail);
    }

    /**
     * Must be called after FXML loading, because the success OK handler uses this instance.
     */
    public void setSTM(SelroDor stm) {
        this.stm = stm;
    }

    /**
     * Runs inside FXMLLoader.load, before setSTM. A stored "key" that passes SelroDor.checkLicence
     * opens the window already showing the success overlay. A missing "key" passes null to
     * checkLicence, and a missing or unreadable file is only logged, which leaves the form usable.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Properties properties = new Properties();
        BufferedInputStream stream;
        try {
            stream = new BufferedInputStream(new FileInputStream("config/config.properties"));
            properties.load(stream);

            if (SelroDor.checkLicence(properties.getProperty("key"))) {
                success();
            }

            stream.close();

        } catch (FileNotFoundException ex) {
            Logger.getLogger(Licence_control.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Licence_control.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
