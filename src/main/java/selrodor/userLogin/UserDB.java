/*
 * Keeps each user name mapped to a "salt:hash" string in a Properties table that is loaded once
 * from the file at construction and written back in full after every change. A password is checked
 * by hashing it again with the salt taken from the stored value and comparing the whole string. A
 * failed load or write is only logged, so the table can start empty, and then every login fails.
 */
package selrodor.userLogin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * the user database: every user with a salted hash of its password, kept in config/users.properties
 */
public class UserDB {

    private static final String FILE = "config/users.properties";
    private final Properties users = new Properties();

    public UserDB() {
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(FILE))) {
            users.load(stream);
        } catch (IOException ex) {
            // If loading failed, the next store() replaces the file with whatever the table then
            // holds.
            Logger.getLogger(UserDB.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public boolean login(String user, String pw) {
        String stored = users.getProperty(user);
        // Splitting on ':' gives the Base64 salt at index 0. An unknown user gives null and so
        // false.
        return stored != null && stored.equals(hash(pw, stored.split(":")[0]));
    }

    public ArrayList<String> getAllUsers() {
        ArrayList<String> names = new ArrayList<>(users.stringPropertyNames());
        Collections.sort(names);
        return names;
    }

    /** the stored salt and hash, never the password */
    public String getUserPW(String user) {
        return users.getProperty(user);
    }

    public void addUser(String name, String pw) {
        // 16 random bytes encode to a 24-character Base64 salt, which is stored before the ':'.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        users.setProperty(name, hash(pw, Base64.getEncoder().encodeToString(salt)));
        store();
    }

    /** pw is the new password, or the stored hash (from getUserPW) when it is kept */
    public void editUser(String oldName, String newName, String pw) {
        // When pw is the exact string stored for oldName, that hash moves unchanged to newName.
        // Any other pw is hashed with a fresh salt. An unknown oldName gives null here, so it
        // falls through to addUser.
        String stored = (String) users.remove(oldName);
        if (pw.equals(stored)) {
            users.setProperty(newName, stored);
            store();
        } else {
            addUser(newName, pw);
        }
    }

    /** salt:hash, both Base64, the hash PBKDF2 with HMAC-SHA256 */
    private static String hash(String pw, String salt) {
        try {
            // 100000 PBKDF2 iterations give a 256-bit (32-byte) key, whose 44-character Base64
            // form follows the ':'.
            PBEKeySpec spec = new PBEKeySpec(pw.toCharArray(), Base64.getDecoder().decode(salt), 100000, 256);
            return salt + ":" + Base64.getEncoder().encodeToString(
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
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
