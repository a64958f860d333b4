/*
 * Checks the ST2819 screen. A sweep from 1 to 5 in steps of 1 yields five Cp rows whose first and
 * last readings differ, exported as six CSV lines. The logging routines must pass.
 */
package st2819;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class ST2819Test extends AppTest {

    @Test
    public void frequencySweepDrawsOneReadingAStepThenExportCsv() throws Exception {
        connectTo("ST2819");
        // Steps 1, 2, 3, 4 and 5 give five rows, and the CSV adds a header for six lines.
        sweep("1", "5", "1", 5);
        assertEquals(5, table().getItems().size());
        assertEquals("Cp", table().getColumns().get(1).getText());
        assertTrue(table().getItems().get(0).getMod().startsWith("1 "));
        assertTrue(table().getItems().get(4).getMod().startsWith("5 "));
        assertNotEquals(table().getItems().get(0).getValue1(), table().getItems().get(4).getValue1());
        assertEquals(6, Files.readAllLines(exportCsv("st2819.csv")).size());
    }

    @Test
    public void loggingStartPauseStopClear() throws Exception {
        connectTo("ST2819");
        logStartPauseStopClear();
        resumeGoesOnAloneAndTheNextRunStartsAfresh(3);
    }
}
