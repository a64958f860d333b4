package st9201s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import selrodor.AppTest;
import st9201s.display.state.StateLabel;
import st9201s.testplan.AddTestDialog;
import st9201s.testplan.TestPlanNameDialog;

public class ST9201STest extends AppTest {

    private Window showing(Class<? extends Window> type) {
        return Window.getWindows().stream().filter(w -> type.isInstance(w) && w.isShowing()).findFirst().orElseThrow();
    }

    private Node control(Window dialog, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = dialog.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (Node) f.get(dialog);
    }

    private void type(Window dialog, String field, String text) throws ReflectiveOperationException {
        TextField control = (TextField) control(dialog, field);
        interact(() -> control.setText(text));
    }

    private String state() {
        return lookup((Node n) -> n instanceof StateLabel).<Labeled>query().getText();
    }

    @Test
    public void aTestPlanWithAnAcTestRunsToPass() throws Exception {
        openLine();
        startInstrument("ST9201S");
        passLicence();
        chooseDevice("ST9201S");
        login("admin", "admin");
        clickOn("OK");
        connect();

        clickOn("New");
        clickOn(from(showing(TestPlanNameDialog.class).getScene().getRoot()).lookup(".text-field").<Node>query()).write("Plan1");
        clickOn(from(showing(TestPlanNameDialog.class).getScene().getRoot()).lookup("OK").<Node>query());
        Window add = showing(AddTestDialog.class);
        clickOn(from(add.getScene().getRoot()).lookup((Node n) -> n instanceof Button && "AC Test".equals(((Button) n).getText())).<Node>query());
        sleep(800); // the AC pane opens
        type(add, "acName", "AC1");
        type(add, "volt", "1000");
        type(add, "currentHigh", "2");
        type(add, "currentLow", "0.5");
        type(add, "time", "2");
        clickOn(control(add, "btnAddAC"));
        assertTrue(!add.isShowing());

        clickOn("Start");
        await(15, () -> "PASS".equals(state()));
        assertEquals("PASS", state());
    }
}
