package selrodor.error;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.stage.Stage;

/**
 * controller of the message dialogs: their OK button closes them
 */
public class Dialog_control {

    @FXML
    private Button btnOK;

    @FXML
    private void handleOK(ActionEvent event) {
        // The window is found through the button's scene, so the controller needs no Stage
        // reference of its own.
        Stage stage = (Stage) btnOK.getScene().getWindow();
        stage.close();
    }
}
