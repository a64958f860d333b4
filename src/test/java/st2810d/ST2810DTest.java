/*
 * Checks the ST2810D screen. Function RQ gives R and Q columns and exports a CSV and a chart PNG.
 * The logging routines pass with German chosen, including refusing a fractional test time.
 * shared() returns false for this class.
 */
package st2810d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class ST2810DTest extends AppTest {

    @Override
    protected boolean shared() {
        return false;
    }

    @Test
    public void setFunctionThenLogExportCsvAndPng() throws Exception {
        connectTo("ST2810D");
        setParameter("Parameters", "func", "RQ");
        log(2);
        assertEquals("R", table().getColumns().get(1).getText());
        assertEquals("Q", table().getColumns().get(2).getText());
        assertTrue(table().getItems().get(0).getValue1().endsWith("Ω"));
        List<String> csv = Files.readAllLines(exportCsv("st2810d.csv"));
        assertEquals(table().getItems().size() + 1, csv.size());
        assertTrue(Files.size(exportPng("lineChart", "st2810d.png")) > 0);
    }

    @Test
    public void loggingStartPauseStopClearInGerman() throws Exception {
        connectTo("ST2810D");
        // Language index 1 gives German labels such as Testzeit:, checked before the routines run.
        chooseLanguage(1);
        assertTrue(lookup("Testzeit:").tryQuery().isPresent());
        logStartPauseStopClear();
        // 2.5 with an increment of 1 is refused; the message text holds both languages, so the
        // same lookup works in German.
        enter("testTime", "2.5");
        enter("increment", "1");
        clickIn("Data Logging", "Start");
        assertTrue(lookup("The values are not valid. / Die Werte sind ungültig.").tryQuery().isPresent());
        clickOn("OK");
        resumeGoesOnAloneAndTheNextRunStartsAfresh(3);
    }
}
