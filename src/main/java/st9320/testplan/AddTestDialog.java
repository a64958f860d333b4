/*
 * Builds and shows a window for creating or editing one test step of a TestPlan. The window holds
 * an accordion with AC, DC and comparator panes. Each pane's button checks its required fields,
 * turns decimal commas into dots, builds an ACTest, DCTest or Comparator, passes it to
 * tstPlan.addTest and closes the window. The constructor lays out all three panes and applies
 * localized texts through changeLang. It then either hands a given test to editTest, which keeps
 * only the matching pane and rebinds its button to replace the test at position nr, or blurs and
 * disables the accordion beneath a three-button chooser.
 */
package st9320.testplan;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import st9320.testplan.test.ACTest;
import st9320.testplan.test.Comparator;
import st9320.testplan.test.DCTest;
import st9320.testplan.test.ITest;

import selrodor.error.noTestValues.NoTestValues;

/**
 * Extends Stage, so each dialog is its own window; the constructor both builds and shows it, so
 * creating the object is all a caller does.
 */
public class AddTestDialog extends Stage {
    
    Accordion root;
    TitledPane AC;
    VBox controlAC;
    TitledPane DC;
    VBox controlDC;
    TitledPane CP;
    VBox controlCP;
    GridPane acGrid, dcGrid, cpGrid;
    Label lblAcName;
    TextField acName;
    Label lblDcName;
    TextField dcName;
    Label lblCpName;
    TextField cpName;
    Label lblVolt;
    TextField volt;
    Label lblVolt_dc;
    TextField volt_dc;
    Label lblCurrentHigh;
    TextField currentHigh;
    Label lblCurrentHigh_dc;
    TextField currentHigh_dc;
    Label lblCurrentLow;
    TextField currentLow;
    Label lblCurrentLow_dc;
    TextField currentLow_dc;
    Label lblRise;
    TextField rise;
    Label lblTime;
    TextField time;
    Label lblFall;
    TextField fall;
    Label lblRise_dc;
    TextField rise_dc;
    Label lblTime_dc;
    TextField time_dc;
    Label lblFall_dc;
    TextField fall_dc;
    Label lblFrequ;
    ComboBox frequ;
    Label lblRamp;
    CheckBox ramp;
    Label lblRamp_dc;
    CheckBox ramp_dc;
    /**
     * Alias of this that the event lambdas use to close or retitle the window.
     */
    Stage stage = this;
    
    /**
     * These final fields are assigned once in the constructor and later read by the button
     * handlers and by changeLang.
     */
    private final Label lblCompare;
    private final Label lblWith;
    private final ComboBox test1;
    private final ComboBox test2;
    private final Label lblMaxDev;
    private final Label lblPercent;
    
    private final TextField delta;
    
    private final Button btnAddAC;
    private final Button btnAddDC;
    private final Button btnAddCP;
    
    /**
     * Plan that receives the built tests; its test count and test names also seed the default step
     * names and the comparator choices.
     */
    TestPlan tstPlan;
    
    
    /**
     * Position of the test being edited; only the save handlers installed by editTest read it, to
     * move the rebuilt test back to that place.
     */
    private final int nr;
    
