package calvirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class CalviRexTest extends AppTest {

    @Test
    public void startRecordsTheStreamedReadingsThenExport() throws Exception {
        connectTo("CalviRex");
        clickOn("Start");
        await(6, () -> table().getItems().size() >= 3);
        clickOn("Stop");
        awaitIdle(5); // the table's last update
        assertTrue(table().getItems().get(0).getValue1().endsWith("mΩ"));
        List<String> csv = Files.readAllLines(exportCsv("calvirex.csv"));
        // The CSV has one line more than the table has rows.
        assertEquals(table().getItems().size() + 1, csv.size());
    }

    @Test
    public void pauseHoldsAndClearEmpties() throws Exception {
        connectTo("CalviRex");
        clickOn("Start");
        await(6, () -> table().getItems().size() >= 2);
        clickOn("Pause");
        awaitIdle(5);
        int paused = table().getItems().size();
        // Half a second after the pause's threads have ended, no further row may arrive.
        sleep(500);
        assertEquals(paused, table().getItems().size());
        clickOn("Stop");
        clickOn("Clear");
        assertEquals(0, table().getItems().size());
    }
}
