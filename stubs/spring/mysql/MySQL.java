/*
 * STAND-IN for the licence server client (spring.mysql.MySQL), which is not to be had here.
 * It asks no server and always refuses: it knows no keys, and the API's answer is always empty.
 */
package spring.mysql;

import java.util.ArrayList;

public class MySQL {

    public ArrayList<String> getKeys() {
        return new ArrayList<>();
    }

    public ArrayList<String> changeToLocalDBAndGetKeys() {
        return new ArrayList<>();
    }

    public ArrayList<String> getKeysFromAPI(String key) {
        return new ArrayList<>();
    }

    public void setCustomerDataAPI(String key, String customer) {
    }
}
