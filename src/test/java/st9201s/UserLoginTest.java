/*
 * Tests the Login menu on the ST9201S device by driving the running app through the UI helpers
 * inherited from AppTest, then reading back `app.getUser()` and whether the root's centre pane is
 * disabled. Each test first passes the licence, chooses the device and logs in as admin. The user
 * manager test also checks the stored users, both through fresh `UserDB` instances and through the
 * raw `config/users.properties` file. Private widgets that no query reaches are read by
 * reflection.
 */
package st9201s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;
import selrodor.userLogin.UserDB;
import selrodor.userLogin.UserDialog;
import selrodor.userLogin.UserManager;

/** the Login menu that SelroDor adds for ST9201S: login, logout and the user manager */
public class UserLoginTest extends AppTest {

    @Override
    protected boolean shared() {
        return false;
    }

    /**
     * Returns the first showing window of the given class, and throws `NoSuchElementException`
     * when none is open.
     */
    private Window showing(Class<? extends Window> type) {
        return Window.getWindows().stream().filter(w -> type.isInstance(w) && w.isShowing()).findFirst().orElseThrow();
    }

    /**
     * Keeps the lookup inside one window's scene, so a label such as "Save" or "Delete User"
     * cannot match a node in another open window.
     */
    private Node in(Window window, String query) {
        return from(window.getScene().getRoot()).lookup(query).query();
    }

    @Test
    public void loginRefusesAWrongPasswordAndLogoutLocksThePane() {
        passLicence();
        chooseDevice("ST9201S");
        login("admin", "wrong");
        // A wrong password must raise the "Login failed!" message, and OK dismisses it before the
        // next attempt.
        assertTrue(lookup("Login failed!").tryQuery().isPresent());
        clickOn("OK");

        login("admin", "admin");
        clickOn("OK");
        assertEquals("admin", app.getUser());
        // A successful login enables the centre pane.
        assertFalse(app.getRoot().getCenter().isDisabled());

        logout();
        assertEquals("No User Login", app.getUser());
        assertTrue(app.getRoot().getCenter().isDisabled());

        openLogin(); // one login unlocks it again
        login("admin", "admin");
        clickOn("OK");
        assertEquals("admin", app.getUser());
        assertFalse(app.getRoot().getCenter().isDisabled());
        // After a successful login, no `LoginDialog` may remain showing.
        assertFalse(Window.getWindows().stream().anyMatch(w -> w instanceof selrodor.userLogin.LoginDialog && w.isShowing()));
    }

    @Test
    public void userManagerAddsAUserThatLastsAndKeepsAdmin() throws Exception {
        passLicence();
        chooseDevice("ST9201S");
        login("admin", "admin");
        clickOn("OK");
        openUserManager();
        Window manager = showing(UserManager.class);
        clickOn(in(manager, "New User"));
        Window dialog = showing(UserDialog.class);
        // The fields are taken in lookup order: user name, password, then its confirmation.
        List<TextInputControl> fields = from(dialog.getScene().getRoot()).lookup(".text-field").queryAllAs(TextInputControl.class)
                .stream().toList();
        // `interact` sets the text on the FX thread.
        interact(() -> {
            fields.get(0).setText("bob_b");
            fields.get(1).setText("secret");
            fields.get(2).setText("secret");
        });
        clickOn(in(dialog, "Save"));
        assertTrue(new UserDB().login("bob_b", "secret"));
        // The stored value for bob_b must not itself work as a password, and the file must not
        // hold the plain text, so what is saved differs from what was typed.
        assertFalse(new UserDB().login("bob_b", new UserDB().getUserPW("bob_b")));
        assertFalse(java.nio.file.Files.readString(java.nio.file.Paths.get("config/users.properties")).contains("secret"));

        // The users list is read through its private field `lstViewUsers`.
        java.lang.reflect.Field list = UserManager.class.getDeclaredField("lstViewUsers");
        list.setAccessible(true);
        ListView<?> users = (ListView<?>) list.get(manager);
        assertTrue(users.getItems().contains("bob_b"));
        interact(() -> users.getSelectionModel().select(users.getItems().indexOf("bob_b")));
        clickOn(in(manager, "Edit User")); // saved as it opens: the user and password stay
        clickOn(in(showing(UserDialog.class), "Save"));
        assertTrue(new UserDB().login("bob_b", "secret"));
        // `getAllUsers` lists admin first, and an edit that only saves must not add a duplicate
        // bob_b.
        assertEquals(List.of("admin", "bob_b"), new UserDB().getAllUsers());
        interact(() -> users.getSelectionModel().select(users.getItems().indexOf("bob_b")));
        clickOn(in(manager, "Delete User"));
        assertEquals(List.of("admin"), new UserDB().getAllUsers());
        // Deleting admin is refused with a message, and admin stays in the database.
        interact(() -> users.getSelectionModel().select(users.getItems().indexOf("admin")));
        clickOn(in(manager, "Delete User"));
        assertTrue(lookup("Admin can not be deleted!").tryQuery().isPresent());
        assertTrue(new UserDB().getAllUsers().contains("admin"));
    }

    @Test
    public void theLockLocksThePaneUntilAUserLogsInAgain() throws Exception {
        passLicence();
        chooseDevice("ST9201S");
        login("admin", "admin");
        clickOn("OK");
        // The lock label is a private field of SelroDor, so it is reached by reflection to be
        // clicked.
        java.lang.reflect.Field lock = selrodor.SelroDor.class.getDeclaredField("lblLock");
        lock.setAccessible(true);
        clickOn((Node) lock.get(app));
        // Confirming the `LockDialog` with Yes logs the user out and disables the pane, just as
        // logout does.
        clickOn(in(showing(selrodor.userLogin.LockDialog.class), "Yes"));
        assertTrue(app.getRoot().getCenter().isDisabled());
        assertEquals("No User Login", app.getUser());

        login("admin", "admin");
        clickOn("OK");
        assertFalse(app.getRoot().getCenter().isDisabled());
    }
}
