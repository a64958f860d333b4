package du5011;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class DU5011Test extends AppTest {

    @Test
    public void logResistanceThenExport() throws Exception {
        connectTo("DU5011");
        log(2);
        assertEquals("R", table().getColumns().get(1).getText());
        assertTrue(table().getItems().get(0).getValue1().endsWith("mΩ"));
        List<String> csv = Files.readAllLines(exportCsv("du5011.csv"));
        assertEquals(table().getItems().size() + 1, csv.size());
    }

    @Test
    public void loggingStartPauseStopClear() throws Exception {
        connectTo("DU5011");
        logStartPauseStopClear();
    }

    @Test
    public void refusesAZeroOrFractionalIncrementAndAResumedRunGoesOnAlone() throws Exception {
        connectTo("DU5011");
        // Each of 0 and 0.5 is refused with the fill-in message, which OK dismisses before the
        // next try.
        for (String increment : new String[]{"0", "0.5"}) {
            enter("testTime", "3");
            enter("increment", increment);
            clickIn("Data Logging", "Start");
            assertTrue(lookup("Please fill in all test values. / Bitte alle Testwerte eingeben.").tryQuery().isPresent(), increment);
            clickOn("OK");
        }
        awaitIdle(5);
        assertTrue(table().getItems().isEmpty());
        // A 3 s run at one reading a second gives 3 rows, or 4 when the pause cuts a step.
        resumeGoesOnAloneAndTheNextRunStartsAfresh(3);
    }
}
