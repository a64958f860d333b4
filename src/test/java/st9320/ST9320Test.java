/*
 * Runs the shared test-plan checks on the ST9320, a device with no IR step whose AC dialog takes
 * limits in µA, and adds two tests of its own. The first builds a plan with one DC and one AC step
 * and expects both to fail. The second shows that the pane starts enabled here, and that only
 * logout disables it until the next login.
 */
package st9320;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import selrodor.TestPlanTest;

public class ST9320Test extends TestPlanTest {

    @Override
    protected String device() {
        return "ST9320";
    }

    @Override
    protected boolean hasIR() {
        return false;
    }

    @Override
    protected boolean showsTest() {
        return false;
    }

    /** its dialog asks for AC limits in µA */
    @Override
    protected String acLimit(String milliAmps) {
        // Converts milliamps to microamps: "0.5" becomes 500.0 and is returned as "500.0".
        return String.valueOf(Double.parseDouble(milliAmps) * 1000);
    }

    @Test
    public void aStepOverItsHighLimitFails() throws Exception {
        open();
        newPlan("Plan1");
        addTest("DC Test", "btnAddDC", "dcName", "DC1", "volt_dc", "2000", "currentHigh_dc", "0.5", "currentLow_dc", "0.1", "time_dc", "5");
        addTest("AC Test", "btnAddAC", "acName", "AC1", "volt", "1000", "currentHigh", "500", "currentLow", "100", "time", "5");
        clickOn("Start");
        // Polls until both results are in and the second reads FAIL, giving up after the limit of
        // 20.
        await(20, () -> results().size() == 2 && "FAIL".equals(results().get(1)));
        assertEquals(List.of("FAIL", "FAIL"), results()); // 2000 µA over 0.5 mA, 1000 µA over 500 µA
    }

    @Test
    public void theLoginMenuLogsInWithoutLockingThePane() throws Exception {
        open();
        // On this device the pane starts enabled, before anyone logs in.
        assertFalse(app.getRoot().getCenter().isDisabled());
        openLogin();
        login("admin", "admin");
        clickOn("OK");
        assertEquals("admin", app.getUser());
        assertFalse(app.getRoot().getCenter().isDisabled());

        logout(); // greys the pane until the next login
        assertTrue(app.getRoot().getCenter().isDisabled());
        openLogin();
        login("admin", "admin");
        clickOn("OK");
        assertFalse(app.getRoot().getCenter().isDisabled());
    }
}
