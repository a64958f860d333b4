/*
 * Shows a modal confirmation window that asks to lock or unlock the application depending on its
 * current state; Yes toggles the lock on the passed SelroDor and then closes, No only closes.
 */
package selrodor.userLogin;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import selrodor.SelroDor;

/**
 * the dialog to lock and unlock the program
 */
public class LockDialog extends Stage {

	Stage stage = this;

	public LockDialog(SelroDor stm) {
		VBox mainBox = new VBox();
		mainBox.setAlignment(Pos.CENTER);
		mainBox.setSpacing(10);
		HBox cltBox = new HBox();
		cltBox.setAlignment(Pos.CENTER);
		cltBox.setSpacing(10);
		Label lblMessage = new Label("");
		// The state is read once at construction, so the question does not change if the lock is
		// toggled elsewhere while the window is open.
		if (stm.appLocked) {
			lblMessage.setText("Unlock the Application?");
		} else {
			lblMessage.setText("Lock the Application?");
		}
		Button btnYes = new Button("Yes");
		btnYes.setOnAction((ActionEvent event) -> {
            stm.toggleLock();
            stage.close();
        });
		Button btnNo = new Button("No");
		btnNo.setOnAction((ActionEvent event) -> stage.close());
		cltBox.getChildren().addAll(btnYes, btnNo);
		mainBox.getChildren().addAll(lblMessage, cltBox);

		StackPane root = new StackPane();
		root.getChildren().add(mainBox);
		Scene scene = new Scene(root, 250, 140);

		stage.getIcons().add(new Image(getClass().getResource("/selrodor/images/icon.png").toExternalForm()));

		// Only the title is localized; the question and button texts stay English in every locale.
		if (Locale.getDefault().toString().equals("en")) {
			stage.setTitle("Lock");

		} else {
			stage.setTitle("Anwendung sperren");

		}
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setResizable(false);
		stage.setScene(scene);
		stage.show();
	}

}
