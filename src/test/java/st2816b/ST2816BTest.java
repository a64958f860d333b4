package st2816b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class ST2816BTest extends AppTest {

    @Test
    public void frequencySweepDrawsOneReadingAStepThenExportPng() throws Exception {
        connectTo("ST2816B");
        sweep("1", "5", "1", 5);
        assertEquals(5, table().getItems().size());
        assertEquals("Cp", table().getColumns().get(1).getText());
        assertTrue(table().getItems().get(0).getMod().startsWith("1 "));
        assertTrue(table().getItems().get(4).getMod().startsWith("5 "));
        assertNotEquals(table().getItems().get(0).getValue1(), table().getItems().get(4).getValue1());
        assertTrue(Files.size(exportPng("lineChart", "st2816b.png")) > 0);
    }

    @Test
    public void loggingStartPauseStopClear() throws Exception {
        connectTo("ST2816B");
        logStartPauseStopClear();
    }
}
