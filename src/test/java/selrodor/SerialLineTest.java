/*
 * Runs the connect cycle over the virtual line that openLine provides, each test from a fresh
 * start since shared() returns false. With a device answering, Connect succeeds and stores the
 * port and a baud rate of 9600, which the next start preselects. With nothing answering, the
 * window stays disconnected and the port closed.
 */
package selrodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Refresh, Connect and Disconnect through SelroDor's toolbar, to the instrument stand-in on a virtual line */
public class SerialLineTest extends AppTest {

    @Override
    protected boolean shared() {
        return false;
    }

    @Test
    public void connectAndDisconnectAndTheLineIsChosenAgain() throws Exception {
        openLine();
        startInstrument("ST2515");
        passLicence();
        chooseDevice("ST2515");
        connect();
        assertEquals("Connected", app.status.getText());
        assertEquals("Disconnect", app.btnConnect.getText());
        // The stored port and baud rate are what restart() later puts back into the combo boxes.
        assertEquals(PORT, config("port"));
        assertEquals("9600", config("baudrate"));

        clickOn(app.btnConnect);
        assertEquals("Disconnected", app.status.getText());
        // Disconnect closes the port held by SelroDor's static handler as well as relabelling the
        // status.
        assertFalse(SelroDor.spHandler.serialPortOpen);

        restart();
        assertEquals(PORT, app.ports.getValue());
        assertEquals("9600", app.baudRate.getValue());
    }

    @Test
    public void connectWithNoAnswerStaysDisconnected() throws Exception {
        // No device is started on the line, so the port is listed but nothing answers and Connect
        // stays offered.
        openLine();
        passLicence();
        chooseDevice("ST2832");
        connect();
        assertTrue(app.ports.getItems().contains(PORT));
        assertEquals("Disconnected", app.status.getText());
        assertEquals("Connect", app.btnConnect.getText());
        assertFalse(SelroDor.spHandler.serialPortOpen);
    }
}
