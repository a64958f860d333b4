/*
 * Opens a fixed-size window titled "About" whose scene comes from About.fxml beside this class and
 * which carries the shared application icon. The constructor shows the stage, so creating an
 * instance is enough to display it.
 */
package selrodor.about;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class About extends Stage {
    
    Stage stage = this;

    public About() {

        try {
            Parent root = FXMLLoader.load(getClass().getResource("About.fxml"));

            Scene scene = new Scene(root);
            stage.setTitle("About");
            stage.getIcons().add(new Image(About.this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
            stage.setScene(scene);
            stage.setResizable(false);
            stage.show();

        } catch (IOException e) {
        }
    }
}
