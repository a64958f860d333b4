/*
 * Shows a modal, always-on-top login form whose button checks the typed user name and password
 * against a UserDB. On success it opens a LoginSuccessDialog tied to this window and passes the
 * user name to SelroDor; on failure it opens a LoginFailDialog. The database connection is opened
 * after the window is shown and is closed when the user closes the window from its frame.
 */
package selrodor.userLogin;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import selrodor.SelroDor;

/**
 * the Dialog to perform the user login
 */
public class LoginDialog extends Stage {

	Stage stage = this;
	TextField txtUser;
	PasswordField txtPW;
	UserDB db;

	public LoginDialog(SelroDor stm) {
		VBox mainBox = new VBox();
		mainBox.setAlignment(Pos.CENTER);
		mainBox.setSpacing(10);

		GridPane layout = new GridPane();
		layout.setAlignment(Pos.CENTER);
		layout.setStyle("-fx-hgap: 10;\n" + "-fx-vgap: 10;");

		Label lblUser = new Label("User");
		txtUser = new TextField();
		Label lblPW = new Label("Password");
		txtPW = new PasswordField();

		Label hint = new Label("Standard: admin/admin");
		GridPane.setHalignment(hint, HPos.CENTER);

		layout.add(lblUser, 0, 0);
		layout.add(txtUser, 1, 0);
		layout.add(lblPW, 0, 1);
		layout.add(txtPW, 1, 1);
		layout.add(hint, 0, 2, 2, 1);

		Button btnLogin = new Button("Login");
		// As the default button, it is fired by Enter in either field.
		btnLogin.setDefaultButton(true);
		btnLogin.setOnAction((ActionEvent event) -> {
            // db is set only after show(), which returns at once; click handlers run later on the
            // FX thread, so db is assigned by the time a click arrives.
            if (db.login(txtUser.getText(), txtPW.getText())) {
                new LoginSuccessDialog(stage);
                // The login window itself stays open until OK is pressed in the success dialog.
                stm.changeUser(txtUser.getText());

            } else {
                new LoginFailDialog();
            }
        });
		btnLogin.setAlignment(Pos.CENTER);

		mainBox.getChildren().addAll(layout, btnLogin);

		StackPane root = new StackPane();
		root.getChildren().add(mainBox);
		Scene scene = new Scene(root, 250, 140);

		stage.getIcons().add(new Image(getClass().getResource("/selrodor/images/icon.png").toExternalForm()));

		if (Locale.getDefault().toString().equals("en")) {
			stage.setTitle("User Login");
		} else {
			stage.setTitle("Benutzer Login");
			lblPW.setText("Passwort");
			lblUser.setText("Benutzer");
		}

		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setAlwaysOnTop(true);
		stage.setResizable(false);
		stage.setScene(scene);
		stage.show();

		db = new UserDB();

		// Closes the database connection when the user closes the window from its frame.
		stage.setOnCloseRequest((WindowEvent event) -> db.closeConnection());
	}

}
