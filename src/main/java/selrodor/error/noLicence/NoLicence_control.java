package selrodor.error.noLicence;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import selrodor.SelroDor;
import selrodor.licence.Licence;

/**
 * Controller for the no-licence window: OK opens the licence window for the SelroDor set through
 * setSTM and closes this one, while Exit closes the SelroDor root's window and then this one.
 */
public class NoLicence_control implements Initializable {

    SelroDor selroDor;
    @FXML
    private Button btnOK;
    @FXML
    private Button btnExit;

    @FXML
    private void handleOK(ActionEvent event) {
        Stage stage = (Stage) btnOK.getScene().getWindow();
        new Licence(selroDor);
        stage.close();
    }

    @FXML
    private void handleExit(ActionEvent event) {
        // The dialog's own stage is found through btnOK even for Exit, since both buttons share
        // one scene.
        Stage stage = (Stage) btnOK.getScene().getWindow();

        Stage stage_stm = (Stage) selroDor.getRoot().getScene().getWindow();
        stage_stm.close();

        stage.close();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setSTM(SelroDor stM) {
        selroDor = stM;
    }

}