    /**
     * test is null for a new step and non-null to edit an existing one; nr only matters in the
     * edit case.
     */
    public AddTestDialog(TestPlan tstPlan, ITest test, int nr) {
        
        this.tstPlan = tstPlan;
        
        this.nr = nr;
        
        root = new Accordion();
        AC = new TitledPane();
        controlAC = new VBox();
        controlAC.setAlignment(Pos.CENTER);
        DC = new TitledPane();
        controlDC = new VBox();
        controlDC.setAlignment(Pos.CENTER);
        CP = new TitledPane();
        controlCP = new VBox();
        controlCP.setAlignment(Pos.CENTER);
        
        acGrid = new GridPane();
        acGrid.setAlignment(Pos.CENTER);
        // A blank label is placed in cell 0,0 before the name label is added to that same cell,
        // and both stay in the grid.
        acGrid.add(new Label(" "), 0, 0);
        
        dcGrid = new GridPane();
        dcGrid.setAlignment(Pos.CENTER);
        dcGrid.add(new Label(" "), 0, 0);
        
        cpGrid = new GridPane();
        cpGrid.setAlignment(Pos.CENTER);
        cpGrid.add(new Label(" "), 0, 0);
        
        AC.setText("AC Test");
        AC.setContent(controlAC);
        
        lblAcName = new Label("Name:");
        // The default name uses the plan's test count at construction time, so a count of 3 gives
        // "Step 3"; the DC and comparator panes use the same default.
        acName = new TextField("Step " + tstPlan.getNbrOfTests());
        acName.setMaxWidth(80);
        
        
        acGrid.add(lblAcName, 0, 0);
        acGrid.add(acName, 1, 0);
        
        lblVolt = new Label("Voltage:");
        Label unit1 = new Label(" V");
        volt = new TextField();
        volt.setMaxWidth(80);
        
        acGrid.add(lblVolt, 0, 1);
        acGrid.add(volt, 1, 1);
        acGrid.add(unit1, 2, 1);
        
        lblCurrentHigh = new Label("Current High Limit: ");
        Label unit2 = new Label(" µA");
        currentHigh = new TextField();
        currentHigh.setMaxWidth(80);
        
        acGrid.add(lblCurrentHigh, 0, 2);
        acGrid.add(currentHigh, 1, 2);
        acGrid.add(unit2, 2, 2);
        
        lblCurrentLow = new Label("Current Low Limit: ");
        Label unit3 = new Label(" µA");
        currentLow = new TextField();
        currentLow.setMaxWidth(80);
        
        acGrid.add(lblCurrentLow, 0, 3);
        acGrid.add(currentLow, 1, 3);
        acGrid.add(unit3, 2, 3);
        
        lblRamp = new Label("Ramp:");
        ramp = new CheckBox();
        // Rise and fall can only be edited while the ramp box is ticked; they start disabled below
        // to match the box, which starts unticked.
        ramp.setOnAction(event -> {
            if (!ramp.isSelected()) {
                rise.setDisable(true);
                fall.setDisable(true);
            } else {
                rise.setDisable(false);
                fall.setDisable(false);
            }
        });
        
        acGrid.add(lblRamp, 0, 4);
        acGrid.add(ramp, 1, 4);
        
        lblRise = new Label("Rise:");
        Label unit4 = new Label(" s");
        rise = new TextField();
        rise.setMaxWidth(80);
        // Disabled at first to match the unticked ramp box; only the box's action handler enables
        // it.
        rise.setDisable(true);
        
        acGrid.add(lblRise, 0, 5);
        acGrid.add(rise, 1, 5);
        acGrid.add(unit4, 2, 5);
        
        lblTime = new Label("Test Time:");
        Label unit5 = new Label(" s");
        time = new TextField();
        time.setMaxWidth(80);
        
        acGrid.add(lblTime, 0, 6);
        acGrid.add(time, 1, 6);
        acGrid.add(unit5, 2, 6);
        
        lblFall = new Label("Fall:");
        Label unit6 = new Label(" s");
        fall = new TextField();
        fall.setMaxWidth(80);
        fall.setDisable(true);
                
        acGrid.add(lblFall, 0, 7);
        acGrid.add(fall, 1, 7);
        acGrid.add(unit6, 2, 7);
        
        lblFrequ = new Label("Frequency:");
        // Raw ComboBox of strings with "50Hz" preselected; editTest relies on index 0 being 50Hz
        // and index 1 being 60Hz.
        frequ = new ComboBox();
        frequ.getItems().add("50Hz");
        frequ.getItems().add("60Hz");
        frequ.setMinWidth(82);
        frequ.setValue(frequ.getItems().get(0));
        
        acGrid.add(lblFrequ, 0, 8);
        acGrid.add(frequ, 1, 8);
        
        // The three grids use the same inline style: white rounded background, inset 5 px left and
        // right, with 10 px padding and 10 px gaps between cells.
        acGrid.setStyle(
              "-fx-background-color: white;\n"
            + "    -fx-background-radius: 5.0;\n"
            + "    -fx-background-insets: 0.0 5.0 0.0 5.0;\n"
            + "    -fx-padding: 10;\n"
            + "    -fx-hgap: 10;\n"
            + "    -fx-vgap: 10;"
        );    
                
        
        controlAC.getChildren().add(acGrid);
        
        HBox acCtl = new HBox();
        acCtl.setAlignment(Pos.CENTER);
        btnAddAC = new Button("Add Test");
        // The required fields are name, voltage, both current limits and test time; rise and fall
        // are passed as they stand, possibly empty. When a required field is empty, a NoTestValues
        // object is constructed, nothing is added and the window stays open.
        btnAddAC.setOnAction(event -> {
            if (acName.getText().isEmpty() || volt.getText().isEmpty() || currentHigh.getText().isEmpty() || currentLow.getText().isEmpty() ||  time.getText().isEmpty())
                new NoTestValues();
            else {
                // Arguments go in the order name, voltage, high limit, low limit, ramp flag, rise,
                // time, fall, frequency, each with commas turned into dots, so "1,5" becomes
                // "1.5". The frequency items contain no comma, so their text passes unchanged.
                ACTest acTest = new ACTest(acName.getText(), volt.getText().replace(',','.'), currentHigh.getText().replace(',','.'), currentLow.getText().replace(',','.'), ramp.isSelected(), rise.getText().replace(',','.'), time.getText().replace(',','.'), fall.getText().replace(',','.'), frequ.getValue().toString().replace(',','.'));
                tstPlan.addTest(acTest);
                // The window closes only after the test has been added, so the plan already holds
                // it when the window goes away.
                stage.close();
            }
        });        
        
        acCtl.getChildren().add(btnAddAC);
        controlAC.getChildren().add(acCtl);
        controlAC.setSpacing(10);
        
        DC.setText("DC Test");
        DC.setContent(controlDC);
        
        lblDcName = new Label("Name:");
        dcName = new TextField("Step " + tstPlan.getNbrOfTests());
        dcName.setMaxWidth(80);
        
        dcGrid.add(lblDcName, 0, 0);
        dcGrid.add(dcName, 1, 0);
        
        lblVolt_dc = new Label("Voltage:");
        unit1 = new Label(" V");
        volt_dc = new TextField();
        volt_dc.setMaxWidth(80);
        
        dcGrid.add(lblVolt_dc, 0, 1);
        dcGrid.add(volt_dc, 1, 1);
        dcGrid.add(unit1, 2, 1);
        
        lblCurrentHigh_dc = new Label("Current High Limit: ");
        // DC current limits are labelled in mA, while the AC pane labels them in µA.
        unit2 = new Label(" mA");
        currentHigh_dc = new TextField();
        currentHigh_dc.setMaxWidth(80);
        
        dcGrid.add(lblCurrentHigh_dc, 0, 2);
        dcGrid.add(currentHigh_dc, 1, 2);
        dcGrid.add(unit2, 2, 2);
        
        lblCurrentLow_dc = new Label("Current Low Limit: ");
        unit3 = new Label(" mA");
        currentLow_dc = new TextField();
        currentLow_dc.setMaxWidth(80);
        
        dcGrid.add(lblCurrentLow_dc, 0, 3);
        dcGrid.add(currentLow_dc, 1, 3);
        dcGrid.add(unit3, 2, 3);
        
        lblRamp_dc = new Label("Ramp:");
        ramp_dc = new CheckBox();
        // Same enable rule as the AC ramp box, applied to the DC rise and fall fields.
        ramp_dc.setOnAction(event -> {
            if (!ramp_dc.isSelected()) {
                rise_dc.setDisable(true);
                fall_dc.setDisable(true);
            } else {
                rise_dc.setDisable(false);
                fall_dc.setDisable(false);
            }
        });
        
        dcGrid.add(lblRamp_dc, 0, 4);
        dcGrid.add(ramp_dc, 1, 4);
        
        lblRise_dc = new Label("Rise:");
        unit4 = new Label(" s");
        rise_dc = new TextField();
        rise_dc.setMaxWidth(80);
        rise_dc.setDisable(true);
        
        dcGrid.add(lblRise_dc, 0, 5);
        dcGrid.add(rise_dc, 1, 5);
        dcGrid.add(unit4, 2, 5);
        
        lblTime_dc = new Label("Test Time:");
        unit5 = new Label(" s");
        time_dc = new TextField();
        time_dc.setMaxWidth(80);
        
        dcGrid.add(lblTime_dc, 0, 6);
        dcGrid.add(time_dc, 1, 6);
        dcGrid.add(unit5, 2, 6);
        
        lblFall_dc = new Label("Fall:");
        unit6 = new Label(" s");
        fall_dc = new TextField();
        fall_dc.setMaxWidth(80);
        fall_dc.setDisable(true);
                
        dcGrid.add(lblFall_dc, 0, 7);
        dcGrid.add(fall_dc, 1, 7);
        dcGrid.add(unit6, 2, 7);
        
        dcGrid.setStyle(
              "-fx-background-color: white;\n"
            + "    -fx-background-radius: 5.0;\n"
            + "    -fx-background-insets: 0.0 5.0 0.0 5.0;\n"
            + "    -fx-padding: 10;\n"
            + "    -fx-hgap: 10;\n"
            + "    -fx-vgap: 10;"
        );    
        
        controlDC.getChildren().add(dcGrid);
        
        HBox dcCtl = new HBox();
        dcCtl.setAlignment(Pos.CENTER);
        btnAddDC = new Button("Add Test");
        btnAddDC.setOnAction(event -> {
            // Same required fields as the AC check: name, voltage, both limits and test time.
            if (dcName.getText().isEmpty() || volt_dc.getText().isEmpty() || currentHigh_dc.getText().isEmpty() || currentLow_dc.getText().isEmpty() ||  time_dc.getText().isEmpty())
                new NoTestValues();
            else {
                // Same conversion as the AC path, but DCTest takes no frequency argument.
                DCTest dcTest = new DCTest(dcName.getText(), volt_dc.getText().replace(',','.'), currentHigh_dc.getText().replace(',','.'), currentLow_dc.getText().replace(',','.'), ramp_dc.isSelected(), rise_dc.getText().replace(',','.'), time_dc.getText().replace(',','.'), fall_dc.getText().replace(',','.'));
                tstPlan.addTest(dcTest);
                stage.close();
            }
        });
        
        dcCtl.getChildren().add(btnAddDC);
        controlDC.getChildren().add(dcCtl);
        controlDC.setSpacing(10);
             
        
        CP.setText("Comparator");
        CP.setContent(controlCP);
        
        lblCpName = new Label("Name:");
        cpName = new TextField("Step " + tstPlan.getNbrOfTests());
        cpName.setMaxWidth(80);
        
        cpGrid.add(lblCpName, 0, 0);
        cpGrid.add(cpName, 1, 0);
        
        lblCompare = new Label("Compare");
        
        test1 = new ComboBox();
        test2 = new ComboBox();
        
        // Each combo box gets its own list, copied from the plan's test names while the dialog is
        // being built; tests added to the plan later don't appear until a new dialog is opened.
        ObservableList<String> tests1 = FXCollections.observableArrayList(
                new ArrayList<String>());

        tstPlan.getTests().stream().forEach((t) -> {
            tests1.add(t.getName());
        });
        test1.setItems(tests1);
        
        lblWith = new Label("with");
                
        ObservableList<String> tests2 = FXCollections.observableArrayList(
                new ArrayList<String>());

        tstPlan.getTests().stream().forEach((t) -> {
            tests2.add(t.getName());
        });
        test2.setItems(tests2);
        
        cpGrid.add(lblCompare, 0, 1);
        cpGrid.add(test1,1,1);
        cpGrid.add(lblWith, 0, 2);
        cpGrid.add(test2, 1, 2);
        
        lblMaxDev = new Label("Maximum allowed deviation:");
        delta = new TextField();
        delta.setMaxWidth(80);
        lblPercent = new Label("%");
        
        cpGrid.add(lblMaxDev, 0, 3);
        cpGrid.add(delta, 1, 3);
        cpGrid.add(lblPercent, 2, 3);
        
        cpGrid.setStyle(
              "-fx-background-color: white;\n"
            + "    -fx-background-radius: 5.0;\n"
            + "    -fx-background-insets: 0.0 5.0 0.0 5.0;\n"
            + "    -fx-padding: 10;\n"
            + "    -fx-hgap: 10;\n"
            + "    -fx-vgap: 10;"
        );    
        
        controlCP.getChildren().add(cpGrid);
        
        HBox cpCtl = new HBox();
        cpCtl.setAlignment(Pos.CENTER);
        btnAddCP = new Button("Add Test");
        btnAddCP.setOnAction(event -> {
            // Both combo boxes need a selection, and getSelectionModel().isEmpty() is true while
            // nothing is chosen in a box.
            if (cpName.getText().isEmpty() || test1.getSelectionModel().isEmpty() || test2.getSelectionModel().isEmpty() || delta.getText().isEmpty())
                new NoTestValues();
            else {
                // The comparator stores the two chosen test names and the allowed deviation in
                // percent. Each value has commas turned into dots, so a delta of "2,5" is stored
                // as "2.5" and a name "A,B" as "A.B".
                Comparator cpTest = new Comparator(cpName.getText(), test1.getValue().toString().replace(',','.'), test2.getValue().toString().replace(',','.'), delta.getText().replace(',','.'));
                tstPlan.addTest(cpTest);
                stage.close();
            }
        });
        
        cpCtl.getChildren().add(btnAddCP);
        controlCP.getChildren().add(cpCtl);
        controlCP.setSpacing(10);
        
        
        // The order of adding fixes the pane indices the chooser buttons use: 0 is AC, 1 is DC, 2
        // is the comparator.
        root.getPanes().add(AC);
        root.getPanes().add(DC);
        root.getPanes().add(CP);
       
        // For a new test, preMenu is a chooser layered above the accordion in the StackPane.
        VBox preMenu = new VBox();
        StackPane rootPane = new StackPane();
        
        Button btnAC = new Button("AC Test");
        // Each chooser button expands its pane, removes the chooser layer, and undoes the blur and
        // disabled state applied when the dialog opened without a test.
        btnAC.setOnAction(event -> {

                    root.setExpandedPane(root.getPanes().get(0));
                    rootPane.getChildren().remove(preMenu);
                    root.setEffect(null);
                    root.setDisable(false);
            });
            // The three chooser buttons share a minimum size of 200 by 50, so they form an evenly
            // sized column in the centred VBox.
            btnAC.setMinSize(200, 50);
            
            Button btnDC = new Button("DC Test");
            btnDC.setOnAction(event -> {
                    root.setExpandedPane(root.getPanes().get(1));
                    rootPane.getChildren().remove(preMenu);
                    root.setEffect(null);
                    root.setDisable(false);
            });
            btnDC.setMinSize(200, 50);
            
            Button btnCP = new Button("Comparator");
            btnCP.setOnAction(event -> {
                    root.setExpandedPane(root.getPanes().get(2));
                    rootPane.getChildren().remove(preMenu);
                    root.setEffect(null);
                    root.setDisable(false);
            });
            btnCP.setMinSize(200, 50);
            
            
            preMenu.getChildren().addAll(btnAC, btnDC, btnCP);
            preMenu.setAlignment(Pos.CENTER);
            preMenu.setSpacing(5);
            
            
            rootPane.getChildren().add(root);
            
            changeLang(); // before editTest, which sets the edit texts
            // With a test, editTest fills the form and removes the other panes, and the chooser is
            // never added. Without one, the accordion stays blurred and disabled until a chooser
            // button is pressed.
            if (test != null) {
                editTest(test);
            } else {
                rootPane.getChildren().add(preMenu);
                root.setEffect(new GaussianBlur());
                root.setDisable(true);
            }
            
            // Registered after editTest, so it only reacts to later expansions, such as those the
            // chooser buttons cause; the default button then fires on Enter for whichever pane is
            // open. A null newVal, from collapsing a pane, leaves the previous defaults as they
            // were.
            root.expandedPaneProperty().addListener((ObservableValue<? extends TitledPane> ov, TitledPane oldVal, TitledPane newVal) -> {
                if (newVal != null) {
                    if (newVal == AC) {
                        btnAddAC.setDefaultButton(true);
                        btnAddDC.setDefaultButton(false);
                        btnAddCP.setDefaultButton(false);
                    } else if (newVal == DC) {
                        btnAddAC.setDefaultButton(false);
                        btnAddDC.setDefaultButton(true);
                        btnAddCP.setDefaultButton(false);
                    } else {
                        btnAddAC.setDefaultButton(false);
                        btnAddDC.setDefaultButton(false);
                        btnAddCP.setDefaultButton(true);
                    }
                }
            });
            
            // Fixed 300 by 500 scene; setResizable(false) below keeps that size.
            Scene scene = new Scene(rootPane, 300, 500);
            
            // The icon resource must be on the classpath, because getResource returns null when it
            // is missing and the call on it then throws before the window is shown.
            stage.getIcons().add(new Image(this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
            stage.setScene(scene);
            stage.setResizable(false);
            stage.show();
    }
    
    /**
     * Fills the pane matching the runtime type of test, makes it the only pane and
     * non-collapsible, and replaces its button handler with a save handler. That handler runs the
     * same empty-field check, calls tstPlan.removeTest(), adds the rebuilt test, selects a tree
     * row and calls moveTestUp until the count-derived index reaches nr. A test of any other type
     * leaves the form untouched.
     */
    private void editTest (ITest test) {
    
        if (test instanceof ACTest) {
            ACTest test_temp = (ACTest) test;
            acName.setText(test.getName());
            volt.setText(test_temp.getVoltage());
            currentHigh.setText(test_temp.getCurHiLim());
            currentLow.setText(test_temp.getCurLoLim());
            if (test_temp.isRamp()) {
                ramp.setSelected(true);
                rise.setText(test_temp.getRise());
                fall.setText(test_temp.getFall());
                // setSelected does not fire the box's action handler, so the event is fired by
                // hand to enable the rise and fall fields.
                ramp.fireEvent(new ActionEvent());
            }
            
            time.setText(test_temp.getTime());
            // isFrq true selects item 0, "50Hz"; false selects item 1, "60Hz".
            if (test_temp.isFrq()) frequ.setValue(frequ.getItems().get(0));
            else frequ.setValue(frequ.getItems().get(1));
            
            root.setExpandedPane(AC);
            AC.setCollapsible(false);
            // Removing the other two panes keeps the user on the type of the edited test.
            root.getPanes().removeAll(DC, CP);
            
            // The title and button text set here overwrite the ones changeLang set just before in
            // the constructor.
            ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
            stage.setTitle(bundle.getString("editTest"));
            btnAddAC.setText(bundle.getString("saveChanges"));
            // setOnAction holds a single handler, so this save handler replaces the add handler
            // from the constructor rather than running beside it.
            btnAddAC.setOnAction(event -> {
                if (acName.getText().isEmpty() || volt.getText().isEmpty() || currentHigh.getText().isEmpty() || currentLow.getText().isEmpty() ||  time.getText().isEmpty())
                    new NoTestValues();
                else {
                    tstPlan.removeTest();
                    ACTest acTest = new ACTest(acName.getText(), volt.getText().replace(',','.'), currentHigh.getText().replace(',','.'), currentLow.getText().replace(',','.'), ramp.isSelected(), rise.getText().replace(',','.'), time.getText().replace(',','.'), fall.getText().replace(',','.'), frequ.getValue().toString().replace(',','.'));
                    tstPlan.addTest(acTest);
                    // Worked case: if the count is 5 after adding, i is 4 and root child 3's row
                    // is selected. With nr 1, moveTestUp runs twice (i goes 4, 3, then stops at 2,
                    // where i - 1 equals 1). The loop counts down until i - 1 equals nr, so it
                    // expects nr to be no greater than i - 1.
                    int i = tstPlan.getNbrOfTests()-1;
                    tstPlan.getTree().getSelectionModel().clearAndSelect(tstPlan.getTree().getRow((TreeItem) tstPlan.getTree().getRoot().getChildren().get(i - 1)));
                    while (nr != (i-1)) {
                        tstPlan.moveTestUp();
                        i--;
                    }
                    stage.close();
                }
            });
        } else if (test instanceof DCTest) {
            DCTest test_temp = (DCTest) test;
            dcName.setText(test.getName());
            volt_dc.setText(test_temp.getVoltage());
            currentHigh_dc.setText(test_temp.getCurHiLim());
            currentLow_dc.setText(test_temp.getCurLoLim());
            if (test_temp.isRamp()) {
                ramp_dc.setSelected(true);
                rise_dc.setText(test_temp.getRise());
                fall_dc.setText(test_temp.getFall());
                // Fired by hand for the same reason as in the AC branch, to enable the DC rise and
                // fall fields.
                ramp_dc.fireEvent(new ActionEvent());
            }
            
            time_dc.setText(test_temp.getTime());
            
            root.setExpandedPane(DC);
            DC.setCollapsible(false);
            root.getPanes().removeAll(AC, CP);
            
            ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
            stage.setTitle(bundle.getString("editTest"));
            btnAddDC.setText(bundle.getString("saveChanges"));
            btnAddDC.setOnAction(event -> {
                if (dcName.getText().isEmpty() || volt_dc.getText().isEmpty() || currentHigh_dc.getText().isEmpty() || currentLow_dc.getText().isEmpty() ||  time_dc.getText().isEmpty())
                    new NoTestValues();
                else {
                    tstPlan.removeTest();
                    DCTest dcTest = new DCTest(dcName.getText(), volt_dc.getText().replace(',','.'), currentHigh_dc.getText().replace(',','.'), currentLow_dc.getText().replace(',','.'), ramp_dc.isSelected(), rise_dc.getText().replace(',','.'), time_dc.getText().replace(',','.'), fall_dc.getText().replace(',','.'));
                    tstPlan.addTest(dcTest);
                    // Same selection and move-up sequence as the AC branch, driven by nr.
                    int i = tstPlan.getNbrOfTests()-1;
                    tstPlan.getTree().getSelectionModel().clearAndSelect(tstPlan.getTree().getRow((TreeItem) tstPlan.getTree().getRoot().getChildren().get(i - 1)));
                    while (nr != (i-1)) {
                        tstPlan.moveTestUp();
                        i--;
                    }
                    stage.close();
                }
            });
        } else if (test instanceof Comparator) {
            Comparator test_temp = (Comparator) test;
            cpName.setText(test.getName());
            test1.setValue(test_temp.getTest1());
            test2.setValue(test_temp.getTest2());
            // The delta is restored as stored, so a value saved from "2,5" shows here as "2.5".
            delta.setText(test_temp.getDelta());
            
            root.setExpandedPane(CP);
            CP.setCollapsible(false);
            root.getPanes().removeAll(AC, DC);
            
            ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
            stage.setTitle(bundle.getString("editTest"));
            btnAddCP.setText(bundle.getString("saveChanges"));
            // Same check as the comparator add handler; the saved comparator then goes through the
            // same remove, add, select and move-up steps as the AC branch.
            btnAddCP.setOnAction(event -> {
                if (cpName.getText().isEmpty() || test1.getSelectionModel().isEmpty() || test2.getSelectionModel().isEmpty() || delta.getText().isEmpty())
                    new NoTestValues();
                else {
                    tstPlan.removeTest();
                    Comparator cpTest = new Comparator(cpName.getText(), test1.getValue().toString().replace(',','.'), test2.getValue().toString().replace(',','.'), delta.getText().replace(',','.'));
                    tstPlan.addTest(cpTest);
                    int i = tstPlan.getNbrOfTests()-1;
                    tstPlan.getTree().getSelectionModel().clearAndSelect(tstPlan.getTree().getRow((TreeItem) tstPlan.getTree().getRoot().getChildren().get(i - 1)));
                    while (nr != (i-1)) {
                        tstPlan.moveTestUp();
                        i--;
                    }
                    stage.close();
                }
            });
        }
        
    }
    
    /**
     * Rereads the bundle on every call with the default locale, so calling it again after a locale
     * change refreshes labels, button texts and the title. Every key must exist in the bundle,
     * since getString throws MissingResourceException otherwise. Being final, it can't be
     * overridden, which matters because the constructor calls it.
     */
    public final void changeLang() {
        
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        
        lblVolt.setText(bundle.getString("volt"));
        lblCurrentHigh.setText(bundle.getString("currentHigh"));
        lblCurrentLow.setText(bundle.getString("currentLow"));
        lblRamp.setText(bundle.getString("ramp"));
        lblFrequ.setText(bundle.getString("frq"));
        lblFall.setText(bundle.getString("fall"));
        lblRise.setText(bundle.getString("rise"));
        lblTime.setText(bundle.getString("testTime"));
        
        // The DC labels reuse the AC keys, so both panes always show the same wording; there is no
        // DC frequency label.
        lblVolt_dc.setText(bundle.getString("volt"));
        lblCurrentHigh_dc.setText(bundle.getString("currentHigh"));
        lblCurrentLow_dc.setText(bundle.getString("currentLow"));
        lblRamp_dc.setText(bundle.getString("ramp"));
        lblFall_dc.setText(bundle.getString("fall"));
        lblRise_dc.setText(bundle.getString("rise"));
        lblTime_dc.setText(bundle.getString("testTime"));
        
        // All three buttons get the add text here; in edit mode, editTest then overwrites the text
        // of the one pane it keeps.
        btnAddAC.setText(bundle.getString("addTest"));
        btnAddDC.setText(bundle.getString("addTest"));
        btnAddCP.setText(bundle.getString("addTest"));
        
        // Comparator labels have their own keys; the name labels of the three panes keep their
        // fixed "Name:" text.
        lblCompare.setText(bundle.getString("lblCompare"));
        lblWith.setText(bundle.getString("lblWith"));
        lblMaxDev.setText(bundle.getString("lblMaxDev"));
        
        // The title is reset to the add text on each call; editTest sets the edit title after the
        // constructor's call.
        stage.setTitle(bundle.getString("addTest"));
    }
}
