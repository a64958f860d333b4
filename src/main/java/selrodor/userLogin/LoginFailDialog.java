/*
 * Shows a modal, undecorated, always-on-top window reporting a failed login; its OK button is the
 * default button, so Enter also closes it. The label is German unless the default locale string is
 * exactly "en".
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

public class LoginFailDialog extends Stage {
	/**
	 * Alias so the anonymous handler can close the window, because this inside the handler refers
	 * to the handler.
	 */
	Stage stage = this;

	public LoginFailDialog() {

		Label lblFail = new Label("Login failed!");
		lblFail.setAlignment(Pos.CENTER);
		lblFail.setStyle("-fx-text-fill: red;");
		Button btnOk = new Button("OK");
		btnOk.setAlignment(Pos.CENTER);
		btnOk.setDefaultButton(true);
		btnOk.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				stage.close();
			}
		});
		VBox root = new VBox();
		root.setAlignment(Pos.CENTER);
		root.getChildren().addAll(lblFail, btnOk);
		Scene scene = new Scene(root, 200, 150);

		if (Locale.getDefault().toString().equals("en")) {
			stage.setTitle("Login Failed");
		} else {
			stage.setTitle("Login fehlgeschlagen");
			lblFail.setText("Login fehlgeschlagen!");
		}

		stage.setTitle("Login Failed");
		stage.getIcons().add(new Image(getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
		stage.setScene(scene);
		stage.initModality(Modality.APPLICATION_MODAL);
		// Without decorations the window has no frame close button, so OK is the way to dismiss
		// it.
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setAlwaysOnTop(true);
		stage.setResizable(false);
		stage.show();
	}
}
