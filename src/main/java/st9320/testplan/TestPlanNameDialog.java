/*
 * Asks for the name of a new test plan in a modal window. On OK it stores the typed text in the
 * given plan and hands that plan on to a new AddTestDialog. The window shows itself from the
 * constructor. Cancel, or closing the window, leaves the plan unchanged and opens nothing further.
 */
package st9320.testplan;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;


public class TestPlanNameDialog extends Stage{
     
    Stage stage=this;
       
    
    public TestPlanNameDialog(TestPlan tstP){
      
        Label lblName=new Label("Name");
        TextField txtName=new TextField();
        
        GridPane form=new GridPane();
                 form.setStyle("-fx-padding: 10;\n" +
                               "    -fx-hgap: 10;\n" +
                               "    -fx-vgap: 10;");              
                 form.add(lblName,0,0);
                 form.add(txtName,1,0);
                 
        HBox controlBox=new HBox();
            controlBox.setAlignment(Pos.CENTER);
            controlBox.setSpacing(10);
            
        Button btnSave=new Button("OK");
            // The handler reads the field only when OK is pressed, so whatever is typed at that
            // moment becomes the name.
            btnSave.setOnAction((ActionEvent event)-> {
                
                // The text is stored as it is, an empty field included, since nothing is checked
                // before storing it.
                tstP.setTstPName(txtName.getText());
                stage.close();
                // This runs after the name is stored, so the next dialog gets the plan with its
                // name already set.
                new AddTestDialog(tstP,null,-1);
            });
            // Pressing Enter in the text field fires OK as well.
            btnSave.setDefaultButton(true);
            
        Button btnCancel=new Button("Cancel");
            btnCancel.setOnAction((ActionEvent event)-> {
                stage.close();
            });
        
            controlBox.getChildren().addAll(btnSave,btnCancel);
            
        VBox mainBox=new VBox();
             mainBox.setAlignment(Pos.CENTER);
             mainBox.setSpacing(10);
             mainBox.getChildren().add(form);
             mainBox.getChildren().add(controlBox);
             
        StackPane root=new StackPane();
             root.setAlignment(Pos.CENTER);
             root.getChildren().add(mainBox);
             
        Scene scene=new Scene(root);
              stage.getIcons().add(new Image(this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
              // Only a default locale that is exactly "en" gets the English title; every other
              // locale gets German.
              if(Locale.getDefault().toString().equals("en")){
                  stage.setTitle("New Test Plan");
              }else{
                  stage.setTitle("Neuer Testplan");
              }
              
              // This must come before show, because a window that is already visible rejects a
              // change of modality.
              stage.initModality(Modality.APPLICATION_MODAL);
              stage.setResizable(false);
              stage.setScene(scene);
              stage.show();
    }
}
