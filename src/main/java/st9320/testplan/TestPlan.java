/*
 * Holds a test plan as three lists kept parallel by index: the test objects in testList, their
 * nodes under rootNode in the tree, and the measured values in ttVal. Add, remove and move
 * operations change them together. updateTree only creates nodes for tests that do not have one
 * yet. Plans are saved as .tst text built from the tree lines and are loaded by parsing that text
 * back into test objects. Start hands the list to a TestProcedure when the serial port is open.
 * setTestTableValues and setDSP must have been called before any control that uses ttVal or dsp.
 */
package st9320.testplan;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Alert;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import st9320.TableValues;
import st9320.display.Display;
import st9320.display.testList.TestTableValue;
import st9320.display.testList.TestTableValues;
import st9320.testplan.test.ACTest;
import st9320.testplan.test.Comparator;
import st9320.testplan.test.DCTest;
import st9320.testplan.test.IRTest;
import st9320.testplan.test.ITest;

import selrodor.SelroDor;
import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;
import selrodor.error.noTestValues.NoTestValues;

/**
 * A container for a testplan and a shortcut to each function.
 *
 */
public class TestPlan extends TitledPane {

   /**
    * Self reference passed to the dialogs and to TestProcedure as the owning plan.
    */
   private final TestPlan tstP;
   private final VBox content = new VBox();
   private final VBox treeBox = new VBox();

   private final HBox treeControls = new HBox();
   private final HBox controls = new HBox();
   private final HBox testCtl = new HBox();
   private final TreeView<String> tree = new TreeView<>();

   private final Image addIcon = new Image(getClass().getResourceAsStream("/selrodor/images/add.png"));
   private final ImageView addIconIV = new ImageView(addIcon);
   private final Button btnAddTest = new Button("", addIconIV);

   private final Image editIcon = new Image(getClass().getResourceAsStream("/selrodor/images/edit.png"));
   private final ImageView editIconIV = new ImageView(editIcon);
   private final Button btnEditTest = new Button("", editIconIV);

   private final Image removeIcon = new Image(getClass().getResourceAsStream("/selrodor/images/trash.png"));
   private final ImageView removeIconIV = new ImageView(removeIcon);
   private final Button btnRemoveTest = new Button("", removeIconIV);

   private final Button btnMoveTestUp = new Button("\u2191");
   private final Button btnMoveTestDown = new Button("\u2193");

   private final Button btnNewPlan = new Button("New");
   private final Button btnLoadPlan = new Button("Load");
   private final Button btnSavePlan = new Button("Save");

   /**
    * Order here is the order of the tree and of the value rows; clearPlan replaces the list
    * instead of clearing it, so anyone still holding the old list keeps the old tests.
    */
   private List<ITest> testList = new ArrayList<>();

   private final Image acIcon = new Image(getClass().getResourceAsStream("/selrodor/images/acTest.png"));
   private final Image dcIcon = new Image(getClass().getResourceAsStream("/selrodor/images/dcTest.png"));
   private final Image irIcon = new Image(getClass().getResourceAsStream("/selrodor/images/irTest.png"));
   private final Image cpIcon = new Image(getClass().getResourceAsStream("/selrodor/images/cpTest.png"));

   /**
    * Its value is the plan name, which stays null until a name is set; clearPlan replaces the
    * node, so updateTree has to reattach it to the tree.
    */
   TreeItem<String> rootNode = new TreeItem<>();
   final SerialPortHandler spHandler;

   TestTableValues ttVal;
   Display dsp;
   /**
    * True while a procedure runs; it blocks a second Start, and Stop only sets it back to false.
    */
   boolean run = false;
   SelroDor stm;

