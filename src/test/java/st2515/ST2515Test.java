/*
 * Drives the ST2515 screen through AppTest's helpers. Each test first connects to the device by
 * name. The first test sets function RT, logs, and checks the table's rows, column titles, units
 * and exported CSV. The other two hand the logging-button and resumed-run checks to shared AppTest
 * routines.
 */
package st2515;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class ST2515Test extends AppTest {

    @Test
    public void setFunctionThenLogReadingsWithItsUnits() throws Exception {
        connectTo("ST2515");
        // The function code RT names the two columns checked below: R in column 1 and T in column
        // 2.
        setParameter("Parameter", "function_params", "RT");
        log(2);

        assertEquals(3, table().getItems().size());
        assertEquals("R", table().getColumns().get(1).getText());
        assertEquals("T", table().getColumns().get(2).getText());
        assertTrue(table().getItems().get(0).getValue1().endsWith("Ω"));
        assertTrue(table().getItems().get(0).getValue2().endsWith("°C"));

        Path csv = exportCsv("st2515.csv");
        // Four lines, one more than the three table rows checked above.
        assertEquals(4, Files.readAllLines(csv).size());
    }

    @Test
    public void loggingStartPauseStopClear() throws Exception {
        connectTo("ST2515");
        logStartPauseStopClear();
    }

    @Test
    public void aResumedRunGoesOnAloneAndTheNextRunStartsAfresh() throws Exception {
        connectTo("ST2515");
        resumeGoesOnAloneAndTheNextRunStartsAfresh(4);
    }
}
