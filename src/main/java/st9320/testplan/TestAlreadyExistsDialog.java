/*
 * Shows a modal, non-resizable warning window telling the user that a test name is already taken.
 * Constructing the object is enough to display it, because the constructor ends by calling show.
 * The title and message are in English or German, and the one button closes the window.
 */
package st9320.testplan;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;


public class TestAlreadyExistsDialog extends Stage {
      /**
       * Alias for the window itself, which the OK handler closes.
       */
      Stage stage=this;

      public TestAlreadyExistsDialog(){
          VBox layout=new VBox();
          
          String name_en="Test already exists!";
          String name_de="Test existiert bereits!"; 
          String message_en="A Test with the same name already exists! Please choose an other name for the test.";
          String message_de="Ein Test mit dem selben Namen existiert bereits! Bitte wählen Sie einen anderen Namen für den Test."; 
          
          Label message;
          
          // Only a default locale whose string form is exactly "en" gets English; any other,
          // including "en_US", gets the German texts.
          if(Locale.getDefault().toString().equals("en")){
              message=new Label(message_en);
              stage.setTitle(name_en);
          }else{
              message=new Label(message_de);
              stage.setTitle(name_de);
          }
          
          Button btnOk= new Button("OK");
              btnOk.setOnAction((ActionEvent event)-> {
                  stage.close();
              });
          
          layout.getChildren().addAll(message,btnOk);
          layout.setAlignment(Pos.CENTER);
          layout.setSpacing(10);
          StackPane root=new StackPane();
          root.setAlignment(Pos.CENTER);
          root.getChildren().add(layout);
          
          Scene scene=new Scene(root);
          // The icon must be on the classpath, or getResource returns null and the constructor
          // throws before the window appears.
          stage.getIcons().add(new Image(this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
          // Modality can only be set before the window is shown, so this step has to stay above
          // show.
          stage.initModality(Modality.APPLICATION_MODAL);
          stage.setResizable(false);
          stage.setScene(scene);
          stage.show();
      }
}