   /**
    * Creates a testplan.
    * 
    * @param spHandler the SerialPortHandler to send commands to the SelroDor.
    * @param stm the class for UI components.
    */
   public TestPlan(SerialPortHandler spHandler, SelroDor stm) {

           this.stm = stm;
       
           rootNode.setExpanded(true);
           tstP = this;
           this.spHandler = spHandler;
           setCollapsible(false);
           this.setText("Test Plan");
           setContent(content);
           content.setAlignment(Pos.CENTER);
           content.setSpacing(10);
           content.getChildren().add(controls);
           content.getChildren().add(treeBox);
           VBox.setVgrow(tree, Priority.ALWAYS);
           VBox.setVgrow(treeBox, Priority.ALWAYS);
           treeBox.getChildren().addAll(tree, treeControls);

           content.getChildren().add(testCtl);

           //TEST selection buttons
           testCtl.setAlignment(Pos.CENTER);
           testCtl.setSpacing(1);
           Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
           ImageView start_imageView = new ImageView();
           start_imageView.setImage(start_image);
           Button btnStart = new Button("Start", start_imageView);
           btnStart.setId("CtlButton");
           btnStart.setOnAction((event) -> {
               // getNbrOfTests is one more than the test count, so > 1 means at least one test;
               // with no tests it returns 1 and the NoTestValues branch below shows.
               if (spHandler.serialPortOpen && this.getNbrOfTests() > 1 && !run) {
                   ttVal.resetResults();
                   dsp.ready();
                   run = true;
                   TestProcedure tstPr = new TestProcedure(spHandler, dsp, testList, tstP, stm);
                   tstPr.start();
               } else {
                   // When the port is open and tests exist but run is true, the press does
                   // nothing.
                   if (!spHandler.serialPortOpen) {
                       new NoConnection();
                   } else if (this.getNbrOfTests() == 1) {
                       new NoTestValues();
                   }
               }
           });
           Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
           ImageView stop_imageView = new ImageView();
           stop_imageView.setImage(stop_image);
           Button btnStop = new Button("Stop", stop_imageView);
           btnStop.setId("CtlButton");

           btnStop.setOnAction((event) -> {
               run = false;
           });
           Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
           ImageView clear_imageView = new ImageView();
           clear_imageView.setImage(clear_image);
           Button btnClear = new Button("Clear", clear_imageView);
           btnClear.setId("CtlButton");

           // Resets the display and the results but leaves the plan unchanged.
           btnClear.setOnAction((event) -> {
            dsp.ready();
            ttVal.resetResults();                     
           });

           testCtl.getChildren().add(btnStart);
           testCtl.getChildren().add(btnStop);
           testCtl.getChildren().add(btnClear);

           controls.setSpacing(6);
           controls.getChildren().add(btnNewPlan);
           btnNewPlan.setOnAction((event) -> {
               newTestPlan();
           });
           controls.getChildren().add(btnSavePlan);
           btnSavePlan.setOnAction((event) -> {
               saveTestPlan();
           });
           controls.getChildren().add(btnLoadPlan);
           btnLoadPlan.setOnAction((event) -> {
               openTestPlan();
           });

           treeControls.getChildren().addAll(btnAddTest, btnEditTest, btnRemoveTest, btnMoveTestUp, btnMoveTestDown);

           btnAddTest.setOnAction((event) -> {
                // A plan without a name first asks for one instead of opening the add dialog.
                if (rootNode.getValue() == null) {
                   newTestPlan();
               } else {
                   AddTestDialog dialog;
                   // null and -1 ask the dialog for a new test, while edit passes the existing
                   // test and its index.
                   dialog = new AddTestDialog(tstP, null, -1);
               }
           });
           btnAddTest.setMinSize(16, 25);
           btnAddTest.setMaxWidth(25);

           btnEditTest.setOnAction((event)
                   -> {
               if (tree.getSelectionModel().getSelectedItem() != null) {
                   // selectedTest maps a selected parameter line to its test node, so the index
                   // also fits testList.
                   int i = rootNode.getChildren().indexOf(selectedTest());
                   AddTestDialog dialog = new AddTestDialog(tstP, testList.get(i), i);
               }
           });
           btnEditTest.setMinSize(16, 25);
           btnEditTest.setMaxWidth(25);

           btnRemoveTest.setOnAction((event)
                   -> {
               if (tree.getSelectionModel().getSelectedItem() != null) {
                   removeTest();
               }
           });
           btnRemoveTest.setMinSize(16, 25);
           btnRemoveTest.setMaxWidth(25);

           btnMoveTestUp.setOnAction((event)
                   -> {
               if (tree.getSelectionModel().getSelectedItem() != null) {
                   moveTestUp();
               }
           });

           btnMoveTestDown.setOnAction((event)
                   -> {
               // There is no selection check here; moveTestDown itself skips the -1 index.
               moveTestDown();
           });

    }

