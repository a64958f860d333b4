/*
 * Opens a modal window that lists every user from a UserDB it creates itself, with buttons to add,
 * edit and delete entries. Add and edit open a UserDialog, passing the same database and this
 * window so the dialog can call update once it saves. Delete works on the selected name, refuses
 * the name "admin" and then reloads the list. Closing the window through the platform closes the
 * database connection.
 */
package selrodor.userLogin;

import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class UserManager extends Stage {

    Stage stage = this;
    UserDB db;
    VBox editBox = new VBox();
    /**
     * Kept as a field because update() replaces its items after the constructor has finished.
     */
    private final ListView lstViewUsers;

    public UserManager() {

        db = new UserDB();

        // Gives the anonymous handlers a reference to this manager, to pass into each UserDialog.
        UserManager userMngr = this;

        StackPane root = new StackPane();
        HBox mainBox = new HBox();
        root.getChildren().add(mainBox);

        VBox userBox = new VBox();
        mainBox.getChildren().add(userBox);

        Label lblUser = new Label("User");


        lstViewUsers = new ListView();
        // The names are copied into a new list once; later database changes appear only after
        // update() is called.
        ObservableList users = FXCollections.observableArrayList(db.getAllUsers());
        lstViewUsers.setItems(users);
        lstViewUsers.setMaxWidth(100);

        userBox.getChildren().addAll(lblUser,lstViewUsers);


        VBox controlBox = new VBox();
        mainBox.getChildren().add(controlBox);

        Button btnNewUser = new Button("New User");
        btnNewUser.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                UserDialog nUser = new UserDialog(db,userMngr);
            }
        });

        Button btnEditUser = new Button("Edit User");
        btnEditUser.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The selection list prints as "[bob]"; the regex removes only a leading "[" and a
                // trailing "]", leaving "bob" as the name to edit.
                UserDialog nUser = new UserDialog(db,userMngr, lstViewUsers.getSelectionModel().getSelectedItems().toString().replaceAll("^\\[|\\]$",""));
            }
        });

        Button btnDeleteUser = new Button("Delete User");
        btnDeleteUser.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The name is derived the same way as for Edit; "admin" is never passed to
                // deleteUser and shows an AdminError instead.
                if(!lstViewUsers.getSelectionModel().getSelectedItems().toString().replaceAll("^\\[|\\]$","").equals("admin")) {
                    db.deleteUser(lstViewUsers.getSelectionModel().getSelectedItems().toString().replaceAll("^\\[|\\]$", ""));
                } else {
                    AdminError adE = new AdminError();
                }
                // The list reloads after either branch, so after a refused delete it simply shows
                // the same names again.
                update();
            }
        });

        controlBox.getChildren().addAll(btnNewUser,btnEditUser,btnDeleteUser);

        root.setAlignment(Pos.CENTER);
        mainBox.setAlignment(Pos.CENTER);
        mainBox.setSpacing(10);
        userBox.setAlignment(Pos.CENTER);
        userBox.setSpacing(10);
        controlBox.setAlignment(Pos.CENTER);
        controlBox.setSpacing(10);

        Scene scene = new Scene(root);

        stage.getIcons().add(new Image(this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));

        // Same exact "en" test as in UserDialog, so regional English locales get the German texts.
        if(Locale.getDefault().toString().equals("en")){
            stage.setTitle("User Manager");
        } else {
            stage.setTitle("Benutzer Manager");
            lblUser.setText("Benutzer");
            btnNewUser.setText("Neuer Benutzer");
            btnEditUser.setText("Benutzer bearbeiten");
            btnDeleteUser.setText("Benutzer l\u00f6schen");
        }
        // Modality has to be set before show(); the window blocks input to the rest of the
        // application while open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setScene(scene);
        stage.show();

        // Close requests fire when the user closes the window through the platform, not for
        // programmatic close(), so only that path closes the connection.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                db.closeConnection();
            }
        });

    }


    /**
     * Builds a fresh list from the database rather than editing the existing one, which drops the
     * current selection.
     */
    public void update() {
        ObservableList users = FXCollections.observableArrayList(db.getAllUsers());
        lstViewUsers.setItems(users);

    }

}
