/*
 * Builds a JavaFX window in which the user defines one test step of four kinds (AC, DC, IR or
 * comparator) and hands it to a TestPlan, or edits a step already in the plan. The constructor
 * lays out one accordion pane per kind, each with a grid of inputs and its own button. Each
 * button's handler checks the required fields, turns decimal commas into dots, converts hour-based
 * times to seconds, builds the matching test object, calls addTest and closes the window. For a
 * new step, a button menu covers the blurred accordion until a kind is picked. For an existing
 * step, editTest fills the matching pane, drops the others and rebinds its button to replace the
 * step and move it back to index nr.
 */
package st9201s.testplan;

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

import st9201s.testplan.setChannel.SetChannel;
import st9201s.testplan.test.ACTest;
import st9201s.testplan.test.Comparator;
import st9201s.testplan.test.DCTest;
import st9201s.testplan.test.IRTest;
import st9201s.testplan.test.ITest;

import selrodor.error.noTestValues.NoTestValues;

/**
 * The dialog is its own Stage, and the constructor calls show() itself, so creating an instance is
 * all a caller does to open it.
 */
public class AddTestDialog extends Stage {
	/**
	 * Holds the four panes in the order AC, DC, IR, comparator; the pre-menu buttons rely on that
	 * order by index, and edit mode removes all panes but one.
	 */
	Accordion root;
	TitledPane AC;
	VBox controlAC;
	TitledPane DC;
	VBox controlDC;
	TitledPane IR;
	VBox controlIR;
	TitledPane CP;
	VBox controlCP;
	GridPane acGrid;
	GridPane dcGrid;
	GridPane irGrid;
	GridPane cpGrid;
	Label lblAcName;
	TextField acName;
	Label lblDcName;
	TextField dcName;
	Label lblIrName;
	TextField irName;
	Label lblCpName;
	TextField cpName;
	Label lblVolt;
	TextField volt;
	Label lblVolt_dc;
	TextField volt_dc;
	Label lblVolt_ir;
	TextField volt_ir;
	Label lblCurrentHigh;
	TextField currentHigh;
	Label lblCurrentHigh_dc;
	TextField currentHigh_dc;
	Label lblResistanceHigh_ir;
	TextField resistanceHigh_ir;
	Label lblCurrentLow;
	TextField currentLow;
	Label lblCurrentLow_dc;
	TextField currentLow_dc;
	Label lblResistanceLow_ir;
	TextField resistanceLow_ir;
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
	Label lblRise_ir;
	TextField rise_ir;
	Label lblTime_ir;
	TextField time_ir;
	Label lblFall_ir;
	TextField fall_ir;
	Label lblFrequ;
	ComboBox frequ;
	Label lblRamp;
	CheckBox ramp;
	Label lblRamp_dc;
	CheckBox ramp_dc;
	Label lblRamp_ir;
	CheckBox ramp_ir;
	/**
	 * Alias of this, so the button lambdas can close this window through this.stage.
	 */
	Stage stage = this;
	private final Label lblCompare;
	private final Label lblWith;
	private final ComboBox test1;
	private final ComboBox test2;
	private final Label lblMaxDev;
	private final Label lblPercent;
	private final TextField delta;
	private final Button btnAddAC;
	private final Button btnAddDC;
	private final Button btnAddIR;
	private final Button btnAddCP;
	/**
	 * Receives every new or rebuilt test, and is also read for the step count and for the names
	 * offered in the comparator lists.
	 */
	TestPlan tstPlan;
	/**
	 * Index of the step being edited; only the edit handlers read it, as the target of their
	 * move-up loop.
	 */
	private final int nr;
	private final Label lblChannel;
	Button btnSetChannel;
	private final Label lblChannel_dc;
	Button btnSetChannel_dc;
	private final Label lblChannel_ir;
	Button btnSetChannel_ir;
	private final Label lblLongTermTest;
	private final CheckBox chbLongTermTest;
	private final Label lblLongTermTest_dc;
	private final CheckBox chbLongTermTest_dc;
	private final Label lblLongTermTest_ir;
	private final CheckBox chbLongTermTest_ir;
	private final Label unitTime;
	private final Label unitTime_dc;
	private final Label unitTime_ir;
	/**
	 * One eight-slot array per pane, handed both to SetChannel and to the test constructor; the
	 * lambdas read the field when clicked, so a replacement made in editTest is what they pass.
	 */
	String[] channel_ac = new String[8];
	String[] channel_dc = new String[8];
	String[] channel_ir = new String[8];
    
