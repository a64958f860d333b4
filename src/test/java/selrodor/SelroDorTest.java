/*
 * Checks the first start: the main window and the no-licence dialog show, and the device list
 * holds the expected entries. After the licence is passed and a device chosen, that device's pane,
 * a SplitPane, fills the window's center.
 */
package selrodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.SplitPane;

import org.junit.jupiter.api.Test;

public class SelroDorTest extends AppTest {

    @Override
    protected boolean shared() {
        return false;
    }

    @Test
    public void startShowsMainWindowDeviceListAndNoLicence() {
        assertTrue(showing("ST®Meter Plus"));
        assertTrue(app.devicesBox.getItems().containsAll(java.util.List.of("ST2515", "ST2832", "CalviRex", "DU5011")));
        assertTrue(showing("No Licence"));

        passLicence();
        chooseDevice("ST2515");
        assertEquals("ST2515", app.getRoot().getCenter().getClass().getSimpleName());
        assertTrue(app.getRoot().getCenter() instanceof SplitPane);
    }
}
