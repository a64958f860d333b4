/*
 * Checks the ST2521 screen. Setting function RQ and logging gives R and Q columns and a CSV headed
 * Time,R,Q. The shared start-pause-stop-clear routine must pass. A test time given with a unit is
 * refused with the fill-in-all-values prompt before a resumed run is checked.
 */
package st2521;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class ST2521Test extends AppTest {

    @Test
    public void setFunctionThenLogAndExport() throws Exception {
        connectTo("ST2521");
        setParameter("Parameter", "function_params", "RQ");
        log(2);
        assertEquals("Q", table().getColumns().get(2).getText());
        assertTrue(table().getItems().get(0).getValue1().endsWith("Ω"));
        List<String> csv = Files.readAllLines(exportCsv("st2521.csv"));
        assertEquals("Time,R,Q", csv.get(0));
        assertEquals(4, csv.size());
    }

    @Test
    public void loggingStartPauseStopClear() throws Exception {
        connectTo("ST2521");
        logStartPauseStopClear();
    }

    @Test
    public void refusesATestTimeThatIsNoNumberAndAResumedRunGoesOnAlone() throws Exception {
        connectTo("ST2521");
        // "3 s" carries a unit, so it is no plain number, and Start must show the prompt instead
        // of logging.
        enter("testTime", "3 s");
        enter("increment", "1");
        clickIn("Data Logging", "Start");
        assertTrue(lookup("Please fill in all test values. / Bitte alle Testwerte eingeben.").tryQuery().isPresent());
        clickOn("OK");
        awaitIdle(5);
        // The empty table shows the refused Start logged nothing before the resumed-run routine
        // begins.
        assertTrue(table().getItems().isEmpty());
        resumeGoesOnAloneAndTheNextRunStartsAfresh(4);
    }
}