	/**
	 * A null test opens the dialog to add a step; any other test opens it in edit mode for that
	 * test, with nr as its position in the plan.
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
		IR = new TitledPane();
		controlIR = new VBox();
		controlIR.setAlignment(Pos.CENTER);
		CP = new TitledPane();
		controlCP = new VBox();
		controlCP.setAlignment(Pos.CENTER);
		
		acGrid = new GridPane();
		acGrid.setAlignment(Pos.CENTER);
		acGrid.add(new Label(" "), 0, 0);
		
		dcGrid = new GridPane();
		dcGrid.setAlignment(Pos.CENTER);
		dcGrid.add(new Label(" "), 0, 0);
		
		irGrid = new GridPane();
		irGrid.setAlignment(Pos.CENTER);
		irGrid.add(new Label(" "), 0, 0);
		
		cpGrid = new GridPane();
		cpGrid.setAlignment(Pos.CENTER);
		cpGrid.add(new Label(" "), 0, 0);
		
		AC.setText("AC Test");
		AC.setContent(controlAC);		
		
		lblAcName = new Label("Name:");
		// Default name counts the plan's current steps, e.g. a plan with 3 tests proposes "Step
		// 3"; the other three panes use the same default.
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
		Label unit2 = new Label(" mA");
		currentHigh = new TextField();
		currentHigh.setMaxWidth(80);
		acGrid.add(lblCurrentHigh, 0, 2);
		acGrid.add(currentHigh, 1, 2);
		acGrid.add(unit2, 2, 2);
		
		lblCurrentLow = new Label("Current Low Limit: ");
		Label unit3 = new Label(" mA");
		currentLow = new TextField();
		currentLow.setMaxWidth(80);
		acGrid.add(lblCurrentLow, 0, 3);
		acGrid.add(currentLow, 1, 3);
		acGrid.add(unit3, 2, 3);
		
		lblRamp = new Label("Ramp:");
		ramp = new CheckBox();
		// Rise and fall start disabled and follow this box; the handler runs only on a user click
		// or an explicit fireEvent, not when the selection is set in code.
		ramp.setOnAction(e -> {
			if(!ramp.isSelected()) {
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
		rise.setDisable(true);
		acGrid.add(lblRise, 0, 5);
		acGrid.add(rise, 1, 5);
		acGrid.add(unit4, 2, 5);
		
		lblTime = new Label("Test Time:");
		// The text of this unit label is the only record of the long-term choice; the add handler
		// compares it with " h" to decide on the hours-to-seconds conversion.
		unitTime = new Label(" s");
		time = new TextField();
		time.setMaxWidth(80);
		acGrid.add(lblTime, 0, 6);
		acGrid.add(time, 1, 6);
		acGrid.add(unitTime, 2, 6);
		
		lblLongTermTest = new Label("Long-term Test");
		chbLongTermTest = new CheckBox();
		// Only swaps the unit shown after the test time; the entered number is left as typed until
		// the add button converts it.
		chbLongTermTest.setOnAction(e -> {
			if(chbLongTermTest.isSelected()) {
				unitTime.setText(" h");
			} else {
				unitTime.setText(" s");
			}
		});
		acGrid.add(lblLongTermTest, 0, 7);
		acGrid.add(chbLongTermTest, 1, 7);
		
		lblFall = new Label("Fall:");
		Label unit6 = new Label(" s");
		fall = new TextField();
		fall.setMaxWidth(80);
		fall.setDisable(true);
		acGrid.add(lblFall, 0, 8);
		acGrid.add(fall, 1, 8);
		acGrid.add(unit6, 2, 8);
		
		lblFrequ = new Label("Frequency:");
		frequ = new ComboBox();
		frequ.getItems().add("50Hz");
		frequ.getItems().add("60Hz");
		frequ.setMinWidth(82);
		// Preselects 50Hz, so frequ.getValue() in the add handler always has a value.
		frequ.setValue(frequ.getItems().get(0));
		acGrid.add(lblFrequ, 0, 9);
		acGrid.add(frequ, 1, 9);
		
		lblChannel = new Label("Channel");
		btnSetChannel = new Button("Set Channel");
		// Passes the field array itself, so SetChannel receives the same object that the add
		// handler later passes to ACTest.
		btnSetChannel.setOnAction(e -> {
  new SetChannel(channel_ac);
		});
		acGrid.add(lblChannel, 0, 10);
		acGrid.add(btnSetChannel, 1, 10);
		
		// The same white rounded style with 10 px padding and gaps is applied to all four grids.
		acGrid.setStyle(
                "-fx-background-color: white;\n" +
                "    -fx-background-radius: 5.0;\n" +
                "    -fx-background-insets: 0.0 5.0 0.0 5.0;\n" +
                "    -fx-padding: 10;\n" +
                "    -fx-hgap: 10;\n" +
                "    -fx-vgap: 10;"
        );
		controlAC.getChildren().add(acGrid);
		
		HBox acCtl = new HBox();
        acCtl.setAlignment(Pos.CENTER);
		btnAddAC = new Button("Add Test");
        btnAddAC.setOnAction(e -> {
        	// Name, voltage, both current limits and test time are required; rise and fall are not
        	// checked, so with ramp off they reach ACTest as whatever the fields hold, possibly
        	// "".
        	if(!acName.getText().isEmpty() && !volt.getText().isEmpty() && !currentHigh.getText().isEmpty() && !currentLow.getText().isEmpty() && !time.getText().isEmpty()) {
        		int[] channelTemp = new int[8];
        		  // Hours become seconds and are written back into the field, so the next line
        		  // reads seconds: "1,5" becomes 1.5 * 3600 and the text "5400.0". A non-numeric
        		  // entry makes parseDouble throw NumberFormatException, and no test is built.
        		  if(unitTime.getText().equals(" h")) time.setText(String.valueOf(Double.parseDouble(time.getText().replace(',', '.')) * 3600));
        			// Each value has its decimal comma swapped, so "2,5" reaches ACTest as "2.5";
        			// the name is passed unchanged, and "50Hz" or "60Hz" holds no comma.
        			ACTest acTest = new ACTest(acName.getText(), volt.getText().replace(',', '.'), currentHigh.getText().replace(',', '.'), currentLow.getText().replace(',', '.'), ramp.isSelected(), rise.getText().replace(',', '.'), time.getText().replace(',', '.'), fall.getText().replace(',', '.'), frequ.getValue().toString().replace(',', '.'), channel_ac);
        			tstPlan.addTest(acTest);
        			// The window closes only after addTest has run; on the failing branch it stays
        			// open with the entries kept.
        			this.stage.close();
            } else {
            	// A missing required field only constructs NoTestValues; nothing is added to the
            	// plan.
            	new NoTestValues();
            }
        });
        acCtl.getChildren().add(btnAddAC);
        controlAC.getChildren().add(acCtl);
        
		controlAC.setSpacing(10);
        
        
		DC.setText("DC Test");
		DC.setContent(controlDC);
		
		lblDcName = new Label("Name:");
		// The DC pane repeats the AC layout without the frequency row; the unit label variables
		// from the AC part are reused for new Label objects.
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
		ramp_dc.setOnAction(e -> {
			if(!ramp_dc.isSelected()) {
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
		unitTime_dc = new Label(" s");
		time_dc = new TextField();
		time_dc.setMaxWidth(80);
		dcGrid.add(lblTime_dc, 0, 6);
		dcGrid.add(time_dc, 1, 6);
		dcGrid.add(unitTime_dc, 2, 6);
		
		lblLongTermTest_dc = new Label("Long-term Test");
		chbLongTermTest_dc = new CheckBox();
		chbLongTermTest_dc.setOnAction(e -> {
			if(chbLongTermTest_dc.isSelected()) {
				unitTime_dc.setText(" h");
			} else {
				unitTime_dc.setText(" s");
			}
		});
		dcGrid.add(lblLongTermTest_dc, 0, 7);
		dcGrid.add(chbLongTermTest_dc, 1, 7);
		
		lblFall_dc = new Label("Fall:");
		unit6 = new Label(" s");
		fall_dc = new TextField();
		fall_dc.setMaxWidth(80);
		fall_dc.setDisable(true);
		dcGrid.add(lblFall_dc, 0, 8);
		dcGrid.add(fall_dc, 1, 8);
		dcGrid.add(unit6, 2, 8);
		
		lblChannel_dc = new Label("Channel:");
		btnSetChannel_dc = new Button("Set Channel");
		btnSetChannel_dc.setOnAction(e -> {
			new SetChannel(channel_dc);
		});
		dcGrid.add(lblChannel_dc, 0, 9);
		dcGrid.add(btnSetChannel_dc, 1, 9);
		
		dcGrid.setStyle(
                "-fx-background-color: white;\n" +
                "    -fx-background-radius: 5.0;\n" +
                "    -fx-background-insets: 0.0 5.0 0.0 5.0;\n" +
                "    -fx-padding: 10;\n" +
                "    -fx-hgap: 10;\n" +
                "    -fx-vgap: 10;"
        );
		controlDC.getChildren().add(dcGrid);
		
		HBox dcCtl = new HBox();
        dcCtl.setAlignment(Pos.CENTER);
		btnAddDC = new Button("Add Test");
        btnAddDC.setOnAction(e -> {
        	// Same required set as the AC pane: name, voltage, both current limits and test time.
        	if(!dcName.getText().isEmpty() && !volt_dc.getText().isEmpty() && !currentHigh_dc.getText().isEmpty() && !currentLow_dc.getText().isEmpty() && !time_dc.getText().isEmpty()) {
          		  // Same conversion as for AC, e.g. "2" hours becomes "7200.0" in time_dc before
          		  // DCTest reads it.
          		  if(unitTime_dc.getText().equals(" h")) time_dc.setText(String.valueOf(Double.parseDouble(time_dc.getText().replace(',', '.')) * 3600));
        			DCTest dcTest = new DCTest(dcName.getText(), volt_dc.getText().replace(',', '.'), currentHigh_dc.getText().replace(',', '.'), currentLow_dc.getText().replace(',', '.'), ramp_dc.isSelected(), rise_dc.getText().replace(',', '.'), time_dc.getText().replace(',', '.'), fall_dc.getText().replace(',', '.'), channel_dc);
        			tstPlan.addTest(dcTest);
        			this.stage.close();
            } else {
            	new NoTestValues();
            }
        });
        dcCtl.getChildren().add(btnAddDC);
        controlDC.getChildren().add(dcCtl);
        
		controlDC.setSpacing(10);
		
		
		IR.setText("IR Test");
		IR.setContent(controlIR);
		
		lblIrName = new Label("Name:");
		irName = new TextField("Step " + tstPlan.getNbrOfTests());
		irName.setMaxWidth(80);
		irGrid.add(lblIrName, 0, 0);
		irGrid.add(irName, 1, 0);
		
		lblVolt_ir = new Label("Voltage:");
		unit1 = new Label(" V");
		volt_ir = new TextField();
		volt_ir.setMaxWidth(80);
		irGrid.add(lblVolt_ir, 0, 1);
		irGrid.add(volt_ir, 1, 1);
		irGrid.add(unit1, 2, 1);
		
		lblResistanceHigh_ir = new Label("Resistance High Limit: ");
		// IR limits are resistances in GΩ rather than currents in mA; the grid rows otherwise
		// match the DC pane.
		unit2 = new Label(" GΩ");
		resistanceHigh_ir = new TextField();
		resistanceHigh_ir.setMaxWidth(80);
		irGrid.add(lblResistanceHigh_ir, 0, 2);
		irGrid.add(resistanceHigh_ir, 1, 2);
		irGrid.add(unit2, 2, 2);
		
		lblResistanceLow_ir = new Label("Resistance Low Limit: ");
		unit3 = new Label(" GΩ");
		resistanceLow_ir = new TextField();
		resistanceLow_ir.setMaxWidth(80);
		irGrid.add(lblResistanceLow_ir, 0, 3);
		irGrid.add(resistanceLow_ir, 1, 3);
		irGrid.add(unit3, 2, 3);
		
		lblRamp_ir = new Label("Ramp:");
		ramp_ir = new CheckBox();
		ramp_ir.setOnAction(e -> {
			if(!ramp_ir.isSelected()) {
				rise_ir.setDisable(true);
				fall_ir.setDisable(true);
			} else {
				rise_ir.setDisable(false);
				fall_ir.setDisable(false);
			}
		});
		irGrid.add(lblRamp_ir, 0, 4);
		irGrid.add(ramp_ir, 1, 4);
		
		lblRise_ir = new Label("Rise:");
		unit4 = new Label(" s");
		rise_ir = new TextField();
		rise_ir.setMaxWidth(80);
		rise_ir.setDisable(true);
		irGrid.add(lblRise_ir, 0, 5);
		irGrid.add(rise_ir, 1, 5);
		irGrid.add(unit4, 2, 5);
		
		lblTime_ir = new Label("Test Time:");
		unitTime_ir = new Label(" s");
		time_ir = new TextField();
		time_ir.setMaxWidth(80);
		irGrid.add(lblTime_ir, 0, 6);
		irGrid.add(time_ir, 1, 6);
		irGrid.add(unitTime_ir, 2, 6);
		
		lblLongTermTest_ir = new Label("Long-term Test");
		chbLongTermTest_ir = new CheckBox();
		chbLongTermTest_ir.setOnAction(e -> {
			if(chbLongTermTest_ir.isSelected()) {
				unitTime_ir.setText(" h");
			} else {
				unitTime_ir.setText(" s");
			}
		});
		irGrid.add(lblLongTermTest_ir, 0, 7);
		irGrid.add(chbLongTermTest_ir, 1, 7);
		
		lblFall_ir = new Label("Fall:");
		unit6 = new Label(" s");
		fall_ir = new TextField();
		fall_ir.setMaxWidth(80);
		fall_ir.setDisable(true);
		irGrid.add(lblFall_ir, 0, 8);
		irGrid.add(fall_ir, 1, 8);
		irGrid.add(unit6, 2, 8);
		
		lblChannel_ir = new Label("Channel");
		btnSetChannel_ir = new Button("Set Channel");
		btnSetChannel_ir.setOnAction(e -> {
			new SetChannel(channel_ir);
		});
		irGrid.add(lblChannel_ir, 0, 10);
		irGrid.add(btnSetChannel_ir, 1, 10);
		
		irGrid.setStyle(
                "-fx-background-color: white;\n" +
                "    -fx-background-radius: 5.0;\n" +
                "    -fx-background-insets: 0.0 5.0 0.0 5.0;\n" +
                "    -fx-padding: 10;\n" +
                "    -fx-hgap: 10;\n" +
                "    -fx-vgap: 10;"
        );
		controlIR.getChildren().add(irGrid);
		
		HBox irCtl = new HBox();
        irCtl.setAlignment(Pos.CENTER);
		btnAddIR = new Button("Add Test");
        btnAddIR.setOnAction(e -> {
        	// Required here are name, voltage, both resistance limits and test time.
        	if(!irName.getText().isEmpty() && !volt_ir.getText().isEmpty() && !resistanceHigh_ir.getText().isEmpty() && !resistanceLow_ir.getText().isEmpty() && !time_ir.getText().isEmpty()) {
          		  // Same hours-to-seconds rewrite as in the other panes, done before time_ir is
          		  // read for the IRTest.
          		  if(unitTime_ir.getText().equals(" h")) time_ir.setText(String.valueOf(Double.parseDouble(time_ir.getText().replace(',', '.')) * 3600));
        			IRTest irTest = new IRTest(irName.getText(), volt_ir.getText().replace(',', '.'), resistanceHigh_ir.getText().replace(',', '.'), resistanceLow_ir.getText().replace(',', '.'), ramp_ir.isSelected(), rise_ir.getText().replace(',', '.'), time_ir.getText().replace(',', '.'), fall_ir.getText().replace(',', '.'), channel_ir);
        			tstPlan.addTest(irTest);
        			this.stage.close();
            } else {
            	new NoTestValues();
            }
        });
        irCtl.getChildren().add(btnAddIR);
        controlIR.getChildren().add(irCtl);
        
		controlIR.setSpacing(10);
		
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
		// Lists are filled once from the plan's current test names; steps added after the dialog
		// opens do not appear. Each combo box gets its own list.
		ObservableList tests1 = FXCollections.observableArrayList(new ArrayList<>());
		tstPlan.getTests().stream().forEach(t -> {
			tests1.add(t.getName());
		});
		test1.setItems(tests1);
		lblWith = new Label("with");
		ObservableList tests2 = FXCollections.observableArrayList(new ArrayList<>());
		tstPlan.getTests().stream().forEach(t -> {
			tests2.add(t.getName());
		});
		test2.setItems(tests2);
		cpGrid.add(lblCompare, 0, 1);
		cpGrid.add(test1, 1, 1);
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
                "-fx-background-color: white;\n" +
                "    -fx-background-radius: 5.0;\n" +
                "    -fx-background-insets: 0.0 5.0 0.0 5.0;\n" +
                "    -fx-padding: 10;\n" +
                "    -fx-hgap: 10;\n" +
                "    -fx-vgap: 10;"
        );
		controlCP.getChildren().add(cpGrid);
		
		HBox cpCtl = new HBox();
        cpCtl.setAlignment(Pos.CENTER);
		btnAddCP = new Button("Add Test");
        btnAddCP.setOnAction(e -> {
        	// The selection models are checked so that both tests have been chosen, and a
        	// deviation is required.
        	if(!cpName.getText().isEmpty() && !test1.getSelectionModel().isEmpty() && !test2.getSelectionModel().isEmpty() && !delta.getText().isEmpty()) {
        		// The comma swap is applied to the chosen test names as well as to delta, so a
        		// name containing a comma is stored with a dot.
        		Comparator cpTest = new Comparator(cpName.getText(), test1.getValue().toString().replace(',', '.'), test2.getValue().toString().replace(',', '.'), delta.getText().replace(',', '.'));
        		tstPlan.addTest(cpTest);
        		this.stage.close();
            } else {
            	new NoTestValues();
            }
        });
        cpCtl.getChildren().add(btnAddCP);
        controlCP.getChildren().add(cpCtl);
        
		controlCP.setSpacing(10);
		
		
		// Pane order sets the indices 0 to 3 used by the pre-menu buttons below.
		root.getPanes().add(AC);
		root.getPanes().add(DC);
		root.getPanes().add(IR);
		root.getPanes().add(CP);
		
		VBox preMenu = new VBox();
		
		StackPane rootPane = new StackPane();
		
		Button btnAC = new Button("AC Test");
		// Choosing a kind expands its pane, then removes the covering menu and undoes the blur and
		// disabling set in add mode.
		btnAC.setOnAction(e -> {
			root.setExpandedPane((TitledPane) root.getPanes().get(0));
			rootPane.getChildren().remove(preMenu);
			root.setEffect(null);
			root.setDisable(false);
		});
		btnAC.setMinSize(200, 50);
		
		Button btnDC = new Button("DC Test");
		btnDC.setOnAction(e -> {
			root.setExpandedPane((TitledPane) root.getPanes().get(1));
			rootPane.getChildren().remove(preMenu);
			root.setEffect(null);
			root.setDisable(false);
		});
		btnDC.setMinSize(200, 50);
		
		Button btnIR = new Button("IR Test");
		btnIR.setOnAction(e -> {
			root.setExpandedPane((TitledPane) root.getPanes().get(2));
			rootPane.getChildren().remove(preMenu);
			root.setEffect(null);
			root.setDisable(false);
		});
		btnIR.setMinSize(200, 50);
		
		Button btnCP = new Button("Comparator");
		btnCP.setOnAction(e -> {
			root.setExpandedPane((TitledPane) root.getPanes().get(3));
			rootPane.getChildren().remove(preMenu);
			root.setEffect(null);
			root.setDisable(false);
		});
		btnCP.setMinSize(200, 50);
		
		preMenu.getChildren().addAll(btnAC, btnDC, btnIR, btnCP);
		preMenu.setAlignment(Pos.CENTER);
		preMenu.setSpacing(5);
		
		// The accordion goes in first; in add mode preMenu is added afterwards and so is stacked
		// on top of it.
		rootPane.getChildren().add(root);

       	// Runs before editTest, so the edit title and "save changes" text set there replace the
       	// default add texts.
       	changeLang();
		
		// Edit mode skips the cover menu; add mode blurs and disables the accordion until a kind
		// is chosen.
		if(test != null) {
			editTest(test);
		} else {
			rootPane.getChildren().add(preMenu);
			root.setEffect(new GaussianBlur());
			root.setDisable(true);
		}

		// Keeps exactly one add button as default, the one in the expanded pane, so Enter submits
		// the visible form. Because it is registered after editTest, the expansion done there sets
		// no default button.
		root.expandedPaneProperty().addListener((ObservableValue<? extends TitledPane> ov, TitledPane oldVal, TitledPane newVal) -> {
			if(newVal != null) {
				if(newVal == AC) {
					btnAddAC.setDefaultButton(true);
					btnAddDC.setDefaultButton(false);
					btnAddIR.setDefaultButton(false);
					btnAddCP.setDefaultButton(false);
				} else if(newVal == DC) {
					btnAddAC.setDefaultButton(false);
					btnAddDC.setDefaultButton(true);
					btnAddIR.setDefaultButton(false);
					btnAddCP.setDefaultButton(false);
				} else if(newVal == IR) {
					btnAddAC.setDefaultButton(false);
					btnAddDC.setDefaultButton(false);
					btnAddIR.setDefaultButton(true);
					btnAddCP.setDefaultButton(false);
				} else {
					btnAddAC.setDefaultButton(false);
					btnAddDC.setDefaultButton(false);
					btnAddIR.setDefaultButton(false);
					btnAddCP.setDefaultButton(true);
				}
			}
		});

            
        // Fixed 300 by 500 window; setResizable(false) below keeps that size.
        Scene scene = new Scene(rootPane, 300, 500);
        stage.getIcons().add(new Image(this.getClass().getResource("/selrodor/images/icon.png").toExternalForm()));
        stage.setScene(scene);
        stage.setResizable(false);
        // show() does not block, so the constructor returns while the window is still open and all
        // further work happens in the handlers.
        stage.show();
	}
	
	/**
	 *  This method initializes all text fields and checkbuttons with currently selected test values.
	 * @param test - selected test out of the test plan
	 */
	private void editTest(ITest test) {
		// Only one branch runs, matched by the test's class; an ITest of any other class leaves
		// all four panes empty and in place with no cover menu.
		if(test instanceof ACTest) {
			ACTest test_temp = (ACTest)test;
			acName.setText(test.getName());
			volt.setText(test_temp.getVoltage());
			currentHigh.setText(test_temp.getCurHiLim());
			currentLow.setText(test_temp.getCurLoLim());
			// setSelected does not fire the checkbox's action, so fireEvent is needed to run the
			// toggle that enables the rise and fall fields.
			if(test_temp.isRamp()) {
				ramp.setSelected(true);
				rise.setText(test_temp.getRise());
				fall.setText(test_temp.getFall());
				ramp.fireEvent(new ActionEvent());
			}
			time.setText(test_temp.getTime());
			// Works on a copy of the channel array, so changes made through SetChannel do not
			// touch the original test's array; with no channels the empty eight-slot array stays.
			if(test_temp.getChannel() != null) channel_ac = test_temp.getChannel().clone(); // the channels the test has
			// isFrq true maps to the first item, 50Hz, and false to 60Hz.
			if(test_temp.isFrq())
				frequ.setValue(frequ.getItems().get(0));
			else
				frequ.setValue(frequ.getItems().get(1));
			// Expands the AC pane, stops it from collapsing and removes the other panes, so only
			// this kind can be saved.
			root.setExpandedPane(AC);
			AC.setCollapsible(false);
			root.getPanes().removeAll(DC, IR, CP);
			ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
			stage.setTitle(bundle.getString("editTest"));
			btnAddAC.setText(bundle.getString("saveChanges"));
			// Replaces the add handler set in the constructor, so this button now saves the edit
			// instead of appending a new step.
			btnAddAC.setOnAction(e -> {
				if(!acName.getText().isEmpty() && !volt.getText().isEmpty() && !currentHigh.getText().isEmpty() && !currentLow.getText().isEmpty() && !time.getText().isEmpty()) {
					// removeTest is called before the rebuilt test is added, so the plan does not
					// hold both the old and new version.
					tstPlan.removeTest();
					int[] channelTemp = new int[8];
				  		if(unitTime.getText().equals(" h")) time.setText(String.valueOf(Double.parseDouble(time.getText().replace(',', '.')) * 3600));
						ACTest acTest = new ACTest(acName.getText(), volt.getText().replace(',', '.'), currentHigh.getText().replace(',', '.'), currentLow.getText().replace(',', '.'), ramp.isSelected(), rise.getText().replace(',', '.'), time.getText().replace(',', '.'), fall.getText().replace(',', '.'), frequ.getValue().toString().replace(',', '.'), channel_ac);
				  		tstPlan.addTest(acTest);
				  		// Example: if the plan holds 5 tests after re-adding, i is 4 and the root
				  		// child at index 3 is selected; for nr = 1 the loop calls moveTestUp
				  		// twice, i going 4, 3, 2. The loop stops only when i - 1 equals nr.
				  		int i = tstPlan.getNbrOfTests()-1;
				  		tstPlan.getTree().getSelectionModel().clearAndSelect(tstPlan.getTree().getRow((TreeItem) tstPlan.getTree().getRoot().getChildren().get(i - 1)));
				  		// move the re-added test back to its former position
				  		while(nr != i-1) {
				  			tstPlan.moveTestUp();
				  			--i;
				  		}
				  		stage.close();
			    } else {
			    	new NoTestValues();
			    }
			});
		} else if(test instanceof DCTest) {
			// DC edit follows the AC branch step for step, without a frequency to restore.
			DCTest test_temp = (DCTest)test;
			dcName.setText(test.getName());
			volt_dc.setText(test_temp.getVoltage());
			currentHigh_dc.setText(test_temp.getCurHiLim());
			currentLow_dc.setText(test_temp.getCurLoLim());
			if(test_temp.isRamp()) {
				ramp_dc.setSelected(true);
				rise_dc.setText(test_temp.getRise());
				fall_dc.setText(test_temp.getFall());
				// As for AC, fired so the ramp toggle enables rise_dc and fall_dc.
				ramp_dc.fireEvent(new ActionEvent());
			}
			time_dc.setText(test_temp.getTime());
			// Copy of the channels, so SetChannel edits stay local until the step is saved.
			if(test_temp.getChannel() != null) channel_dc = test_temp.getChannel().clone(); // the channels the test has
			root.setExpandedPane(DC);
			DC.setCollapsible(false);
			root.getPanes().removeAll(AC, IR, CP);
			ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
			stage.setTitle(bundle.getString("editTest"));
			btnAddDC.setText(bundle.getString("saveChanges"));
			btnAddDC.setOnAction(e -> {
				if(!dcName.getText().isEmpty() && !volt_dc.getText().isEmpty() && !currentHigh_dc.getText().isEmpty() && !currentLow_dc.getText().isEmpty() && !time_dc.getText().isEmpty()) {
					// Remove, re-add, select and move up, exactly as in the AC branch, with the
					// same nr-based stopping rule.
					tstPlan.removeTest();
				  		// Hours are turned into seconds here as well, before the DCTest is built.
				  		if(unitTime_dc.getText().equals(" h")) time_dc.setText(String.valueOf(Double.parseDouble(time_dc.getText().replace(',', '.')) * 3600));
					DCTest dcTest = new DCTest(dcName.getText(), volt_dc.getText().replace(',', '.'), currentHigh_dc.getText().replace(',', '.'), currentLow_dc.getText().replace(',', '.'), ramp_dc.isSelected(), rise_dc.getText().replace(',', '.'), time_dc.getText().replace(',', '.'), fall_dc.getText().replace(',', '.'), channel_dc);
					tstPlan.addTest(dcTest);
					int i = tstPlan.getNbrOfTests()-1;
					tstPlan.getTree().getSelectionModel().clearAndSelect(tstPlan.getTree().getRow((TreeItem) tstPlan.getTree().getRoot().getChildren().get(i - 1)));
					// move the re-added test back to its former position
			  		while(nr != i-1) {
			  			tstPlan.moveTestUp();
			  			--i;
			  		}
					stage.close();
			    } else {
			    	new NoTestValues();
			    }
			});
		} else if(test instanceof IRTest) {
			// IR edit mirrors the DC branch, filling the resistance limits instead of currents.
			IRTest test_temp = (IRTest)test;
			irName.setText(test.getName());
			volt_ir.setText(test_temp.getVoltage());
			resistanceHigh_ir.setText(test_temp.getrHiLim());
			resistanceLow_ir.setText(test_temp.getrLoLim());
			if(test_temp.isRamp()) {
				ramp_ir.setSelected(true);
				rise_ir.setText(test_temp.getRise());
				fall_ir.setText(test_temp.getFall());
				// Fired so the toggle enables rise_ir and fall_ir after the stored values are
				// written in.
				ramp_ir.fireEvent(new ActionEvent());
			}
			time_ir.setText(test_temp.getTime());
			// Copy of the channel array, as in the other branches.
			if(test_temp.getChannel() != null) channel_ir = test_temp.getChannel().clone(); // the channels the test has
			root.setExpandedPane(IR);
			IR.setCollapsible(false);
			root.getPanes().removeAll(AC, DC, CP);
			ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
			stage.setTitle(bundle.getString("editTest"));
			btnAddIR.setText(bundle.getString("saveChanges"));
			btnAddIR.setOnAction(e -> {
				if(!irName.getText().isEmpty() && !volt_ir.getText().isEmpty() && !resistanceHigh_ir.getText().isEmpty() && !resistanceLow_ir.getText().isEmpty() && !time_ir.getText().isEmpty()) {
					// Same remove, re-add and move-back sequence as the AC and DC branches.
					tstPlan.removeTest();
				  		if(unitTime_ir.getText().equals(" h")) time_ir.setText(String.valueOf(Double.parseDouble(time_ir.getText().replace(',', '.')) * 3600));
					IRTest irTest = new IRTest(irName.getText(), volt_ir.getText().replace(',', '.'), resistanceHigh_ir.getText().replace(',', '.'), resistanceLow_ir.getText().replace(',', '.'), ramp_ir.isSelected(), rise_ir.getText().replace(',', '.'), time_ir.getText().replace(',', '.'), fall_ir.getText().replace(',', '.'), channel_ir);
					tstPlan.addTest(irTest);
					int i = tstPlan.getNbrOfTests()-1;
					tstPlan.getTree().getSelectionModel().clearAndSelect(tstPlan.getTree().getRow((TreeItem) tstPlan.getTree().getRoot().getChildren().get(i - 1)));
					// move the re-added test back to its former position
			  		while(nr != i-1) {
			  			tstPlan.moveTestUp();
			  			--i;
			  		}
					stage.close();
			    } else {
			    	new NoTestValues();
			    }
			});
		} else if(test instanceof Comparator) {
			// Comparator edit restores the two test names and the allowed deviation; it has no
			// ramp, time or channels.
			Comparator test_temp = (Comparator)test;
			cpName.setText(test.getName());
			// setValue stores the saved names even if they are missing from the current lists,
			// since the combo boxes are not editable.
			test1.setValue(test_temp.getTest1());
			test2.setValue(test_temp.getTest2());
			delta.setText(test_temp.getDelta());
			root.setExpandedPane(CP);
			CP.setCollapsible(false);
			root.getPanes().removeAll(AC, DC, IR);
			ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
			stage.setTitle(bundle.getString("editTest"));
			btnAddCP.setText(bundle.getString("saveChanges"));
			btnAddCP.setOnAction(e -> {
				// In edit mode the check reads the combo values' text rather than the selection
				// models used by the add handler.
				if(!cpName.getText().isEmpty() && !test1.getValue().toString().isEmpty() && !test2.getValue().toString().isEmpty() && !delta.getText().isEmpty()) {
					// The old comparator is removed before the rebuilt one is appended and moved
					// back to index nr.
					tstPlan.removeTest();
					Comparator cpTest = new Comparator(cpName.getText(), test1.getValue().toString().replace(',', '.'), test2.getValue().toString().replace(',', '.'), delta.getText().replace(',', '.'));
					tstPlan.addTest(cpTest);
					int i = tstPlan.getNbrOfTests()-1;
					tstPlan.getTree().getSelectionModel().clearAndSelect(tstPlan.getTree().getRow((TreeItem) tstPlan.getTree().getRoot().getChildren().get(i - 1)));
					// move the re-added test back to its former position
			  		while(nr != i-1) {
			  			tstPlan.moveTestUp();
			  			--i;
			  		}
					stage.close();
			    } else {
			    	new NoTestValues();
			    }
			});
		}
	}
	
