package selrodor.userLogin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * the user database: every user with its password, kept in config/users.properties
 */
public class UserDB {

    private static final String FILE = "config/users.properties";
    private final Properties users = new Properties();

    public UserDB() {
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(FILE))) {
            users.load(stream);
        } catch (IOException ex) {
            Logger.getLogger(UserDB.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public boolean login(String user, String pw) {
        return pw.equals(users.getProperty(user));
    }

    public ArrayList<String> getAllUsers() {
        ArrayList<String> names = new ArrayList<>(users.stringPropertyNames());
        Collections.sort(names);
        return names;
    }

    public String getUserPW(String user) {
        return users.getProperty(user);
    }

    public void addUser(String name, String pw) {
        users.setProperty(name, pw);
        store();
    }

    public void editUser(String oldName, String newName, String pw) {
        users.remove(oldName);
        addUser(newName, pw);
    }

    public void deleteUser(String name) {
        users.remove(name);
        store();
    }

    public void closeConnection() {
        store();
    }

    private void store() {
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(FILE))) {
            users.store(out, "");
        } catch (IOException ex) {
            Logger.getLogger(UserDB.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
