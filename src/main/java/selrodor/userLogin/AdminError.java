/*
 * Builds and at once shows a modal, fixed-size error window saying the admin cannot be deleted,
 * with an OK button that closes it; the texts are German unless the default locale string is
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

public class AdminError extends Stage {
	/**
	 * Alias used inside the anonymous handler, where this would refer to the handler rather than
	 * the window.
	 */
	Stage stage = this;

	public AdminError() {
		Label lblFail = new Label("Admin can not be deleted!");
		lblFail.setAlignment(Pos.CENTER);
		lblFail.setStyle("-fx-text-fill: red;");
		Button btnOk = new Button("OK");
		btnOk.setAlignment(Pos.CENTER);
		btnOk.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				stage.close();
			}
		});
		VBox root = new VBox();
		root.setAlignment(Pos.CENTER);
		root.getChildren().addAll(lblFail, btnOk);
		Scene scene = new Scene(root);

		// Locale.toString must equal "en" exactly, so a locale such as en_US prints "en_US" and
		// gets the German texts.
		if (Locale.getDefault().toString().equals("en")) {
			stage.setTitle("Error");
		} else {
			stage.setTitle("Fehler");
			lblFail.setText("Admin kann nicht gelöscht werden!");
		}

		stage.getIcons().add(new Image(getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
		stage.setScene(scene);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setResizable(false);
		stage.show();
	}
}
