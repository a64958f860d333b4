/*
 * Checks the ST2523 screen. A first log reads resistance before any function is set. Switching the
 * function to V or ZTD changes the column titles, units and exported CSV header. The shared
 * logging-button routine runs last.
 */
package st2523;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class ST2523Test extends AppTest {

    @Test
    public void setVoltageFunctionThenLogVolts() throws Exception {
        connectTo("ST2523");
        log(2); // the meter's R first
        assertEquals("R", table().getColumns().get(1).getText());
        // The third argument is assertEquals' delta, so any reading from 49 to 51 passes.
        assertEquals(50, reading(table().getItems().get(0).getValue1()), 1); // the part's 50 Ω
        setParameter("Parameter", "function_params", "V");
        log(2);
        assertEquals("V", table().getColumns().get(1).getText());
        assertTrue(table().getItems().get(0).getValue1().endsWith("V"));
    }

    @Test
    public void impedanceRunIsExportedWithItsAxisLabels() throws Exception {
        connectTo("ST2523");
        setParameter("Parameter", "function_params", "ZTD");
        log(2);
        assertEquals("Θ°", table().getColumns().get(2).getText());
        List<String> csv = Files.readAllLines(exportCsv("st2523.csv"));
        // The CSV header uses axis labels, Ω (Ohm) and ° (Grad), not the table's column titles
        // such as Θ°.
        assertEquals("Time,Ω (Ohm),° (Grad)", csv.get(0));
        assertEquals(4, csv.size());
    }

    @Test
    public void loggingStartPauseStopClear() throws Exception {
        connectTo("ST2523");
        logStartPauseStopClear();
    }
}