    /**
     * Starts a new testplan.
     *
     */
    public void newTestPlan() {

        // The dialog receives this plan to act on.
        TestPlanNameDialog tpnd = new TestPlanNameDialog(tstP);

    }

    /**
     * Updates the graphical tree of the testplan.
     *
     */
    public void updateTree() {

        // Matches tests to nodes by name, which addTest keeps unique, and adds nodes only for
        // unmatched tests; it never removes or reorders nodes, which is why removeTest and the
        // move methods edit rootNode directly.
        for (ITest test : testList) {
            boolean found = false;
            for (TreeItem<String> testNode : rootNode.getChildren()) {
                if (testNode.getValue().contentEquals(test.getName())) {
                    found = true;
                }
                if (found) {
                    break;
                }
            }
            if (!found) {
                if (test instanceof ACTest) {

                    TreeItem<String> testNode = new TreeItem<>(test.getName(),
                            new ImageView(acIcon));
                    rootNode.getChildren().add(testNode);
                    ACTest temp_test = ((ACTest) test);

                    // The Type line has to stay the first child, because both toTSTFile methods
                    // read the type from child 0.
                    testNode.getChildren().add(new TreeItem<>("Type: AC"));

                    testNode.getChildren().add(new TreeItem<>("Voltage: " + temp_test.getVoltage() + " V"));
                    testNode.getChildren().add(new TreeItem<>("Current High Limit: " + temp_test.getCurHiLim() + " \u00b5A"));
                    testNode.getChildren().add(new TreeItem<>("Current Low Limit: " + temp_test.getCurLoLim() + " \u00b5A"));

                    // Rise and Fall lines appear only for a ramped test, so the number of
                    // children, and with it the PDF table height, changes with the ramp setting.
                    if (temp_test.isRamp()) {
                        testNode.getChildren().add(new TreeItem<>("Ramp: yes"));
                    } else {
                        testNode.getChildren().add(new TreeItem<>("Ramp: no"));
                    }

                    if (temp_test.isRamp()) {
                        testNode.getChildren().add(new TreeItem<>("Rise: " + temp_test.getRise() + " s"));
                    }

                    testNode.getChildren().add(new TreeItem<>("Time: " + temp_test.getTime() + " s"));

                    if (temp_test.isRamp()) {
                        testNode.getChildren().add(new TreeItem<>("Fall: " + temp_test.getFall() + " s"));
                    }

                    // isFrq true shows 50 Hz and false shows 60 Hz; the loader reads back only the
                    // number before the space.
                    if (temp_test.isFrq()) {
                        testNode.getChildren().add(new TreeItem<>("Frequency: 50 Hz"));
                    } else {
                        testNode.getChildren().add(new TreeItem<>("Frequency: 60 Hz"));
                    }
                } else if (test instanceof DCTest) {

                    TreeItem<String> testNode = new TreeItem<>(test.getName(),
                            new ImageView(dcIcon));

                    rootNode.getChildren().add(testNode);
                    DCTest temp_test = ((DCTest) test);

                    testNode.getChildren().add(new TreeItem<>("Type: DC"));

                    testNode.getChildren().add(new TreeItem<>("Voltage: " + temp_test.getVoltage() + " V"));
                    testNode.getChildren().add(new TreeItem<>("Current High Limit: " + temp_test.getCurHiLim() + " mA"));
                    testNode.getChildren().add(new TreeItem<>("Current Low Limit: " + temp_test.getCurLoLim() + " mA"));

                    if (temp_test.isRamp()) {
                        testNode.getChildren().add(new TreeItem<>("Ramp: yes"));
                    } else {
                        testNode.getChildren().add(new TreeItem<>("Ramp: no"));
                    }

                    if (temp_test.isRamp()) {
                        testNode.getChildren().add(new TreeItem<>("Rise: " + temp_test.getRise() + " s"));
                    }

                    testNode.getChildren().add(new TreeItem<>("Time: " + temp_test.getTime() + " s"));

                    if (temp_test.isRamp()) {
                        testNode.getChildren().add(new TreeItem<>("Fall: " + temp_test.getFall() + " s"));
                    }
                } else if (test instanceof IRTest) {

                    TreeItem<String> testNode = new TreeItem<>(test.getName(),
                            new ImageView(irIcon));
                    rootNode.getChildren().add(testNode);
                    IRTest temp_test = ((IRTest) test);

                    testNode.getChildren().add(new TreeItem<>("Type: IR"));

                    testNode.getChildren().add(new TreeItem<>("Voltage: " + temp_test.getVoltage() + " V"));
                    testNode.getChildren().add(new TreeItem<>("Resistance High Limit: " + temp_test.getrHiLim() + " G\u2126"));

                    testNode.getChildren().add(new TreeItem<>("Resistance Low Limit: " + temp_test.getrLoLim() + " G\u2126"));

                    if (temp_test.isRamp()) {
                        testNode.getChildren().add(new TreeItem<>("Ramp: yes"));
                    } else {
                        testNode.getChildren().add(new TreeItem<>("Ramp: no"));
                    }

                    if (temp_test.isRamp()) {
                        testNode.getChildren().add(new TreeItem<>("Rise: " + temp_test.getRise() + " s"));
                    }

                    testNode.getChildren().add(new TreeItem<>("Time: " + temp_test.getTime() + " s"));

                    if (temp_test.isRamp()) {
                        testNode.getChildren().add(new TreeItem<>("Fall: " + temp_test.getFall() + " s"));
                    }
                } else {

                    // Any test that is not AC, DC or IR is cast to Comparator.
                    TreeItem<String> testNode = new TreeItem<>(test.getName(),
                            new ImageView(cpIcon));

                    rootNode.getChildren().add(testNode);
                    Comparator temp_test = ((Comparator) test);

                    testNode.getChildren().add(new TreeItem<>("Type: Comparator"));

                    testNode.getChildren().add(new TreeItem<>("First Test: " + temp_test.getTest1()));
                    testNode.getChildren().add(new TreeItem<>("Second Test: " + temp_test.getTest2()));
                    testNode.getChildren().add(new TreeItem<>("Maximum allowed deviation: " + temp_test.getDelta() + " %"));
                }

            }

        }
        // Needed each time, because clearPlan installs a new root node object.
        tree.setRoot(rootNode);
    }

