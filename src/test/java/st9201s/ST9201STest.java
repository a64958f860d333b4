package st9201s;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import selrodor.TestPlanTest;

public class ST9201STest extends TestPlanTest {

    @Override
    protected String device() {
        return "ST9201S";
    }

    @Override
    protected boolean loginFirst() {
        return true;
    }

    @Test
    public void setChannelGivesAnAcTestItsChannels() throws Exception {
        open();
        newPlan("Plan1");
        Window add = dialog("AddTestDialog");
        choose(add, "AC Test");
        press(add, "Set Channel");
        Window channels = dialog("SetChannel");
        clickOn(from(channels.getScene().getRoot()).lookup((Node n) -> n instanceof RadioButton && "HIGH".equals(((RadioButton) n).getText())).<Node>query());
        press(channels, "OK");
        addAC("AC1", "1000", "2");
        TreeView<String> tree = lookup(".tree-view").query();
        assertEquals("Channel: 1= HIGH, 2= LOW, 3= LOW, 4= LOW, 5= LOW, 6= LOW, 7= LOW, 8= LOW",
                tree.getRoot().getChildren().get(0).getChildren().stream().map(TreeItem::getValue)
                        .filter(v -> v.startsWith("Channel")).findFirst().orElseThrow());
    }
}
