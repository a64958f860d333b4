/*
 * Checks the ST2684A screen through AppTest helpers. It sets voltage and current, then logs. A
 * limit check must warn and stop logging. A serial measurement appends each run to one CSV until
 * the set count is reached. A parameter file is saved and loaded, and Start's high-voltage warning
 * and time checks are exercised. Controls are reached by field name and changed inside interact.
 */
package st2684a;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class ST2684ATest extends AppTest {

    @Test
    public void setVoltageThenLogResistanceAndCurrentAndExport() throws Exception {
        connectTo("ST2684A");
        enter("aVG", "1");
        interact(() -> this.<ComboBox<String>>field("current").setValue("2"));
        enter("hV", "100");
        clickIn("Parameter", "Set");
        awaitIdle(10);
        log(2);
        assertEquals("R", table().getColumns().get(1).getText());
        assertTrue(table().getItems().get(0).getValue1().endsWith("MΩ"));
        // 100 / 5e8 = 2e-7 A, that is 200 nA, hence the nA suffix.
        assertTrue(table().getItems().get(0).getValue2().endsWith("nA")); // 100 V over 500 MΩ
        // One CSV line per table row plus the header line.
        assertEquals(table().getItems().size() + 1, Files.readAllLines(exportCsv("st2684a.csv")).size());
    }

    @Test
    public void readingOutOfLimitsWarnsAndStops() throws Exception {
        connectTo("ST2684A");
        // Upper limit 100 M and lower limit 1 k, so the 500 MΩ part read in the first test lies
        // above the upper limit.
        enter("upperLimit", "100");
        interact(() -> this.<ChoiceBox<String>>field("cmbRangeUp").setValue("M"));
        enter("lowerLimit", "1");
        interact(() -> this.<ChoiceBox<String>>field("cmbRangeLow").setValue("k"));
        enter("testTime", "30");
        enter("increment", "1");
        clickOn("Start");
        await(8, () -> lookup("Measurement Values out of Limits!").tryQuery().isPresent());
        clickOn("OK");
        awaitIdle(10);
        // The row count taken after the warning must not grow over half a second, which shows
        // logging has stopped.
        int rows = table().getItems().size();
        sleep(500);
        assertEquals(rows, table().getItems().size());
        // Start is enabled again once logging has stopped.
        assertFalse(this.<Button>field("start").isDisabled());
    }

    @Test
    public void serialMeasurementAppendsEachRunUntilComplete() throws Exception {
        connectTo("ST2684A");
        Path csv = Paths.get("serial.csv").toAbsolutePath();
        // The file is deleted first so its content comes only from this test's two runs.
        Files.deleteIfExists(csv);
        interact(() -> this.<CheckBox>field("chbSerialMeasurement").fire());
        enter("txtNrOfMeas", "2");
        enter("txtCSVPath", csv.toString());
        // Two one-step runs with the count set to 2; each is appended under its own Measurement
        // No. line.
        log(1);
        log(1);
        String written = Files.readString(csv);
        assertTrue(written.contains("Measurement No. ,1,") && written.contains("Measurement No. ,2,"));

        // A third Start past the count shows the completion prompt, and Cancel must leave the file
        // unchanged.
        clickOn("Start");
        assertTrue(lookup("Defined serial measurement is completed.").tryQuery().isPresent());
        clickOn("Cancel");
        assertEquals(written, Files.readString(csv));
    }

    @Test
    public void parameterSetIsSavedAndLoadedAgain() throws Exception {
        connectTo("ST2684A");
        enter("testTime", "25");
        // saveAs answers the save dialog with an absolute path, and the file at the returned path
        // must hold testTime=25.
        Path saved = saveAs(() -> this.<Button>field("btnSaveParams").fire(), Paths.get("params.properties").toAbsolutePath().toString());
        assertTrue(Files.readString(saved).contains("testTime=25"));

        // The field is set to 3 first, so seeing 25 again proves the load.
        enter("testTime", "3");
        answerFileDialog(() -> this.<Button>field("btnLoadParams").fire(), "params.properties", // opens where it saved
                () -> "25".equals(this.<TextField>field("testTime").getText()));
        assertEquals("25", this.<TextField>field("testTime").getText());
    }

    @Test
    public void startWarnsOfHighVoltageAndRefusesInvalidTimes() throws Exception {
        connectTo("ST2684A");
        // With showWarning toggled, Start shows High Voltage! before the time check; it is toggled
        // back for the second half.
        interact(() -> this.<CheckBox>field("showWarning").fire());
        enter("testTime", "1");
        // A test time of 1 with an increment of 5 is refused as not valid after the warning.
        enter("increment", "5");
        clickOn("Start");
        assertTrue(lookup("High Voltage!").tryQuery().isPresent());
        clickOn("OK");
        assertTrue(lookup("The values are not valid. / Die Werte sind ungültig.").tryQuery().isPresent());
        clickOn("OK");
        interact(() -> this.<CheckBox>field("showWarning").fire());
        // A test time of 0.5 against an increment of 1 is also refused, and the table stays empty.
        enter("testTime", "0.5"); // half a second
        enter("increment", "1");
        clickOn("Start");
        assertTrue(lookup("The values are not valid. / Die Werte sind ungültig.").tryQuery().isPresent());
        clickOn("OK");
        assertTrue(table().getItems().isEmpty());
    }
}
