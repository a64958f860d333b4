/*
 * Shows a 1280 by 800 help window holding a WebView that loads a bundled HTML page from the html
 * folder beside this class, with the page picked by the default locale.
 */
package selrodor.help;

import java.util.Locale;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class Help extends Stage {
    
    Stage stage = this;
    
    public Help() {
        
        final WebView browser = new WebView();
        final WebEngine webEngine = browser.getEngine();
       
        
        StackPane root = new StackPane();
        root.getChildren().add(browser);

        // Only a default locale printing exactly "de" gets index_de.html; every other locale,
        // de_DE included, loads index.html.
        if("de".equals(Locale.getDefault().toString())) {
            webEngine.load(Help.class.getResource("html/index_de.html").toExternalForm());
        } else {
            webEngine.load(Help.class.getResource("html/index.html").toExternalForm());
        }
        
        Scene scene = new Scene(root, 1280, 800);
        stage.getIcons().add(new Image(Help.this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
        stage.setTitle("Help");
        stage.setScene(scene);
        stage.show();
    }
}
