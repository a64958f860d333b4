package st2683a;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;
import selrodor.tableValue.BinEntry;

public class ST2683ATest extends AppTest {

    @Test
    public void setOutputVoltageThenLogResistanceAndCurrentAndExport() throws Exception {
        connectTo("ST2683A");
        clickIn("Parameter", "Set");
        awaitIdle(10);
        log(2);
        assertEquals("R", table().getColumns().get(1).getText());
        assertEquals("I", table().getColumns().get(2).getText());
        assertTrue(table().getItems().get(0).getValue1().endsWith("MΩ"));
        assertTrue(table().getItems().get(0).getValue2().endsWith("nA"));
        List<String> csv = Files.readAllLines(exportCsv("st2683a.csv"));
        // The header ends with each column's name and its unit in brackets; the second argument
        // prints the actual header if the check fails.
        assertTrue(csv.get(0).endsWith(",R [Ω (Ohm)],I [A (Ampere)]"), csv.get(0));
        // One CSV line per table row plus the header line.
        assertEquals(table().getItems().size() + 1, csv.size());
        assertTrue(Files.size(exportPng("lineChart", "st2683a.png")) > 0);
    }

    @Test
    public void loggingStartPauseStopClear() throws Exception {
        connectTo("ST2683A");
        logStartPauseStopClear();
        enter("testTime", "30");
        enter("increment", "1");
        secondStartLeavesOneRun("Data Logging");
    }

    @Test
    public void loggingRefusesAZeroIncrementOrAnEmptyTestTime() throws Exception {
        connectTo("ST2683A");
        // A zero increment alone is enough for Start to refuse, with the test time left as the
        // shared routine set it.
        enter("increment", "0");
        clickIn("Data Logging", "Start");
        assertTrue(lookup("Please fill in all test values. / Bitte alle Testwerte eingeben.").tryQuery().isPresent());
        clickOn("OK");
        assertTrue(table().getItems().isEmpty());

        enter("increment", "1");
        enter("testTime", "");
        clickIn("Data Logging", "Start");
        assertTrue(lookup("Please fill in all test values. / Bitte alle Testwerte eingeben.").tryQuery().isPresent());
        clickOn("OK");
        assertNull(field("fetch")); // no logging thread, nothing sent
        assertTrue(table().getItems().isEmpty());
    }

    @Test
    public void comparatorSortsTheResistanceIntoBins() throws Exception {
        connectTo("ST2683A");
        enter("txtLowLimit", "1e8"); // the part: 500 MΩ
        enter("txtHighLimit", "1e9");
        // + adds a bin from the two limit fields; 5e8 Ω lies between 1e8 and 1e9, so the part is
        // expected in BIN 1.
        clickIn("Comparator", "+");
        clickIn("Comparator", "Start");
        await(10, () -> "BIN 1".equals(this.<Label>field("lblBinNo").getText()));
        assertEquals("BIN 1", this.<Label>field("lblBinNo").getText());
        assertEquals("1", this.<ObservableList<BinEntry>>field("binList").get(0).getCount());
        List<String> csv = Files.readAllLines(exportCsv("bins.csv"));
        // Row 1 of the export holds bin 1: its number, low limit, high limit, the count of 1
        // checked above, then an empty last field.
        assertEquals("1,1e8,1e9,1,", csv.get(1));

        // With the high limit now 2e8, the 5e8 Ω part lies above it, and the check expects BIN
        // OUT.
        enter("txtHighLimit", "2e8");
        clickIn("Comparator", "+");
        clickIn("Comparator", "Start");
        await(10, () -> "BIN OUT".equals(this.<Label>field("lblBinNo").getText()));
        assertEquals("BIN OUT", this.<Label>field("lblBinNo").getText());
    }
}
