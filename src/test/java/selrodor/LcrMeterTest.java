/*
 * Abstract tests of an LCR meter's pane, run once for each device a subclass names through
 * device(). Each test first connects to that device, then drives the pane through AppTest's
 * helpers: fields are filled with enter or reached by name with field, buttons are pressed within
 * a titled section with clickIn, and await or awaitIdle hold the test until the pane catches up.
 * The tests cover parameter setting, data logging, frequency sweeps and the comparator, and check
 * the table, its CSV and PNG exports and the pane's message dialogs.
 */
package selrodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import selrodor.tableValue.BinEntry;

/** the jobs of the LCR meters built from st2832's parts: each device's test class names the device */
public abstract class LcrMeterTest extends AppTest {

    /**
     * The device name that every test passes to connectTo; each concrete subclass returns its own.
     */
    protected abstract String device();

    @Test
    public void setFunctionThenLogExportCsvAndPng() throws Exception {
        connectTo(device());
        // Choosing a function in the combo box does not send it; the Set button of the Parameter
        // section does, and awaitIdle lets that exchange finish before logging starts.
        interact(() -> this.<ComboBox<String>>field("function_params").setValue("Cs-Rs"));
        clickIn("Parameter", "Set");
        awaitIdle(10);
        log(2);
        // Column 0 is skipped because the two chosen parameters fill columns 1 and 2, so Cs-Rs
        // gives the headers "Cs" and "Rs" and readings that end in F and Ω.
        assertEquals("Cs", table().getColumns().get(1).getText());
        assertEquals("Rs", table().getColumns().get(2).getText());
        assertTrue(table().getItems().get(0).getValue1().endsWith("F"));
        assertTrue(table().getItems().get(0).getValue2().endsWith("Ω"));
        // The CSV holds a header line plus one line per table row, so n rows give n + 1 lines.
        assertEquals(table().getItems().size() + 1, Files.readAllLines(exportCsv("lcr.csv")).size());
        // Only checks that the chart image was written and is not empty.
        assertTrue(Files.size(exportPng("lineChart", "lcr.png")) > 0);
    }

    @Test
    public void loggingStartPauseStopClear() throws Exception {
        connectTo(device());
        logStartPauseStopClear();
        // A non-numeric increment brings up the same fill-in message as an empty field, and the
        // dialog has to be closed with OK before more input.
        enter("increment", "abc");
        clickIn("Data Logging", "Start");
        assertTrue(lookup("Please fill in all test values. / Bitte alle Testwerte eingeben.").tryQuery().isPresent());
        clickOn("OK");
        enter("testTime", "30");
        enter("increment", "1");
        // With valid time and increment the section's Start is tried again through the shared
        // helper, which is given the section name so it acts on that section's button.
        secondStartLeavesOneRun("Data Logging");
    }

    @Test
    public void frequencySweepDrawsOneReadingAStep() throws Exception {
        connectTo(device());
        // With the unit set to Hz, start 500, stop 1500 and step 500 give readings at 500, 1000
        // and 1500 Hz, so three rows.
        interact(() -> this.<ComboBox<String>>field("unit").setValue("Hz"));
        sweep("500", "1500", "500", 3); // across 1000 Hz
        assertEquals(3, table().getItems().size());
        assertEquals("Cp", table().getColumns().get(1).getText());
        // The first parameter column is Cp, and its values are checked against the rising
        // frequency of the rows.
        assertFallingWithFrequency(table().getItems());
    }

    @Test
    public void frequencySweepRefusesEmptyAndOutOfRangeFields() throws Exception {
        connectTo(device());
        // All sweep fields are empty at this point, so Start is refused with the fill-in message.
        clickIn("Frequency Sweep", "Start");
        assertTrue(lookup("Please fill in all test values. / Bitte alle Testwerte eingeben.").tryQuery().isPresent());
        clickOn("OK");
        // Here 1 to 100000 in steps of 1 is refused as an invalid parameter rather than as missing
        // input; the unit is still the combo box's default.
        enter("startFrq", "1");
        enter("stopFrq", "100000");
        enter("frqInc", "1");
        clickIn("Frequency Sweep", "Start");
        assertTrue(lookup("A parameter is not valid.").tryQuery().isPresent());
        clickOn("OK");
        // A thousands separator makes the field count as not filled in rather than as 1000; after
        // three refusals the table must still be empty.
        enter("stopFrq", "1,000");
        clickIn("Frequency Sweep", "Start");
        assertTrue(lookup("Please fill in all test values. / Bitte alle Testwerte eingeben.").tryQuery().isPresent());
        clickOn("OK");
        assertTrue(table().getItems().isEmpty());

        // 500 to 10000 Hz in steps of 500 is accepted, so the repeated Start can be checked on a
        // running sweep.
        interact(() -> this.<ComboBox<String>>field("unit").setValue("Hz"));
        enter("startFrq", "500");
        enter("stopFrq", "10000");
        enter("frqInc", "500");
        secondStartLeavesOneRun("Frequency Sweep");
    }

    @Test
    public void comparatorSortsIntoBinsAndExportsThem() throws Exception {
        connectTo(device());
        // Mode "%" makes the limits relative to the nominal: 1e-6 with -20 and +20 gives a bin
        // from 0.8 µF to 1.2 µF, which takes a reading of about 0.91 µF as BIN 1.
        interact(() -> this.<ComboBox<String>>field("cmbMode").setValue("%"));
        enter("txtNom", "1e-6"); // the part reads about 0.91 µF at 1 kHz
        enter("txtLowLimit", "-20");
        enter("txtHighLimit", "20");
        // "+" adds the bin with the current limits to binList; Start then reads the part and sorts
        // it.
        clickIn("Comparator", "+");
        clickIn("Comparator", "Start");
        await(10, () -> "BIN 1".equals(this.<Label>field("lblBinNo").getText()));
        assertEquals("BIN 1", this.<Label>field("lblBinNo").getText());
        // The first bin's count is text, and one reading makes it "1".
        assertEquals("1", this.<ObservableList<BinEntry>>field("binList").get(0).getCount());
        List<String> csv = Files.readAllLines(exportCsv("bins.csv"));
        assertEquals("1,-20,20,1,", csv.get(1));
        awaitIdle(15); // the first run's threads end: a second run meanwhile loses its reading

        // Limits of ±1 % around 1 µF span 0.99 to 1.01 µF, and with this bin added the test
        // expects the same part to be judged BIN OUT.
        enter("txtLowLimit", "-1");
        enter("txtHighLimit", "1");
        clickIn("Comparator", "+");
        clickIn("Comparator", "Start");
        await(10, () -> "BIN OUT".equals(this.<Label>field("lblBinNo").getText()));
        assertEquals("BIN OUT", this.<Label>field("lblBinNo").getText());

        interact(() -> this.<javafx.scene.control.CheckBox>field("chbSwap").fire()); // the nominal of the second parameter
        assertEquals("", this.<Label>field("lblNomUnit").getText()); // Cp-D's D has no unit
        // With the swap still on, choosing Ls-Rs makes the nominal belong to Rs, so the label
        // shows Ω.
        interact(() -> this.<ComboBox<String>>field("cmbFunction").setValue("Ls-Rs"));
        assertEquals("Ω", this.<Label>field("lblNomUnit").getText());
    }
}
