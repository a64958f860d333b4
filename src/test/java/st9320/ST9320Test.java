package st9320;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    @Test
    public void theLoginMenuLogsInWithoutLockingThePane() throws Exception {
        open();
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
