/*
 * Abstract tests for devices that run test plans, driving plan editing, runs, saving and loading,
 * and protocol and CSV export through the UI. Subclasses give device() and may override
 * loginFirst, hasIR, showsTest and acLimit to fit each device's dialogs. Windows are found by
 * their class's simple name, and controls inside dialogs and the plan pane by their field names
 * through reflection (member, getRun, setRun, getTTValues). After each test endRun stops a run
 * that is still going.
 */
package selrodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the safety testers that run test plans (ST9201S, ST9201B, BELRATOR, ST9320), from the
 * program's start against the instrument stand-in.
 */
public abstract class TestPlanTest extends AppTest {

    /**
     * Passed to connectTo by open() and compared in the export test to pick another plan device.
     */
    protected abstract String device();

    /** ST9201S and ST9201B lock their pane until a user logs in */
    protected boolean loginFirst() {
        return false;
    }

    /**
     * When false, the IR test is not added, so the tree holds one test fewer and the indices below
     * shift by one.
     */
    protected boolean hasIR() {
        return true;
    }

    /** ST9320 shows no TEST while a test runs */
    protected boolean showsTest() {
        return true;
    }

    /**
     * Connecting is the whole setup; a subclass can override it to do more first.
     */
    protected void open() throws Exception {
        connectTo(device());
    }

    /**
     * The login is done as admin/admin, and the dialog that follows is closed with OK.
     */
    @Override
    protected void chosen() {
        if (loginFirst()) {
            login("admin", "admin");
            clickOn("OK");
        }
    }

    /** the showing window of the device's class `type` (each device has its own dialogs) */
    protected Window dialog(String type) {
        // Window.getWindows() lists JavaFX's open windows; if none of the given class is showing,
        // orElseThrow throws NoSuchElementException.
        return Window.getWindows().stream().filter(w -> w.getClass().getSimpleName().equals(type) && w.isShowing())
                .findFirst().orElseThrow();
    }

    protected boolean isShowing(String type) {
        // The same match as dialog(), but answers false instead of throwing.
        return Window.getWindows().stream().anyMatch(w -> w.getClass().getSimpleName().equals(type) && w.isShowing());
    }

    private static Object member(Object owner, String field) throws ReflectiveOperationException {
        // Reads a named field of the object through AppTest's fieldOf; reflection errors are
        // passed on to the caller.
        return fieldOf(owner, field);
    }

    protected void press(Window dialog, String text) {
        // The lookup is limited to this dialog's scene, so a button with the same text in another
        // window is not clicked.
        clickOn(from(dialog.getScene().getRoot())
                .lookup((Node n) -> n instanceof Button && text.equals(((Button) n).getText())).<Node>query());
    }

    protected Object plan() {
        // The plan pane is the device pane's field named tstPlan.
        return field("tstPlan");
    }

    protected void pressInPlan(String button) throws ReflectiveOperationException {
        clickOn((Node) member(plan(), button));
    }

    /** New, a name, OK: the Add Test dialog opens */
    protected void newPlan(String name) throws ReflectiveOperationException {
        // After OK in the name dialog the Add Test dialog is left open, which addTest then uses
        // instead of pressing +.
        pressInPlan("btnNewPlan");
        Window names = dialog("TestPlanNameDialog");
        TextField text = from(names.getScene().getRoot()).lookup(".text-field").query();
        interact(() -> text.setText(name));
        press(names, "OK");
    }

    /** the first choice of a new test in the Add Test dialog: its pane opens at once */
    protected void choose(Window add, String kind) {
        // Titled panes animate when they open; with animation off, the chosen kind's fields can be
        // filled right after the click.
        interact(() -> from(add.getScene().getRoot()).lookup(".titled-pane").queryAllAs(TitledPane.class)
                .forEach(p -> p.setAnimated(false)));
        // If no button with that text exists, nothing is clicked and the fields are filled as they
        // are.
        from(add.getScene().getRoot()).lookup((Node n) -> n instanceof Button && kind.equals(((Button) n).getText()))
                .tryQuery().ifPresent(this::clickOn);
    }