    /**
     * Adds a test to the testplan.
     *
     * @param test the test to add.
     */
    public void addTest(ITest test) {
        // A test whose name already exists is rejected with a dialog; otherwise its value row gets
        // index getNbrOfTests() - 1, the new list size, so the third test added gets 3.
        boolean isIn = false;
        for (final ITest t : testList) {
            if (t.getName().equals(test.getName())) {
                isIn = true;
            }
        }
        if (!isIn) {
            testList.add(test);
            ttVal.addTTValue(test, getNbrOfTests() - 1);
            updateTree();
        } else {
            TestAlreadyExistsDialog tde = new TestAlreadyExistsDialog();
        }
    }

    /**
     * The test whose line, or one of whose parameter lines, is selected.
     */
    private TreeItem<String> selectedTest() {
        TreeItem<String> item = tree.getSelectionModel().getSelectedItem();
        // A parameter line resolves to its parent test, a test line (whose parent is rootNode) to
        // itself, and no selection stays null.
        return item != null && item.getParent() != rootNode ? item.getParent() : item;
    }

    /**
     * Removes a test from the testplan.
     *
     */
    public void removeTest() {
        // Removes the same index from all three lists; the button checks for a selection first,
        // because an index of -1 would throw.
        int i = rootNode.getChildren().indexOf(selectedTest());
        testList.remove(i);
        rootNode.getChildren().remove(i);
        ttVal.getTTValues().remove(i);
        ttVal.update();
        updateTree();
    }