	/**
	 * Reloads the "selrodor.SelroDor" bundle and sets the translated labels of all three
	 * measurement panes, the four add buttons, the comparator labels and the title. Name, channel,
	 * long-term and percent labels keep their constructor text.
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
		
		lblVolt_dc.setText(bundle.getString("volt"));
		lblCurrentHigh_dc.setText(bundle.getString("currentHigh"));
		lblCurrentLow_dc.setText(bundle.getString("currentLow"));
		lblRamp_dc.setText(bundle.getString("ramp"));
		lblFall_dc.setText(bundle.getString("fall"));
		lblRise_dc.setText(bundle.getString("rise"));
		lblTime_dc.setText(bundle.getString("testTime"));
		
		lblVolt_ir.setText(bundle.getString("volt"));
		lblResistanceHigh_ir.setText(bundle.getString("resistanceHigh"));
		lblResistanceLow_ir.setText(bundle.getString("resistanceLow"));
		lblRamp_ir.setText(bundle.getString("ramp"));
		lblFall_ir.setText(bundle.getString("fall"));
		lblRise_ir.setText(bundle.getString("rise"));
		lblTime_ir.setText(bundle.getString("testTime"));
		
		// All four buttons get the add text; editTest later replaces the text of the one pane it
		// keeps.
		btnAddAC.setText(bundle.getString("addTest"));
		btnAddDC.setText(bundle.getString("addTest"));
		btnAddIR.setText(bundle.getString("addTest"));
		btnAddCP.setText(bundle.getString("addTest"));
		
		lblCompare.setText(bundle.getString("lblCompare"));
		lblWith.setText(bundle.getString("lblWith"));
		lblMaxDev.setText(bundle.getString("lblMaxDev"));
		
		// Sets the add title; in edit mode editTest runs afterwards and sets the edit title
		// instead.
		stage.setTitle(bundle.getString("addTest"));
	}

}
