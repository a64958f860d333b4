/*
 * Opens a window for choosing test channels: it loads the setchannel.fxml layout, hands the
 * caller's channel array to its controller, then sets the title, icon and scene and shows the
 * window. If loading the layout fails, only the stack trace is printed and the window is never
 * shown.
 */
package st9201s.testplan.setChannel;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class SetChannel extends Stage{

    Stage stage;

    public SetChannel(String[] channel) {
        stage = this;
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("setchannel.fxml"));
            Parent root = fxmlLoader.load();
            SetChannelController controller = fxmlLoader.<SetChannelController>getController();
            // The array is passed by reference, so the controller's edits land directly in the
            // caller's array.
            controller.setStringArray(channel);

            Scene scene = new Scene(root);
            stage.setTitle("Set Channel");
            stage.getIcons().add(new Image(getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
            stage.setScene(scene);
            stage.setResizable(true);
            // show() does not wait for the window to close, so the constructor returns while the
            // array can still change.
            stage.show();
        }catch(IOException e) {
            e.printStackTrace();
        }
    }
}
