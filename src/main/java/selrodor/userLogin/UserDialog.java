/*
 * Builds a modal, fixed-size window with a name field and two password fields, and stores the
 * entry in the shared UserDB when Save is pressed. The two-argument constructor creates a new user
 * through addUser. The three-argument constructor pre-fills the fields for an existing user and
 * saves through editUser, keyed by the old name. Both constructors show the window themselves and,
 * after Save, call the manager's update so its list reloads from the database.
 */
package selrodor.userLogin;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class UserDialog extends Stage {

    /**
     * Inside the anonymous handlers "this" means the handler, so this field gives them a short
     * reference to the window they close.
     */
    Stage stage = this;

    public UserDialog(UserDB db, UserManager userMngr) {

        Label lblName = new Label("Name");
        TextField txtName = new TextField();

        Label lblPW = new Label("Password");
        PasswordField txtPW = new PasswordField();

        Label lblPWr = new Label("Repeat Password");
        PasswordField txtPWr = new PasswordField();

        GridPane form = new GridPane();
        form.setStyle("-fx-padding: 10;\n" +
                "    -fx-hgap: 10;\n" +
                "    -fx-vgap: 10;");
        form.add(lblName, 0, 0);
        form.add(txtName, 1, 0);
        form.add(lblPW, 0, 1);
        form.add(txtPW, 1, 1);
        form.add(lblPWr, 0, 2);
        form.add(txtPWr, 1, 2);

        HBox controlBox = new HBox();
        controlBox.setAlignment(Pos.CENTER);
        controlBox.setSpacing(10);

        Button btnSave = new Button("Save");
        // Save closes the window and refreshes the manager in every case; storing happens only
        // when both password fields match.
        btnSave.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // An exact string comparison, so "abc" and "abc " count as different and nothing
                // is added.
                if(txtPW.getText().equals(txtPWr.getText())) {
                    db.addUser(txtName.getText(), txtPW.getText());
                }
                stage.close();
                // Runs after close so the manager, which stays open underneath, shows the list as
                // the database now holds it.
                userMngr.update();
            }
        });

        Button btnCancel = new Button("Cancel");
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                stage.close();
            }
        });

        controlBox.getChildren().addAll(btnSave, btnCancel);

        VBox mainBox = new VBox();
        mainBox.setAlignment(Pos.CENTER);
        mainBox.setSpacing(10);
        mainBox.getChildren().add(form);
        mainBox.getChildren().add(controlBox);

        StackPane root = new StackPane();
        root.setAlignment(Pos.CENTER);
        root.getChildren().add(mainBox);
        Scene scene = new Scene(root);

        // The icon is looked up on the classpath; if the resource is absent, getResource yields
        // null and toExternalForm throws, so the window is never built.
        stage.getIcons().add(new Image(this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));

        // Only a locale whose string is exactly "en" gets English; "en_US" or "en_GB" falls to the
        // German labels, and so does every other locale.
        if(Locale.getDefault().toString().equals("en")){
            stage.setTitle("New User");
        } else {
            stage.setTitle("Neuer Benutzer");
            lblPW.setText("Passwort");
            lblPWr.setText("Passwort wiederholen");
            btnCancel.setText("Abbrechen");
            btnSave.setText("Speichern");
        }

        // JavaFX requires the modality to be set before the window is first shown, so this must
        // stay ahead of show().
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setScene(scene);
        stage.show();

    }

    public UserDialog(UserDB db, UserManager userMngr, String user) {

        Label lblName = new Label("Name");
        TextField txtName = new TextField();
        // The name field starts with the current name, so an unchanged Save keeps it.
        txtName.setText(user);

        Label lblPW = new Label("Password");
        PasswordField txtPW = new PasswordField();
        // Both password fields get the stored password so that saving without touching them passes
        // the equality check and keeps the same password.
        txtPW.setText(db.getUserPW(user));

        Label lblPWr = new Label("Repeat Password");
        PasswordField txtPWr = new PasswordField();
        txtPWr.setText(db.getUserPW(user));

        GridPane form = new GridPane();
        form.setStyle("-fx-padding: 10;\n" +
                "    -fx-hgap: 10;\n" +
                "    -fx-vgap: 10;");
        form.add(lblName, 0, 0);
        form.add(txtName, 1, 0);
        form.add(lblPW, 0, 1);
        form.add(txtPW, 1, 1);
        form.add(lblPWr, 0, 2);
        form.add(txtPWr, 1, 2);

        HBox controlBox = new HBox();
        controlBox.setAlignment(Pos.CENTER);
        controlBox.setSpacing(10);

        Button btnSave = new Button("Save");
        btnSave.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(txtPW.getText().equals(txtPWr.getText())) {
                    // The first argument is the name the dialog opened with; the second may
                    // differ, which lets Save rename the user.
                    db.editUser(user, txtName.getText(), txtPW.getText());
                }
                stage.close();
                userMngr.update();
            }
        });

        Button btnCancel = new Button("Cancel");
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                stage.close();
            }
        });

        controlBox.getChildren().addAll(btnSave, btnCancel);

        VBox mainBox = new VBox();
        mainBox.setAlignment(Pos.CENTER);
        mainBox.setSpacing(10);
        mainBox.getChildren().add(form);
        mainBox.getChildren().add(controlBox);

        StackPane root = new StackPane();
        root.setAlignment(Pos.CENTER);
        root.getChildren().add(mainBox);
        Scene scene = new Scene(root);

        stage.getIcons().add(new Image(this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));

        if(Locale.getDefault().toString().equals("en")){
            stage.setTitle("New User");
        } else {
            stage.setTitle("Neuer Benutzer");
            stage.setTitle("Neuer Benutzer");
            lblPW.setText("Passwort");
            lblPWr.setText("Passwort wiederholen");
            btnCancel.setText("Abbrechen");
            btnSave.setText("Speichern");
        }

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setScene(scene);
        stage.show();

    }

}
