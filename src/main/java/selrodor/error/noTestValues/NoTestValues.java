/*
 * Builds and shows, from its constructor, a fixed-size error window loaded from NoTestValues.fxml
 * beside this class, with the application icon and a title chosen by the default locale.
 */
package selrodor.error.noTestValues;

import java.io.IOException;
import java.util.Locale;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class NoTestValues extends Stage {
    
    Stage stage = this;

    public NoTestValues() {

        try {
            Parent root = FXMLLoader.load(getClass().getResource("NoTestValues.fxml"));

            Scene scene = new Scene(root);
            // Only a default locale printing exactly "en" selects "Failed"; any other, such as
            // en_US or de_DE, gets the German title.
            if (Locale.getDefault().toString().equals("en"))
                stage.setTitle("Failed");
            else
                stage.setTitle("Fehlgeschlagen!");
            stage.getIcons().add(new Image(NoTestValues.this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
            stage.setScene(scene);
            stage.setResizable(false);
            stage.show();

        } catch (IOException e) {
        }

    }
}
