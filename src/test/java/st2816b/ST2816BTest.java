/*
 * Checks the ST2816B screen. A frequency sweep in Hz gives one Cp row per step, with values
 * falling as frequency rises, and exports a PNG. The logging routines, including a second Start
 * leaving one run, must pass.
 */
package st2816b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class ST2816BTest extends AppTest {

    @Test
    public void frequencySweepDrawsOneReadingAStepThenExportPng() throws Exception {
        connectTo("ST2816B");
        interact(() -> this.<ComboBox<String>>field("unit").setValue("Hz"));
        // 500 to 1500 in steps of 500 gives 500, 1000 and 1500, so three rows.
        sweep("500", "1500", "500", 3); // across 1000 Hz
        assertEquals(3, table().getItems().size());
        assertEquals("Cp", table().getColumns().get(1).getText());
        // getMod starts with the step frequency followed by a space.
        assertTrue(table().getItems().get(0).getMod().startsWith("500 "));
        assertFallingWithFrequency(table().getItems());
        assertTrue(Files.size(exportPng("lineChart", "st2816b.png")) > 0);
    }

    @Test
    public void loggingStartPauseStopClear() throws Exception {
        connectTo("ST2816B");
        logStartPauseStopClear();
        resumeGoesOnAloneAndTheNextRunStartsAfresh(3);
        enter("testTime", "30");
        enter("increment", "1");
        secondStartLeavesOneRun("Data Logging");
    }
}