    /**
     * Moves a test up one spot in the testplan.
     *
     */
    public void moveTestUp() {

        @SuppressWarnings("unchecked")
        TreeItem<String> item = (TreeItem<String>) tree.getSelectionModel().getSelectedItem();
        // Uses the raw selection, so a selected parameter line gives -1 and nothing moves; index 0
        // also stays put.
        int i = rootNode.getChildren().indexOf(tree.getSelectionModel().getSelectedItem());
        if (i > 0) {
            Collections.swap(rootNode.getChildren(), i, i - 1);
            Collections.swap(testList, i, i - 1);
            Collections.swap(ttVal.getTTValues(), i, i - 1);
        }
        // Runs even when nothing was swapped; the selection is set again because swapping the
        // children can drop the selected item.
        ttVal.update();
        tree.getSelectionModel().select(item);
    }

    /**
     * Moves a test down one spot in the testplan.
     *
     */
    public void moveTestDown() {

        @SuppressWarnings("unchecked")
        TreeItem<String> item = (TreeItem<String>) tree.getSelectionModel().getSelectedItem();
        int i = rootNode.getChildren().indexOf(tree.getSelectionModel().getSelectedItem());
        // i is -1 when nothing or a parameter node is selected
        if (i >= 0 && i < rootNode.getChildren().size() - 1) {
            Collections.swap(rootNode.getChildren(), i, i + 1);
            Collections.swap(testList, i, i + 1);
            Collections.swap(ttVal.getTTValues(), i, i + 1);
        }
        ttVal.update();
        tree.getSelectionModel().select(item);
    }

    /**
     * Sets the testtableValues.
     *
     * @param ttVal the TestTableValues.
     */
    public void setTestTableValues(TestTableValues ttVal) {
        this.ttVal = ttVal;
    }

    /**
     * Returns the number of tests in the testplan
     *
     * @return the number of tests in the testplan
     */
    public int getNbrOfTests() {
        // Returns one more than the test count; callers compare against 1 or subtract 1 to get the
        // test count.
        return testList.size() + 1;
    }

    /**
     * Saves the testplan.
     *
     */
    public void saveTestPlan() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter
                = new FileChooser.ExtensionFilter("STM Test Files (*.tst)", "*.tst");
        fileChooser.getExtensionFilters().add(extFilter);

        // The default file name comes from the plan name, for example "Motor.tst".
        fileChooser.setInitialFileName(rootNode.getValue() + ".tst");

