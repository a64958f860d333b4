/*
 * Builds and shows, from its constructor, a fixed-size window titled "Failed" loaded from
 * NoValidValues.fxml beside this class, with the application icon. If the FXML fails to load, the
 * exception is dropped and the stage is never shown.
 */
package selrodor.error.noValidValues;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class NoValidValues extends Stage {
    
    Stage stage = this;

    public NoValidValues() {

        try {
            Parent root = FXMLLoader.load(getClass().getResource("NoValidValues.fxml"));

            Scene scene = new Scene(root);
            stage.setTitle("Failed");
            stage.getIcons().add(new Image(NoValidValues.this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
            stage.setScene(scene);
            stage.setResizable(false);
            stage.show();

        } catch (IOException e) {
        }
    }

}
