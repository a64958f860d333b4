/*
 * Runs the LcrMeterTest checks for the ST2826 named by device(), plus one test that a test time in
 * hours accepts an increment given in seconds.
 */
package st2826;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

import selrodor.LcrMeterTest;

public class ST2826Test extends LcrMeterTest {

    @Override
    protected String device() {
        return "ST2826";
    }

    @Test
    public void aTestTimeInHoursTakesAnIncrementInSeconds() throws Exception {
        connectTo(device());
        interact(() -> this.<ComboBox<String>>field("timeUnitTest").setValue("h"));
        enter("testTime", "1");
        // 100 s is under the 3600 s of 1 h, so logging must start and a row appear.
        enter("increment", "100"); // under an hour
        clickIn("Data Logging", "Start");
        await(10, () -> !table().getItems().isEmpty());
        assertFalse(table().getItems().isEmpty());
        // Stop ends the hour-long run once a row is seen.
        clickIn("Data Logging", "Stop");
    }
}
