/*
 * Checks ST9201S test plans. A new plan gets AC tests through the Add Test dialog, with Set
 * Channel opened from it. The plan tree shows each test's channels, voltage and time as child
 * items. Cancel in the channel dialog must keep the channels, and editing AC1 while AC3 is
 * expanded must keep AC1's place, selection and channels while applying its new values.
 */
package st9201s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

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
        channelOneHigh("OK");
        // Channel 1 was set HIGH through OK, so AC1's channel line shows 1= HIGH and the rest LOW.
        addAC("AC1", "1000", "2");
        TreeView<String> tree = lookup(".tree-view").query();
        assertEquals("Channel: 1= HIGH, 2= LOW, 3= LOW, 4= LOW, 5= LOW, 6= LOW, 7= LOW, 8= LOW", channels(tree, 0));

        pressInPlan("btnAddTest");
        channelOneHigh("Cancel"); // the channels stay as they were
        addAC("AC2", "1000", "1"); // AC1 edited while AC3 is open in the tree: it keeps its channels and place
        // Cancel left every channel LOW for AC2, the second child.
        assertEquals("Channel: 1= LOW, 2= LOW, 3= LOW, 4= LOW, 5= LOW, 6= LOW, 7= LOW, 8= LOW", channels(tree, 1));
        addAC("AC3", "1000", "1");
        // AC3 is expanded so the edit happens while another test is open in the tree.
        interact(() -> tree.getRoot().getChildren().get(2).setExpanded(true));
        select("AC1");
        pressInPlan("btnEditTest");
        Window edit = dialog("AddTestDialog");
        interact(() -> ((javafx.scene.control.TextField) uncheck(() -> fieldOf(edit, "volt"))).setText("1500"));
        interact(() -> ((javafx.scene.control.CheckBox) uncheck(() -> fieldOf(edit, "chbLongTermTest"))).fire());
        // 0,5 h with the long-term box ticked is stored as 1800.0 s, half of 3600.
        interact(() -> ((javafx.scene.control.TextField) uncheck(() -> fieldOf(edit, "time"))).setText("0,5")); // hours
        // btnAddAC confirms the edit, after which the tree must keep its order, selection and
        // AC1's channels.
        clickOn((Node) fieldOf(edit, "btnAddAC"));
        assertEquals(List.of("AC1", "AC2", "AC3"), tree());
        assertEquals("AC1", tree.getSelectionModel().getSelectedItem().getValue());
        assertTrue(tree.getRoot().getChildren().get(0).getChildren().stream().anyMatch(t -> t.getValue().equals("Voltage: 1500 V")));
        assertTrue(tree.getRoot().getChildren().get(0).getChildren().stream().anyMatch(t -> t.getValue().equals("Time: 1800.0 s")));
        assertEquals("Channel: 1= HIGH, 2= LOW, 3= LOW, 4= LOW, 5= LOW, 6= LOW, 7= LOW, 8= LOW", channels(tree, 0));
    }

    /** in the open Add Test dialog: an AC test, Set Channel, channel 1 HIGH, then the channel dialog's `button` */
    private void channelOneHigh(String button) {
        Window add = dialog("AddTestDialog");
        choose(add, "AC Test");
        press(add, "Set Channel");
        Window channels = dialog("SetChannel");
        // Clicks the first RadioButton labelled HIGH under the dialog's root, which the assertions
        // read as channel 1.
        clickOn(from(channels.getScene().getRoot()).lookup((Node n) -> n instanceof RadioButton && "HIGH".equals(((RadioButton) n).getText())).<Node>query());
        press(channels, button);
    }

    /**
     * Returns the first child of the given test item whose text starts with Channel; orElseThrow
     * fails the test when there is none.
     */
    private static String channels(TreeView<String> tree, int test) {
        return tree.getRoot().getChildren().get(test).getChildren().stream().map(TreeItem::getValue)
                .filter(v -> v.startsWith("Channel")).findFirst().orElseThrow();
    }
}
