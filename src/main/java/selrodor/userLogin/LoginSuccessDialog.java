/*
 * Shows a modal, undecorated, always-on-top window confirming a successful login; its OK button
 * closes both this window and the stage passed in, so a login form can stay open until the user
 * confirms.
 */
package selrodor.userLogin;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LoginSuccessDialog extends Stage {

	Stage stage = this;

	/**
	 * mainStage must not be null, since OK calls close on it; LoginDialog passes itself here.
	 */
	public LoginSuccessDialog(final Stage mainStage) {
		Label lblSuccess = new Label("Login successfull!");
		lblSuccess.setAlignment(Pos.CENTER);
		lblSuccess.setStyle("-fx-text-fill: green;");
		Button btnOk = new Button("OK");
		btnOk.setAlignment(Pos.CENTER);
		btnOk.setDefaultButton(true);
		btnOk.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				stage.close();
				mainStage.close();
			}
		});
		VBox root = new VBox();
		root.setAlignment(Pos.CENTER);
		root.getChildren().addAll(lblSuccess, btnOk);
		Scene scene = new Scene(root, 200, 150);

		if (Locale.getDefault().toString().equals("en")) {
			stage.setTitle("Login Success");
		} else {
			stage.setTitle("Login erfolgreich");
			lblSuccess.setText("Login erfolgreich!");
		}
		stage.getIcons().add(new Image(getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
		stage.setScene(scene);
		stage.initModality(Modality.APPLICATION_MODAL);
		// Undecorated, so OK, or Enter as the default button, is the way to close it.
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setAlwaysOnTop(true);
		stage.setResizable(false);
		stage.show();
	}
}
