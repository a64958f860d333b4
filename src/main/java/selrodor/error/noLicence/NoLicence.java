/*
 * Opens an undecorated, application-modal window loaded from NoLicence.fxml and hands the SelroDor
 * instance to its controller, whose buttons either open the licence window or close the main
 * window. Everything happens in the constructor, which shows the stage at once.
 */
package selrodor.error.noLicence;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import selrodor.SelroDor;

public class NoLicence extends Stage {

    Stage stage = this;

    public NoLicence(SelroDor selroDor) {

        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("NoLicence.fxml"));

            Parent root = (Parent) fxmlLoader.load();
            NoLicence_control controller = fxmlLoader.<NoLicence_control>getController();
            
            controller.setSTM(selroDor);

            Scene scene = new Scene(root);

            stage.setTitle("No Licence");

            stage.getIcons().add(new Image(NoLicence.this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
            stage.setScene(scene);
            stage.setResizable(false);
            // initStyle and initModality must run before show(), because JavaFX rejects both once
            // the stage is visible.
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
           

        } catch (IOException e) {
        }

    }
}
