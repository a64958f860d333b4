/*
 * Opens a resizable licence window loaded from Licence.fxml and passes the SelroDor instance to
 * its controller through setSTM. The controller's initialize runs inside fxmlLoader.load, before
 * setSTM, so it cannot rely on that instance; the constructor then shows the stage.
 */
package selrodor.licence;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import selrodor.SelroDor;

public class Licence extends Stage {
    
    Stage stage = this;
    
    public Licence(SelroDor stm) {
        
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Licence.fxml"));
            
            Parent root = (Parent) fxmlLoader.load();
            Licence_control controller = fxmlLoader.<Licence_control>getController();
            
            controller.setSTM(stm);

            Scene scene = new Scene(root);

            stage.setTitle("Licence");
            stage.getIcons().add(new Image(Licence.this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
            stage.setScene(scene);
            stage.setResizable(true);
            stage.show();
            
        } catch (IOException e) {
    }
        
        
    }
    
}
