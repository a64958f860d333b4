/*
 * Builds and shows, from its constructor, a fixed-size error window loaded from NoConnection.fxml
 * beside this class, with the application icon and a title chosen by the default locale.
 */
package selrodor.error.noConnection;

import java.io.IOException;
import java.util.Locale;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class NoConnection extends Stage {
    
    Stage stage = this;

    public NoConnection() {

        try {
            Parent root = FXMLLoader.load(getClass().getResource("NoConnection.fxml"));

            Scene scene = new Scene(root);
            
            // Only a default locale whose string is exactly "en" gets the English title; any
            // other, including en_US, gets the German one.
            if (Locale.getDefault().toString().equals("en"))
                stage.setTitle("Failed");
            else 
                stage.setTitle("Fehlgeschlagen!");
            
            stage.getIcons().add(new Image(NoConnection.this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
            stage.setScene(scene);
            stage.setResizable(false);
            stage.show();

        } catch (IOException e) {
        }
    }
    
}