        File file = fileChooser.showSaveDialog(this.getScene().getWindow());
        if (file != null) {
            saveFile(toTSTFile(), file);
        }
    }

    /**
     * Writes the testplan to a file.
     *
     * @param content the textcontent of the file
     * @param file the file to write to
     */
    private void saveFile(String content, File file) {
        // Writes the whole text in one call; on failure an error alert is shown.
        try {
            FileWriter fileWriter;
            fileWriter = new FileWriter(file);
            fileWriter.write(content);
            fileWriter.close();
        } catch (IOException ex) {
            new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait(); // the plan is not saved
        }
    }

    /**
     * Adapts the testplan to the .tst format
     *
     * @return The formated text content.
     */
    private String toTSTFile() {
        // Produces, for each test, lines like "AC: Insulation{", " Type: AC", " Voltage: 1000 V",
        // ..., "}". The Type line is repeated inside the braces, and the loader ignores it because
        // no case matches " Type".
        final StringBuilder tst = new StringBuilder();

        rootNode.getChildren().stream().map((test) -> {
            String[] temp = test.getChildren().get(0).getValue().split(": ");
            String type = temp[1];
            tst.append(type).append(": ").append(test.getValue()).append("{").append("\n");
            return test;
        }).map((test) -> {
            test.getChildren().stream().forEach((paramater) -> {
                tst.append(" ").append(paramater.getValue()).append("\n");
            });
            return test;
        }).forEach((item) -> {
            tst.append("}").append("\n");
        });

        return tst.toString();
    }

    /**
     * Opens a testplan from file.
     *
     */
    public void openTestPlan() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter
                = new FileChooser.ExtensionFilter("STM Test Files (*.tst)", "*.tst");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName("*.tst");
        File file = fileChooser.showOpenDialog(this.getScene().getWindow());
        if (file != null) {
            // Drops the last four characters, the ".tst" extension, so "Motor.tst" names the plan
            // "Motor".
            tstToTestPlan(openFile(file), file.getName().substring(0, file.getName().length() - 4));
        }
    }

    /**
     * Returns the content of a file as a string.
     *
     * @param file the file to read from
     * @return the string content of the file
     */
    private String openFile(File file) {
        // Reads the whole file as UTF-8; on an IOException it returns "", which the parser treats
        // as a plan with no tests.
        try {
            System.out.println();
            FileReader fileReader;
            fileReader = new FileReader(file);
            byte[] encoded = Files.readAllBytes(Paths.get(file.toPath().toString()));
            fileReader.close();
            return new String(encoded, StandardCharsets.UTF_8);
        } catch (IOException ex) {
        }
        return "";
    }

    /**
     * Interprets a tst.file and creates a testplan from it and adds it to the
     * testplanDisplay.
     *
     * @param fileContent the content of the file
     * @param tstPName the name of the testplan
     */
    private void tstToTestPlan(String fileContent, String tstPName) {

        //Clear test plan
        clearPlan();

        // setTstPName clears the plan once more and then sets the name on the fresh root node.
        setTstPName(tstPName);

        // Each chunk holds one test without its closing brace, and String.split drops the empty
        // text after the final "}\n".
        List<String> tests = Arrays.asList(fileContent.split("\\}\n"));
        for (String test : tests) {
            if (test.isBlank()) {
                continue; // a plan with no tests
            }
            // testTemp[0] is "AC: Insulation" and testTemp[1] the parameter block; a test name
            // must not contain "{" or ": ", or the split picks wrong parts.
            String[] testTemp = test.split("\\{");
            String[] testTypeName = testTemp[0].split(": ");
            String testType = testTypeName[0];
            String testName = testTypeName[1];

            // A type that matches no case is skipped without a message.
            switch (testType) {
                case "AC":
                    // The block starts with a newline, so the first element is empty and matches
                    // no parameter case.
                    String[] acParamters = testTemp[1].split("\n");

                    String acName = testName;
                    // These defaults stand in for any parameter line the file lacks.
                    String acVoltage = "0";
                    String acCurHiLim = "0";
                    String acCurLoLim = "0";
                    boolean acRamp = false;
                    String acRise = "0";
                    String acTime = "0";
                    String acFall = "0";
                    String frq = "50Hz";

                    for (String parameter : acParamters) {
                        String[] parVal = parameter.split(": ");
                        switch (parVal[0]) {
                            // Keys carry a leading space because every parameter line was written
                            // with one.
                            case " Voltage":
                                // Keeps only the number before the unit, so "1000 V" gives "1000".
                                String[] tempV = parVal[1].split(" ");
                                acVoltage = tempV[0];
                                break;
                            case " Current High Limit":
                                String[] tempCHL = parVal[1].split(" ");
                                acCurHiLim = tempCHL[0];
                                break;
                            case " Current Low Limit":
                                String[] tempCLL = parVal[1].split(" ");
                                acCurLoLim = tempCLL[0];
                                break;
                            case " Ramp":
                                // Any value other than "no" turns the ramp on.
                                if (parVal[1].equals("no")) {
                                    acRamp = false;
                                } else {
                                    acRamp = true;
                                }
                                break;
                            case " Rise":
                                String[] tempR = parVal[1].split(" ");
                                acRise = tempR[0];
                                break;
                            case " Time":
                                String[] tempT = parVal[1].split(" ");
                                acTime = tempT[0];
                                break;
                            case " Fall":
                                String[] tempF = parVal[1].split(" ");
                                acFall = tempF[0];
                                break;
                            case " Frequency":
                                String[] tempFrq = parVal[1].split(" ");
                                // "50 Hz" gives "50", which the constructor call below turns into
                                // "50Hz".
                                frq = tempFrq[0];
                                break;

                        }
                    }

                    ACTest acTest = new ACTest(acName, acVoltage, acCurHiLim, acCurLoLim, acRamp, acRise, acTime, acFall, frq + "Hz");
                    testList.add(acTest);
                    // Uses the same row index rule as addTest, one higher for each test loaded.
                    ttVal.addTTValue(acTest, getNbrOfTests() - 1);

                    break;
                case "DC":
                    String[] dcParamters = testTemp[1].split("\n");

                    String dcName = testName;
                    String dcVoltage = "0";
                    String dcCurHiLim = "0";
                    String dcCurLoLim = "0";
                    boolean dcRamp = false;
                    String dcRise = "0";
                    String dcTime = "0";
                    String dcFall = "0";

                    for (String parameter : dcParamters) {
                        String[] parVal = parameter.split(": ");
                        switch (parVal[0]) {
                            case " Voltage":
                                String[] tempV = parVal[1].split(" ");
                                dcVoltage = tempV[0];
                                break;
                            case " Current High Limit":
                                String[] tempCHL = parVal[1].split(" ");
                                dcCurHiLim = tempCHL[0];
                                break;
                            case " Current Low Limit":
                                String[] tempCLL = parVal[1].split(" ");
                                dcCurLoLim = tempCLL[0];
                                break;
                            case " Ramp":
                                if (parVal[1].equals("no")) {
                                    dcRamp = false;
                                } else {
                                    dcRamp = true;
                                }
                                break;
                            case " Rise":
                                String[] tempR = parVal[1].split(" ");
                                dcRise = tempR[0];
                                break;
                            case " Time":
                                String[] tempT = parVal[1].split(" ");
                                dcTime = tempT[0];
                                break;
                            case " Fall":
                                String[] tempF = parVal[1].split(" ");
                                dcFall = tempF[0];
                                break;

                        }
                    }

                    DCTest dcTest = new DCTest(dcName, dcVoltage, dcCurHiLim, dcCurLoLim, dcRamp, dcRise, dcTime, dcFall);
                    testList.add(dcTest);
                    ttVal.addTTValue(dcTest, getNbrOfTests() - 1);

                    break;
                case "IR":
                    String[] irParamters = testTemp[1].split("\n");

                    String irName = testName;
                    String irVoltage = "0";
                    String irRHiLim = "0";
                    String irRLoLim = "0";
                    boolean irRamp = false;
                    String irRise = "0";
                    String irTime = "0";
                    String irFall = "0";

                    for (String parameter : irParamters) {
                        String[] parVal = parameter.split(": ");
                        switch (parVal[0]) {
                            case " Voltage":
                                String[] tempV = parVal[1].split(" ");
                                irVoltage = tempV[0];
                                break;
                            case " Resistance High Limit":
                                String[] tempRHL = parVal[1].split(" ");
                                irRHiLim = tempRHL[0];
                                break;
                            case " Resistance Low Limit":
                                String[] tempRLL = parVal[1].split(" ");
                                irRLoLim = tempRLL[0];
                                break;
                            case " Ramp":
                                if (parVal[1].equals("no")) {
                                    irRamp = false;
                                } else {
                                    irRamp = true;
                                }
                                break;
                            case " Rise":
                                String[] tempR = parVal[1].split(" ");
                                irRise = tempR[0];
                                break;
                            case " Time":
                                String[] tempT = parVal[1].split(" ");
                                irTime = tempT[0];
                                break;
                            case " Fall":
                                String[] tempF = parVal[1].split(" ");
                                irFall = tempF[0];
                                break;

                        }
                    }

                    IRTest irTest = new IRTest(irName, irVoltage, irRHiLim, irRLoLim, irRamp, irRise, irTime, irFall);
                    testList.add(irTest);
                    ttVal.addTTValue(irTest, getNbrOfTests() - 1);

                    break;
                case "Comparator":
                    String[] cpParamters = testTemp[1].split("\n");

                    String cpName = testName;
                    String cpTest1 = "";
                    String cpTest2 = "";
                    String delta = "";
                    for (String parameter : cpParamters) {
                        String[] parVal = parameter.split(": ");
                        switch (parVal[0]) {
                            case " First Test":
                                // Referenced test names are kept whole, spaces included, since
                                // they follow the only ": " split.
                                cpTest1 = parVal[1];
                                break;
                            case " Second Test":
                                cpTest2 = parVal[1];
                                break;
                            case " Maximum allowed deviation":
                                String[] tempDelta = parVal[1].split(" ");
                                delta = tempDelta[0];
                                break;

                        }
                    }
                    Comparator cpTest = new Comparator(cpName, cpTest1, cpTest2, delta);
                    testList.add(cpTest);
                    ttVal.addTTValue(cpTest, getNbrOfTests() - 1);
                    break;
            }
        }
        // The root is empty after clearPlan, so this builds a node for every loaded test.
        updateTree();
    }

    /**
     * Clears the testplan.
     *
     */
    private void clearPlan() {
        //Clear oldtestplan
        testList = new ArrayList<>();
        // The name "Test Plan" is a placeholder that setTstPName overwrites.
        rootNode = new TreeItem<>("Test Plan");
        rootNode.setExpanded(true);
        ttVal.resetTTValues();
        // Builds fresh table values on a new procedure that is bound to the new, empty testList,
        // and so needs dsp and spHandler to be set.
        dsp.setTableValues(new TableValues(spHandler, dsp, new TestProcedure(spHandler, dsp, testList, tstP, stm)));
        dsp.ready();
        updateTree();
    }

    /**
     * Sets the update Display.
     *
     * @param dsp
     */
    public void setDSP(Display dsp) {
        this.dsp = dsp;
    }

    /**
     * Returns the state of the program.
     *
     * @return true if active.
     */
    public boolean getRun() {
        return run;
    }

    /**
     * Sets the state of the program.
     *
     * @param run
     */
    public void setRun(boolean run) {
        this.run = run;
    }

    /**
     * Returns the list of the tests in the Testplan.
     *
     * @return List of tests.
     */
    public List<ITest> getTests() {
        return testList;
    }

    /**
     * Changes the language to the given locale.
     *
     * @param locale El.: Locale.ENGLISH
     */
    public void changeLang(Locale locale) {
        // Changes the JVM-wide default locale, which also affects later formatting elsewhere, such
        // as the AM/PM marker in the PDF time; a missing key throws MissingResourceException.
        Locale.setDefault(locale);
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        this.setText(bundle.getString("testPlan"));
        btnSavePlan.setText(bundle.getString("saveTstPlan"));
        btnLoadPlan.setText(bundle.getString("loadTstPlan"));
        btnNewPlan.setText(bundle.getString("newTstPlan"));
    }

    /**
     * Naming a plan discards all its current tests first, because clearPlan runs before the name
     * is set.
     */
    public void setTstPName(String name) {
        clearPlan();
        this.rootNode.setValue(name);
    }

    /**
     * Returns the rootNode of the tree.
     *
     * @return rootNode.
     */
    public TreeItem<String> getRootNode() {
        return rootNode;
    }

    /**
     * Returns the TestTableValues.
     *
     * @return List of TestTableValues.
     */
    public List<TestTableValue> getTTValues() {
        // Returns ttVal's own list, which the move and remove methods edit and ProtocolDialog
        // indexes in step with the tree.
        return ttVal.getTTValues();
    }

    /**
     * Returns the Tree.
     *
     * @return Tree.
     */
    public TreeView getTree() {
        return tree;
    }

}
