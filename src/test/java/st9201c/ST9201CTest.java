/*
 * Checks the ST9201C AC test. Start with empty values is refused. A run within its current limits
 * is judged PASS and exports a CSV, and lowering the high limit makes the next run FAIL. chosen()
 * logs in as admin after the device is picked, and judgement reads the lblJ label.
 */
package st9201c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;

public class ST9201CTest extends AppTest {

    private String judgement() {
        return this.<Label>field("lblJ").getText();
    }

    @Override
    protected void chosen() {
        login("admin", "admin");
        clickOn("OK");
    }

    @Test
    public void acTestRunsToPassOrFailOnItsLimits() throws Exception {
        connectTo("ST9201C");

        clickOn("Start");
        assertTrue(lookup("Please fill in all test values. / Bitte alle Testwerte eingeben.").tryQuery().isPresent());
        clickOn("OK");

        enter("volt", "1000");
        enter("currentHigh", "2");
        enter("currentLow", "0.5");
        enter("time", "1");
        clickOn("Start");
        // 1 mA lies between the low limit 0.5 and the high limit 2, so PASS is expected.
        await(10, () -> "PASS".equals(judgement()));
        assertEquals("PASS", judgement());
        assertTrue(table().getItems().get(0).getValue1().endsWith("V"));
        assertEquals(table().getItems().size() + 1, Files.readAllLines(exportCsv("st9201c.csv")).size());

        // A high limit of 0.8 is below that 1 mA, so the next run must judge FAIL.
        enter("currentHigh", "0.8"); // 1000 V over 1 MΩ: 1 mA
        clickOn("Start");
        await(10, () -> "FAIL".equals(judgement()));
        assertEquals("FAIL", judgement());
    }
}