    /** in the open Add Test dialog (or one the + button opens): the kind of test, its fields, then its add button */
    @SuppressWarnings("unchecked")
    protected void addTest(String kind, String addButton, String... fieldValues) throws Exception {
        // The dialog left open by newPlan or an earlier add is reused; only when none shows is it
        // opened with +.
        if (!isShowing("AddTestDialog")) {
            pressInPlan("btnAddTest");
        }
        Window add = dialog("AddTestDialog");
        choose(add, kind);
        // fieldValues alternate field name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            Object control = member(add, fieldValues[i]);
            String value = fieldValues[i + 1];
            interact(() -> {
                // Combo boxes take the value as it is; any control that is neither a ComboBox nor
                // a TextField throws ClassCastException here.
                if (control instanceof ComboBox) {
                    ((ComboBox<Object>) control).setValue(value);
                } else {
                    ((TextField) control).setText(value);
                }
            });
        }
        // The add button is also found by its field name in the dialog.
        clickOn((Node) member(add, addButton));
    }

    /** an AC current limit in mA, as the device's dialog asks for it */
    protected String acLimit(String milliAmps) {
        // Returned as given; a subclass whose dialog wants another form overrides this.
        return milliAmps;
    }

    protected void addAC(String name, String volt, String time) throws Exception {
        // The limits of 0.5 to 2 mA hold the currents the comparator compares.
        addTest("AC Test", "btnAddAC", "acName", name, "volt", volt, "currentHigh", acLimit("2"), "currentLow", acLimit("0.5"), "time", time);
    }

    protected void addDC(String name, String volt, String time) throws Exception {
        addTest("DC Test", "btnAddDC", "dcName", name, "volt_dc", volt, "currentHigh_dc", "2", "currentLow_dc", "0.1", "time_dc", time);
    }

    protected List<String> tree() {
        // Only the top level is read: the test names, not their parameter lines.
        TreeView<?> tree = lookup(".tree-view").query();
        return tree.getRoot().getChildren().stream().map(t -> (String) t.getValue()).collect(Collectors.toList());
    }

    protected void select(String test) {
        TreeView<String> tree = lookup(".tree-view").query();
        interact(() -> tree.getSelectionModel().select(tree.getRoot().getChildren().stream()
                .filter(t -> t.getValue().equals(test)).findFirst().orElseThrow()));
    }

    private void selectParameterOf(String test) {
        // Child 1 is a test's second parameter line; removing or editing it acts on the test
        // itself.
        TreeView<String> tree = lookup(".tree-view").query();
        interact(() -> tree.getSelectionModel().select(tree.getRoot().getChildren().stream()
                .filter(t -> t.getValue().equals(test)).findFirst().orElseThrow().getChildren().get(1)));
    }

    protected String state() {
        // The state label is found by its class name; its text is READY, TEST or FAIL in these
        // tests.
        return lookup((Node n) -> n.getClass().getSimpleName().equals("StateLabel")).<Labeled>query().getText();
    }

    protected boolean running() {
        Object plan = plan();
        try {
            // getRun is called reflectively on the plan pane, and reflection failures become
            // IllegalStateException.
            return (Boolean) plan.getClass().getMethod("getRun").invoke(plan);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the results of the display's test table, from its list (the table's items are set anew at each change) */
    protected List<String> results() {
        return column("getResult");
    }

    protected List<String> column(String getter) {
        Object display = field("dsp");
        List<?> values = (List<?>) uncheck(() -> display.getClass().getMethod("getTTValues").invoke(display));
        // The list is copied before streaming, and each entry's getter is called by name, so one
        // helper serves both results and values.
        return new java.util.ArrayList<>(values).stream().map(v -> {
            try {
                return (String) v.getClass().getMethod(getter).invoke(v);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }

    /** a run that a failed test left ends, or its threads would read the next test's replies */
    @AfterEach
    public void endRun() throws Exception {
        // A null center means no device pane was opened, so there is no plan to stop; otherwise
        // setRun(false) ends the run and awaitIdle lets its threads finish.
        if (app.getRoot().getCenter() != null && running()) {
            plan().getClass().getMethod("setRun", boolean.class).invoke(plan(), false);
            awaitIdle(10);
        }
    }

    @Test
    public void aPlanRunsItsTestsOneAfterAnotherAndAComparatorJudgesTwoOfThem() throws Exception {
        open();
        newPlan("Plan1");
        addAC("AC1", "1000", "1");
        addAC("AC2", "1500", "1");
        // CP1 compares AC1 with AC2 and fails when they are more than 10 % apart.
        addTest("Comparator", "btnAddCP", "cpName", "CP1", "test1", "AC1", "test2", "AC2", "delta", "10");
        chooseLanguage(1); // Deutsch: the deviation keeps its decimal point
        clickOn("Start");
        // Devices that show TEST are awaited on the label, the others on getRun.
        await(10, () -> showsTest() ? "TEST".equals(state()) : running());
        assertEquals(showsTest() ? "TEST" : "READY", state());
        await(40, () -> results().size() == 3 && "FAIL".equals(results().get(2)));
        // 1 mA at 1000 V against 1.5 mA at 1500 V: more apart than 10 %
        assertEquals(List.of("PASS", "PASS", "FAIL"), results());
        // (1.5 − 1) / 1 gives 50 %; the value is stripped to digits and points and must be within
        // 0.5 of 50.
        assertEquals(50, Double.parseDouble(column("getValue").get(2).replaceAll("[^0-9.]", "")), 0.5);
        assertEquals("FAIL", state());

        clickOn("Clear");
        assertEquals("READY", state());
        awaitIdle(10); // the run's thread has ended
        select("AC1"); // the comparator's first test leaves the plan: the comparator fails and the run ends
        pressInPlan("btnRemoveTest");
        clickOn("Start");
        // Only AC2 and the comparator remain, and the comparator's FAIL ends the run.
        await(20, () -> results().size() == 2 && "FAIL".equals(results().get(1)) && !running());
        assertEquals(List.of("PASS", "FAIL"), results());
        assertFalse(running());
    }

    @Test
    public void stopEndsARunAndTheNextStartRunsAgain() throws Exception {
        open();
        newPlan("Plan1");
        // A test time of 30 keeps the run going long enough to be stopped in the middle.
        addAC("AC1", "1000", "30");
        clickOn("Start");
        await(10, this::running);
        clickOn("Stop");
        await(5, () -> !running()); // the run ends after its last reading
        assertFalse(running());
        clickOn("Clear");
        assertEquals("READY", state());
        clickOn("Start");
        await(10, this::running);
        assertTrue(running());
    }

    @Test
    public void aPlanIsEditedSavedAndLoadedAgain() throws Exception {
        open();
        newPlan("Plan2");
        addAC("AC1", "1000", "2");
        addDC("DC1", "500", "2");
        if (hasIR()) {
            addTest("IR Test", "btnAddIR", "irName", "IR1", "volt_ir", "500", "resistanceHigh_ir", "1", "resistanceLow_ir", "0.1", "time_ir", "2");
        }
        addDC("AC1", "500", "2"); // a name that exists
        assertTrue(isShowing("TestAlreadyExistsDialog"));
        press(dialog("TestAlreadyExistsDialog"), "OK");
        // CP1 compares AC1 with DC1 and is added after the duplicate was refused.
        addTest("Comparator", "btnAddCP", "cpName", "CP1", "test1", "AC1", "test2", "DC1", "delta", "10");

        // Moving DC1 up gives the order DC1, AC1, IR1, CP1, so CP1 is at index 3, or 2 without IR.
        select("DC1");
        pressInPlan("btnMoveTestUp");
        select("CP1");
        pressInPlan("btnEditTest");
        Window editCP = dialog("AddTestDialog");
        // Edit reopens the Add Test dialog with CP1's values; changing the delta from 10 to 20
        // rewrites its parameter line.
        interact(() -> ((TextField) uncheck(() -> member(editCP, "delta"))).setText("20"));
        clickOn((Node) member(editCP, "btnAddCP"));
        TreeItem<?> cp = ((TreeView<?>) lookup(".tree-view").query()).getRoot().getChildren().get(hasIR() ? 3 : 2);
        assertEquals("CP1", cp.getValue());
        assertTrue(cp.getChildren().stream().anyMatch(p -> "Maximum allowed deviation: 20 %".equals(p.getValue())));
        selectParameterOf("CP1"); // a parameter line stands for its test
        pressInPlan("btnRemoveTest");
        // Removing CP1 through its parameter line leaves the other tests in their moved order.
        assertEquals(hasIR() ? List.of("DC1", "AC1", "IR1") : List.of("DC1", "AC1"), tree());
        // Editing through a parameter line changes AC1's voltage from 1000 to 800 while its place
        // in the tree stays.
        selectParameterOf("AC1");
        pressInPlan("btnEditTest");
        Window edit = dialog("AddTestDialog");
        interact(() -> {
            try {
                ((TextField) member(edit, "volt")).setText("800");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        clickOn((Node) member(edit, "btnAddAC"));
        List<String> edited = tree();
        assertEquals(hasIR() ? List.of("DC1", "AC1", "IR1") : List.of("DC1", "AC1"), edited);

        // saveAs fires the plan's Save button and answers the file dialog with the given name.
        Path file = saveAs(() -> ((Button) uncheck(() -> member(plan(), "btnSavePlan"))).fire(), "Plan2.tst");
        assertTrue(Files.readString(file).contains("Voltage: 800 V"));
        // A new plan opens its Add Test dialog; closing it leaves an empty tree, so a later
        // non-empty tree can only come from the loaded file.
        newPlan("Other");
        interact(() -> dialog("AddTestDialog").hide());
        assertEquals(List.of(), tree());
        // The file dialog is answered with the saved path, and the wait ends once the tree is
        // filled.
        answerFileDialog(() -> ((Button) uncheck(() -> member(plan(), "btnLoadPlan"))).fire(), file.toString(),
                () -> !tree().isEmpty());
        assertEquals(edited, tree());
        TreeView<String> tree = lookup(".tree-view").query();
        // The loaded plan keeps its name at the root and AC1's edited voltage under the second
        // test.
        assertEquals("Plan2", tree.getRoot().getValue());
        assertTrue(tree.getRoot().getChildren().get(1).getChildren().stream().map(TreeItem::getValue)
                .anyMatch("Voltage: 800 V"::equals));
    }

    @Test
    public void theProtocolWithItsHeaderImageAndTheResultsAreExported() throws Exception {
        open();
        // With the auto dialog on, the protocol dialog opens by itself when a run ends; the
        // setting is stored as "1".
        interact(() -> app.exportSettingsMenu.fire());
        Window settings = dialog("ExportSettings");
        interact(() -> ((javafx.scene.control.CheckBox) uncheck(() -> member(settings, "chbAutoDialog"))).setSelected(true));
        clickOn((Node) member(settings, "btnSave"));
        assertEquals("config/header.jpg", config("exportPath")); // the shipped header
        assertEquals("1", config("autoDialog"));

        newPlan("Plan3");
        addAC("AC1", "1000", "1");
        // A protocol can be saved before any value exists, and afterwards the tree must hold no
        // "Value:" lines.
        interact(() -> app.saveP.fire()); // before the run: the protocol of a test with no value yet
        Window before = dialog("ProtocolDialog");
        assertTrue(Files.size(saveAs(() -> ((Button) uncheck(() -> member(before, "btnSave"))).fire(), "Plan3-new.pdf")) > 0);
        assertTrue(((TreeView<?>) lookup(".tree-view").query()).getRoot().getChildren().get(0).getChildren().stream()
                .noneMatch(p -> ((String) p.getValue()).startsWith("Value:"))); // the rows the protocol adds are gone
        clickOn("Start");
        await(20, () -> isShowing("ProtocolDialog")); // the auto dialog at the run's end
        Window protocol = dialog("ProtocolDialog");
        interact(() -> ((TextField) uncheck(() -> member(protocol, "txtSN"))).setText("SN42"));
        Path pdf = saveAs(() -> ((Button) uncheck(() -> member(protocol, "btnSave"))).fire(), "Plan3.pdf");
        // Waits one second before the saved PDF is opened.
        sleep(1000);
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("SN42"), text);
            assertTrue(text.contains("AC1"), text);
            assertTrue(text.contains("PASS"), text);
            // The export header must appear as an image on the first page.
            assertFalse(((PDPage) doc.getDocumentCatalog().getAllPages().get(0)).getResources().getImages().isEmpty());
        }

        List<String> csv = Files.readAllLines(exportCsv("results.csv"));
        // Each result row starts with number, name and type and ends with the result.
        assertEquals("Nr,Name,Type,Value,Result", csv.get(0));
        assertTrue(csv.get(1).startsWith("1,AC1,AC,") && csv.get(1).endsWith(",PASS"), csv.get(1));

        // A 580 by 100 all-black JPEG is written under images/ to be chosen as the new header.
        Path header = Paths.get("images/header.jpg").toAbsolutePath(); // Export Settings chooses another header
        Files.createDirectories(header.getParent());
        ImageIO.write(new BufferedImage(580, 100, BufferedImage.TYPE_INT_RGB), "jpg", header.toFile());
        interact(() -> app.exportSettingsMenu.fire());
        Window other = dialog("ExportSettings");
        // The wait ends once the dialog's path label shows the chosen file.
        answerFileDialog(() -> ((Button) uncheck(() -> member(other, "btnChoose"))).fire(), header.toString(),
                () -> header.toString().equals(((Labeled) uncheck(() -> member(other, "lblPath"))).getText()));
        clickOn((Node) member(other, "btnSave"));
        assertEquals(header.toString(), config("exportPath"));
        assertFalse(isShowing("ExportSettings"));

        // Choosing a different plan device checks that the export settings menu still opens for
        // the pane chosen last.
        chooseDevice("ST9320".equals(device()) ? "BELRATOR" : "ST9320"); // the menu acts on the pane chosen last
        interact(() -> app.exportSettingsMenu.fire());
        assertTrue(isShowing("ExportSettings"));
    }

    /**
     * Lets reflective lambdas throw ReflectiveOperationException, which uncheck turns into
     * IllegalStateException so they fit where checked exceptions are not allowed.
     */
    protected interface Getter {
        Object get() throws ReflectiveOperationException;
    }

    /**
     * Used inside interact and saveAs lambdas, whose functional types take no checked exceptions.
     */
    protected static Object uncheck(Getter getter) {
        try {
            return getter.get();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
