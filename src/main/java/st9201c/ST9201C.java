/*
 * Builds a JavaFX split-pane screen that configures a tester over a serial port, runs a test and
 * shows the measured values live. Each Start handler checks the port and its input fields, clears
 * the old results, picks the measured quantities in tblValues, sends the step settings, and
 * launches a Test thread. That thread sends a start command, then sends a fetch query once a
 * second while the shared run flag is true. After each query it posts table and chart refreshes to
 * the JavaFX thread. Stop, or stopFETCH, clears run so the loop ends and a stop command is sent.
 * The pass, fail and test methods recolour the result display, and save writes the table to CSV.
 */
package st9201c;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import selrodor.SelroDor;
import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;
import selrodor.error.noTestValues.NoTestValues;
import selrodor.tableValue.TableValue;
import selrodor.utils.Exporter;

/**
 * The root split pane holds the mode accordion on the left and, on the right, a vertical split
 * with the two charts above and the display and table below. Most fields are kept so that later
 * methods can change their text or styles after the constructor returns.
 */
public class ST9201C extends SplitPane {

    /**
     * Holds the fetched rows, the chart points and the names of the two measured quantities.
     * setTableCols, createChart and setDisplayPrarams read those names through getFunc.
     */
    TableValues tblValues;
    SerialPortHandler spHandler;

    /**
     * Written on the JavaFX thread by Start, Stop and stopFETCH, and read by the Test thread's
     * loop. Setting it to false ends the loop at its next check, which can be up to one second
     * later.
     */
    boolean run = false;
    boolean series = true;
    boolean pause = false;

    Accordion modes;

    TitledPane AC;
    VBox controlAC;

    TitledPane DC;
    VBox controlDC;

    TitledPane IR;
    VBox controlIR;

    SplitPane dataView;
    SplitPane tablePane;
    SplitPane chartPane;

    TableView<TableValue> table;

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

    Label lblI;
    Label lblIVal;
    Label lblT;
    Label lblTVal;
    Label lblU;
    Label lblUVal;
    Label lblJ;

    VBox display;

    TableColumn<TableValue, String> modCol;
    TableColumn<TableValue, String> value1Col;
    TableColumn<TableValue, String> value2Col;

    /**
     * The first chart plots the first quantity and the second chart plots the second quantity,
     * each against time.
     */
    final NumberAxis xAxis;
    final NumberAxis yAxis;
    final NumberAxis xAxis1;
    final NumberAxis yAxis1;
    final LineChart<Number,Number> lineChart;
    final LineChart<Number,Number> lineChart1;
    /**
     * Both series are replaced by clearChart on every Start or Clear. initChart and createChart
     * use whichever objects were placed last, so clearChart must run before either of them.
     */
    XYChart.Series series1;
    XYChart.Series series2;

    /**
     * Everything here runs once: the three mode panes are built the same way, then the table, the
     * display and the layout. The tblValues object gets this pane as well as the port handler.
     */
    public ST9201C(SerialPortHandler spHandler, SelroDor stm) {

        this.spHandler = spHandler;
        // Both spHandler and this pane are passed in, so tblValues can reach back into this pane.
        tblValues = new TableValues(spHandler,this);
        modes = new Accordion();
        AC = new TitledPane();
        controlAC = new VBox();
        DC = new TitledPane();
        controlDC = new VBox();
        IR = new TitledPane();
        controlIR = new VBox();
        dataView = new SplitPane();
        tablePane = new SplitPane();
        chartPane = new SplitPane();
        table = new TableView<>();
        xAxis = new NumberAxis();
        // The time axis then starts at the smallest time in the data rather than at zero.
        xAxis.setForceZeroInRange(false);
        yAxis = new NumberAxis();
        xAxis1 = new NumberAxis();
        xAxis1.setForceZeroInRange(false);
        yAxis1 = new NumberAxis();
        lineChart = new LineChart<>(xAxis,yAxis);
        lineChart1 = new LineChart<>(xAxis1, yAxis1);

        //*************AC MODE********************//

        //Preperation control________________START
        GridPane acGrid = new GridPane();
        // Each grid places a label, a field and a unit in columns 0 to 2 on odd rows. The even
        // rows hold blank labels that act as vertical gaps, and row 0 is a blank top margin.
        acGrid.setAlignment(Pos.CENTER);
        acGrid.add(new Label(" "), 0, 0);
              
        GridPane dcGrid = new GridPane();
        dcGrid.setAlignment(Pos.CENTER);
        dcGrid.add(new Label(" "), 0, 0);
        
        GridPane irGrid = new GridPane();
        irGrid.setAlignment(Pos.CENTER);
        irGrid.add(new Label(" "), 0, 0);
        
        AC.setText("AC Test");
        AC.setContent(controlAC);

        lblVolt = new Label("Voltage:");
        Label unit1 = new Label(" V");
        volt = new TextField();
        volt.setMaxWidth(80.0);
        
        acGrid.add(lblVolt, 0, 1);
        acGrid.add(volt, 1, 1);
        acGrid.add(unit1, 2, 1);
        acGrid.add(new Label(" "), 0, 2);
        
        lblCurrentHigh = new Label("Current high limit: ");
        Label unit2 = new Label(" mA");
        currentHigh = new TextField();
        currentHigh.setMaxWidth(80.0);
        
        acGrid.add(lblCurrentHigh, 0, 3);
        acGrid.add(currentHigh, 1, 3);
        acGrid.add(unit2, 2, 3);
        acGrid.add(new Label(" "), 0, 4);
        
        lblCurrentLow = new Label("Current low limit: ");
        Label unit3 = new Label(" mA");
        currentLow = new TextField();
        currentLow.setMaxWidth(80.0);
        
        acGrid.add(lblCurrentLow, 0, 5);
        acGrid.add(currentLow, 1, 5);
        acGrid.add(unit3, 2, 5);
        acGrid.add(new Label(" "), 0, 6);
        
        lblRamp = new Label("Ramp:");
        ramp = new CheckBox();
        // Enables the rise and fall fields only while the checkbox is ticked. setDevParamsAC sends
        // their text only in that state and otherwise sends 0 for both.
        ramp.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
               if(!ramp.isSelected()){
                   rise.setDisable(true);
                   fall.setDisable(true);
               }
               else{
                   rise.setDisable(false);
                   fall.setDisable(false);
               }
            }
        });
        
        acGrid.add(lblRamp, 0, 7);
        acGrid.add(ramp, 1, 7);
        acGrid.add(new Label(" "), 0, 8);
        
        lblRise = new Label("Rise:");
        Label unit4 = new Label(" s");
        rise = new TextField();
        rise.setMaxWidth(80.0);
        // Starts disabled to match the checkbox, which starts unticked.
        rise.setDisable(true);
        
        acGrid.add(lblRise, 0, 9);
        acGrid.add(rise, 1, 9);
        acGrid.add(unit4, 2, 9);
        acGrid.add(new Label(" "), 0, 10);
        
        lblTime = new Label("Test Time:");
        Label unit5 = new Label(" s");
        time = new TextField();
        time.setMaxWidth(80.0);
        
        acGrid.add(lblTime, 0, 11);
        acGrid.add(time, 1, 11);
        acGrid.add(unit5, 2, 11);
        acGrid.add(new Label(" "), 0, 12);
        
        lblFall = new Label("Fall:");
        Label unit6 = new Label(" s");
        fall = new TextField();
        fall.setMaxWidth(80.0);
        fall.setDisable(true);
        
        acGrid.add(lblFall, 0, 13);
        acGrid.add(fall, 1, 13);
        acGrid.add(unit6, 2, 13);
        acGrid.add(new Label(" "), 0, 14);
        
        lblFrequ = new Label("Frequency:");
        // The untyped combo box holds display strings. setDevParamsAC cuts the last two characters
        // off the selected text, so each item must end in a two-letter suffix such as "Hz".
        frequ = new ComboBox();
        frequ.getItems().add("50Hz");
        frequ.getItems().add("60Hz");
        frequ.setMinWidth(82.0);
        // Selects the first item, "50Hz", so the value is never null when Start reads it.
        frequ.setValue(frequ.getItems().get(0));
        
        acGrid.add(lblFrequ, 0, 15);
        acGrid.add(frequ, 1, 15);
        
        HBox acCtl = new HBox();
        acCtl.setAlignment(Pos.CENTER);
        acCtl.setSpacing(1.0);

        //Buttons Start, Stop, Clear

        //Start button
        Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        // getResource returns null if the image is missing from the class path, and toExternalForm
        // would then throw, failing the whole constructor.
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);
        Button start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        start.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Only the port state and the voltage and two limit fields are checked here. The
                // time, rise and fall fields are sent as typed, even when empty.
                if(spHandler.serialPortOpen  && !volt.getText().isEmpty()
                        && !currentHigh.getText().isEmpty() && !currentLow.getText().isEmpty()){
                    
                    //Setting VALUES
                    run = false;
                    // The table and chart must be cleared before the thread starts. clearChart
                    // creates the series1 and series2 objects that createChart and initChart use.
                    clearTable();
                    clearChart();
                    // Sets the quantity names before setTableCols, which reads them through
                    // getFunc to title the value columns, here "U" and "I".
                    tblValues.setFunc("U", "I");
                    // Runs on the JavaFX thread and sleeps between commands, so the window does
                    // not respond for about 1.7 s. A non-numeric limit throws
                    // NumberFormatException out of this handler, after the earlier commands have
                    // been sent.
                    setDevParamsAC();
                    tblValues.startFetch();
                    // Also sets the row unit to "s". createChart later reads it back as the x-axis
                    // label.
                    setTableCols("time");
                    
                    // Set to true before the thread starts, because the thread loop checks run
                    // first and would otherwise exit at once.
                    run = true;
                    Test fetch = new Test();
                    tblValues.setModInc(1.0, 1.0);
                    fetch.start();
                }
                else if(!spHandler.serialPortOpen){
                    // The port check is repeated here because the first branch can fail either for
                    // a closed port or for an empty field.
                    new NoConnection();
                }
                else{
                    new NoTestValues();
                }
            }
        });

        //Stop button
        Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        stop.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The stop command goes out at once, and the Test thread sends it again when its
                // loop notices run is false.
                run = false;
                pause = false;
                spHandler.sendSerialPort(":SOUR:SAFE:STOP\n");
                tblValues.stopFetch();
            }
        });
        
        //Clear button
        Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear", clear_imageView);
        clear.setId("CtlButton");
        clear.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Clears only what is stored and shown. Nothing is sent to the device, so a
                // running test keeps going.
                clearTable();
                clearChart();
                clearDisplay();
            }
        });
        
        acCtl.getChildren().add(start);
        acCtl.getChildren().add(stop);
        acCtl.getChildren().add(clear);

        //Adding grids and buttons to control pane
        controlAC.getChildren().add(acGrid);
        // The growable spacers above and below the button row take up the spare height, so the
        // buttons sit centred below the grid.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        Region spacer1 = new Region();
        VBox.setVgrow(spacer1, Priority.ALWAYS);
        controlAC.getChildren().add(spacer);
        controlAC.getChildren().add(acCtl);
        controlAC.getChildren().add(spacer1);
        //Preperation control________________END
        
        
        //*************DC MODE********************//
        
        //Preperation control________________START
        
        
        DC.setText("DC Test");
        // The DC pane repeats the AC layout without the frequency row. The unit label variables
        // are reused for new Label objects.
        DC.setContent(controlDC);
  
        lblVolt_dc = new Label("Voltage:");
        unit1 = new Label(" V");
        volt_dc = new TextField();
        volt_dc.setMaxWidth(80.0);
        
        dcGrid.add(lblVolt_dc, 0, 1);
        dcGrid.add(volt_dc, 1, 1);
        dcGrid.add(unit1, 2, 1);
        dcGrid.add(new Label(" "), 0, 2);
        
        lblCurrentHigh_dc = new Label("Current high limit: ");
        unit2 = new Label(" mA");
        currentHigh_dc = new TextField();
        currentHigh_dc.setMaxWidth(80.0);
        
        dcGrid.add(lblCurrentHigh_dc, 0, 3);
        dcGrid.add(currentHigh_dc, 1, 3);
        dcGrid.add(unit2, 2, 3);
        dcGrid.add(new Label(" "), 0, 4);
        
        lblCurrentLow_dc = new Label("Current low limit: ");
        unit3 = new Label(" mA");
        currentLow_dc = new TextField();
        currentLow_dc.setMaxWidth(80.0);
        
        dcGrid.add(lblCurrentLow_dc, 0, 5);
        dcGrid.add(currentLow_dc, 1, 5);
        dcGrid.add(unit3, 2, 5);
        dcGrid.add(new Label(" "), 0, 6);
        
        lblRamp_dc = new Label("Ramp:");
        ramp_dc = new CheckBox();
        ramp_dc.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
               if(!ramp_dc.isSelected()){
                   rise_dc.setDisable(true);
                   fall_dc.setDisable(true);
               }
               else{
                   rise_dc.setDisable(false);
                   fall_dc.setDisable(false);
               }
            }
        });
        
        dcGrid.add(lblRamp_dc, 0, 7);
        dcGrid.add(ramp_dc, 1, 7);
        dcGrid.add(new Label(" "), 0, 8);
        
        lblRise_dc = new Label("Rise:");
        unit4 = new Label(" s");
        rise_dc = new TextField();
        rise_dc.setMaxWidth(80.0);
        rise_dc.setDisable(true);
        
        dcGrid.add(lblRise_dc, 0, 9);
        dcGrid.add(rise_dc, 1, 9);
        dcGrid.add(unit4, 2, 9);
        dcGrid.add(new Label(" "), 0, 10);
        
        lblTime_dc = new Label("Test Time:");
        unit5 = new Label(" s");
        time_dc = new TextField();
        time_dc.setMaxWidth(80.0);
        
        dcGrid.add(lblTime_dc, 0, 11);
        dcGrid.add(time_dc, 1, 11);
        dcGrid.add(unit5, 2, 11);
        dcGrid.add(new Label(" "), 0, 12);
        
        lblFall_dc = new Label("Fall:");
        unit6 = new Label(" s");
        fall_dc = new TextField();
        fall_dc.setMaxWidth(80.0);
        fall_dc.setDisable(true);
        
        dcGrid.add(lblFall_dc, 0, 13);
        dcGrid.add(fall_dc, 1, 13);
        dcGrid.add(unit6, 2, 13);
        dcGrid.add(new Label(" "), 0, 14);
        
        HBox dcCtl = new HBox();
        dcCtl.setAlignment(Pos.CENTER);
        dcCtl.setSpacing(1.0);

        //Buttons Start, Stop, Clear

        //Start button
        Image start_image_dc = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView_dc = new ImageView();
        start_imageView_dc.setImage(start_image_dc);
        Button start_dc = new Button("Start", start_imageView_dc);
        start_dc.setId("CtlButton");
        start_dc.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // This follows the same sequence as the AC Start handler, but setDevParamsDC sends
                // the settings and the quantities are again "U" and "I".
                if(spHandler.serialPortOpen  && !volt_dc.getText().isEmpty()
                        && !currentHigh_dc.getText().isEmpty() && !currentLow_dc.getText().isEmpty()){
                    
                    //Setting VALUES
                    run = false;
                    clearTable();
                    clearChart();
                    tblValues.setFunc("U", "I");
                    // Sleeps about 0.9 s on the JavaFX thread: 300 ms after the first command and
                    // 100 ms after each of the six that follow.
                    setDevParamsDC();
                    tblValues.startFetch();
                    setTableCols("time");
                    
                    run = true;
                    Test fetch = new Test();
                    tblValues.setModInc(1.0, 1.0);
                    fetch.start();
                }
                else if(!spHandler.serialPortOpen){
                    new NoConnection();
                }
                else{
                    new NoTestValues();
                }
            }
        });

        //Stop button
        Image stop_image_dc = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView_dc = new ImageView();
        stop_imageView_dc.setImage(stop_image_dc);
        Button stop_dc = new Button("Stop", stop_imageView_dc);
        stop_dc.setId("CtlButton");
        stop_dc.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                run = false;
                pause = false;
                spHandler.sendSerialPort(":SOUR:SAFE:STOP\n");
                tblValues.stopFetch();
            }
        });
        
        //Clear button
        Image clear_image_dc = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView_dc = new ImageView();
        clear_imageView_dc.setImage(clear_image_dc);
        Button clear_dc = new Button("Clear", clear_imageView_dc);
        clear_dc.setId("CtlButton");
        clear_dc.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                clearTable();
                clearChart();
                clearDisplay();
            }
        });
        
        dcCtl.getChildren().add(start_dc);
        dcCtl.getChildren().add(stop_dc);
        dcCtl.getChildren().add(clear_dc);

        //Adding grids and buttons to control pane
        controlDC.getChildren().add(dcGrid);
        Region spacer0 = new Region();
        VBox.setVgrow(spacer0, Priority.ALWAYS);
        Region spacer11 = new Region();
        VBox.setVgrow(spacer11, Priority.ALWAYS);
        controlDC.getChildren().add(spacer0);
        controlDC.getChildren().add(dcCtl);
        controlDC.getChildren().add(spacer11);
        
        //Preperation control________________END
        
        //*************IR MODE********************//
        
        //Preperation control________________START
        
        
        IR.setText("IR Test");
        IR.setContent(controlIR);
  
        lblVolt_ir = new Label("Voltage:");
        unit1 = new Label(" V");
        volt_ir = new TextField();
        volt_ir.setMaxWidth(80.0);
        
        irGrid.add(lblVolt_ir, 0, 1);
        irGrid.add(volt_ir, 1, 1);
        irGrid.add(unit1, 2, 1);
        irGrid.add(new Label(" "), 0, 2);
        
        // The limit fields in this pane are sent to setDevParamsIR as resistance limits and
        // display the " GΩ" unit.
        lblResistanceHigh_ir = new Label("Current high limit: ");
        unit2 = new Label(" GΩ");
        resistanceHigh_ir = new TextField();
        resistanceHigh_ir.setMaxWidth(80.0);
        
        irGrid.add(lblResistanceHigh_ir, 0, 3);
        irGrid.add(resistanceHigh_ir, 1, 3);
        irGrid.add(unit2, 2, 3);
        irGrid.add(new Label(" "), 0, 4);
        
        lblResistanceLow_ir = new Label("Current low limit: ");
        unit3 = new Label(" GΩ");
        resistanceLow_ir = new TextField();
        resistanceLow_ir.setMaxWidth(80.0);
        
        irGrid.add(lblResistanceLow_ir, 0, 5);
        irGrid.add(resistanceLow_ir, 1, 5);
        irGrid.add(unit3, 2, 5);
        irGrid.add(new Label(" "), 0, 6);
        
        lblRamp_ir = new Label("Ramp:");
        ramp_ir = new CheckBox();
        ramp_ir.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
               if(!ramp_ir.isSelected()){
                   rise_ir.setDisable(true);
                   fall_ir.setDisable(true);
               }
               else{
                   rise_ir.setDisable(false);
                   fall_ir.setDisable(false);
               }
            }
        });
        
        irGrid.add(lblRamp_ir, 0, 7);
        irGrid.add(ramp_ir, 1, 7);
        irGrid.add(new Label(" "), 0, 8);
        
        lblRise_ir = new Label("Rise:");
        unit4 = new Label(" s");
        rise_ir = new TextField();
        rise_ir.setMaxWidth(80.0);
        rise_ir.setDisable(true);
        
        irGrid.add(lblRise_ir, 0, 9);
        irGrid.add(rise_ir, 1, 9);
        irGrid.add(unit4, 2, 9);
        irGrid.add(new Label(" "), 0, 10);
        
        lblTime_ir = new Label("Test Time:");
        unit5 = new Label(" s");
        time_ir = new TextField();
        time_ir.setMaxWidth(80.0);
        
        irGrid.add(lblTime_ir, 0, 11);
        irGrid.add(time_ir, 1, 11);
        irGrid.add(unit5, 2, 11);
        irGrid.add(new Label(" "), 0, 12);
        
        lblFall_ir = new Label("Fall:");
        unit6 = new Label(" s");
        fall_ir = new TextField();
        fall_ir.setMaxWidth(80.0);
        fall_ir.setDisable(true);
        
        irGrid.add(lblFall_ir, 0, 13);
        irGrid.add(fall_ir, 1, 13);
        irGrid.add(unit6, 2, 13);
        
        HBox irCtl = new HBox();
        irCtl.setAlignment(Pos.CENTER);
        irCtl.setSpacing(1.0);

        //Buttons Start, Stop, Clear

        //Start button
        Image start_image_ir = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView_ir = new ImageView();
        start_imageView_ir.setImage(start_image_ir);
        Button start_ir = new Button("Start", start_imageView_ir);
        start_ir.setId("CtlButton");
        start_ir.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The same start sequence again, checking the IR voltage and the two resistance
                // fields.
                if(spHandler.serialPortOpen  && !volt_ir.getText().isEmpty()
                        && !resistanceHigh_ir.getText().isEmpty() && !resistanceLow_ir.getText().isEmpty()){
                    
                    //Setting VALUES
                    run = false;
                    clearTable();
                    clearChart();
                    // The second quantity here is "R". createChart then labels the second y axis
                    // "Ω", and setDisplayPrarams shows "R" in the first display row.
                    tblValues.setFunc("U", "R");
                    setDevParamsIR();
                    tblValues.startFetch();
                    setTableCols("time");
                    
                    run = true;
                    Test fetch = new Test();
                    tblValues.setModInc(1.0, 1.0);
                    fetch.start();
                }
                else if(!spHandler.serialPortOpen){
                    new NoConnection();
                }
                else{
                    new NoTestValues();
                }
            }
        });

        //Stop button
        Image stop_image_ir = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView_ir = new ImageView();
        stop_imageView_ir.setImage(stop_image_ir);
        Button stop_ir = new Button("Stop", stop_imageView_ir);
        stop_ir.setId("CtlButton");
        stop_ir.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                run = false;
                pause = false;
                spHandler.sendSerialPort(":SOUR:SAFE:STOP\n");
                tblValues.stopFetch();
            }
        });
        
        //Clear button
        Image clear_image_ir = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView_ir = new ImageView();
        clear_imageView_ir.setImage(clear_image_ir);
        Button clear_ir = new Button("Clear", clear_imageView_ir);
        clear_ir.setId("CtlButton");
        clear_ir.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                clearTable();
                clearChart();
                clearDisplay();
            }
        });
        
        irCtl.getChildren().add(start_ir);
        irCtl.getChildren().add(stop_ir);
        irCtl.getChildren().add(clear_ir);

        //Adding grids and buttons to control pane
        controlIR.getChildren().add(irGrid);
        Region spacer00 = new Region();
        VBox.setVgrow(spacer00, Priority.ALWAYS);
        Region spacer111 = new Region();
        VBox.setVgrow(spacer111, Priority.ALWAYS);
        controlIR.getChildren().add(spacer00);
        controlIR.getChildren().add(irCtl);
        controlIR.getChildren().add(spacer111);
        
        //Preperation control________________END
        
        
        
        
        modes.getPanes().addAll(AC);
        
        // The column titles start empty and are set by setTableCols on Start. tableToCSV copies
        // them as the CSV header.
        modCol = new TableColumn<>("");
        value1Col = new TableColumn<>("");
        value2Col = new TableColumn<>("");
        modCol.setMinWidth(80.0);
        value1Col.setMinWidth(180.0);
        value2Col.setMinWidth(180.0);
        
        table.getColumns().addAll(modCol, value1Col, value2Col);
                
        // PropertyValueFactory finds the mod, value1 and value2 properties of each TableValue by
        // reflection. If a name is misspelled, the cells stay empty and no error is raised.
        modCol.setCellValueFactory(new PropertyValueFactory<TableValue, String>("mod"));
        value1Col.setCellValueFactory(new PropertyValueFactory<TableValue, String>("value1"));
        value2Col.setCellValueFactory(new PropertyValueFactory<TableValue, String>("value2"));

        //Data Representation panel

        display = new VBox();
        // The display has four rows: current or resistance, voltage, time, and a status word.
        // pass, fail, test and clearDisplay restyle all of them together.
        HBox sectionIBox = new HBox();
        sectionIBox.setStyle("-fx-boder-style: solid; -fx-border-color: #939498;");
        lblI = new Label("     I");
        lblI.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        // These placeholder texts match the ones clearDisplay restores.
        lblIVal = new Label("0,0 A");
        lblIVal.setStyle("-fx-text-fill: #939498; -fx-font-size: 48px;");
        sectionIBox.getChildren().add(lblI);
        Region spacerI = new Region();
        HBox.setHgrow(spacerI, Priority.ALWAYS);
        sectionIBox.getChildren().add(spacerI);
        sectionIBox.getChildren().add(lblIVal);
        Region spacerI1 = new Region();
        HBox.setHgrow(spacerI1, Priority.ALWAYS);
        sectionIBox.getChildren().add(spacerI1);

        HBox sectionUBox = new HBox();
        sectionUBox.setStyle("-fx-boder-style: solid; -fx-border-color: #939498;");
        lblU = new Label("    U");
        lblU.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        lblUVal = new Label("0,0 V");
        lblUVal.setStyle("-fx-text-fill: #939498; -fx-font-size: 48px;");
        sectionUBox.getChildren().add(lblU);
        Region spacerU = new Region();
        HBox.setHgrow(spacerU, Priority.ALWAYS);
        sectionUBox.getChildren().add(spacerU);
        sectionUBox.getChildren().add(lblUVal);
        Region spacerU1 = new Region();
        HBox.setHgrow(spacerU1, Priority.ALWAYS);
        sectionUBox.getChildren().add(spacerU1);

        HBox sectionTBox = new HBox();
        sectionTBox.setStyle("-fx-boder-style: solid; -fx-border-color: #939498;");
        lblT = new Label("     t");
        lblT.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        lblTVal = new Label("0 s");
        lblTVal.setStyle("-fx-text-fill: #939498; -fx-font-size: 48px;");
        sectionTBox.getChildren().add(lblT);
        Region spacerT = new Region();
        HBox.setHgrow(spacerT, Priority.ALWAYS);
        sectionTBox.getChildren().add(spacerT);
        sectionTBox.getChildren().add(lblTVal);
        Region spacerT1 = new Region();
        HBox.setHgrow(spacerT1, Priority.ALWAYS);
        sectionTBox.getChildren().add(spacerT1);

        HBox sectionJBox = new HBox();
        sectionJBox.setStyle("-fx-boder-style: solid; -fx-border-color: #939498;");
        // This status label has no spacer before it other than spacerJ, so it is centred rather
        // than left-aligned like the other rows.
        lblJ = new Label("READY");
        lblJ.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        Region spacerJ = new Region();
        HBox.setHgrow(spacerJ, Priority.ALWAYS);
        sectionJBox.getChildren().add(spacerJ);
        sectionJBox.getChildren().add(lblJ);
        Region spacerJ1 = new Region();
        HBox.setHgrow(spacerJ1, Priority.ALWAYS);
        sectionJBox.getChildren().add(spacerJ1);

        display.getChildren().add(sectionIBox);
        display.getChildren().add(sectionUBox);
        display.getChildren().add(sectionTBox);
        display.getChildren().add(sectionJBox);

        // The display sits left of the table in the lower split pane.
        tablePane.getItems().add(display);
        tablePane.getItems().add(table);

        lineChart.setId("diagram");
        lineChart1.setId("diagram1");
        
        chartPane.getItems().add(lineChart);
        chartPane.getItems().add(lineChart1);

        // Fixing both the minimum and maximum width at 260 keeps the control column from resizing
        // when the split divider is dragged.
        modes.setMinWidth(260.0);
        modes.setMaxWidth(260.0);
        modes.setExpandedPane(AC);

        getItems().add(modes);

        // The vertical orientation places the charts above the display and table.
        dataView.orientationProperty().setValue(Orientation.VERTICAL);
        dataView.getItems().add(chartPane);
        dataView.getItems().add(tablePane);

        getItems().add(dataView);

    }

    //Save data to the file
    public void save(){
        // modes must already be in a scene and window, or getScene returns null and showing the
        // dialog fails.
        FileChooser fileChooser = new FileChooser();
        
        //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        // The filter limits the files offered but does not add ".csv" to a typed name.
        fileChooser.getExtensionFilters().add(extFilter);
        
        //Set default filename and extension
        fileChooser.setInitialFileName("*.csv");
        
        //Show save dialog
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow());
        // showSaveDialog returns null when the user cancels, and then nothing is written.
        if (file != null){
            // Exports the rows held by tblValues, which are the same rows the table shows.
            Exporter.writeFile(tableToCSV(tblValues.getValues()), file);
        }
    }

    //Change language
    public void changeLang(Locale locale){
        
        // The bundle is looked up for the new default locale, so the default must be set first.
        // getBundle throws MissingResourceException if no bundle matches at all.
        Locale.setDefault(locale);
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        
        // getString throws MissingResourceException for any absent key, and the labels before that
        // key keep their new text. Only the field labels are translated. Buttons, pane titles, the
        // display and the table columns keep their text.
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

    }
    
    //Convert table values to CSV text
    private String tableToCSV(ArrayList<TableValue> tab){
        // Writes a header row from the current column titles, then one line per row with three
        // fields joined by commas and no quoting. With time mode and U and I, the header is
        // "Time,U,I".
        StringBuilder csv = new StringBuilder();
        
        // Until Start has run, the titles are empty and the header is just ",,".
        csv.append(modCol.getText());
        csv.append(",");
        csv.append(value1Col.getText());
        csv.append(",");
        csv.append(value2Col.getText());
        csv.append("\n");
        
        // An empty list gives only the header line.
        for(TableValue val: tab){
            
            csv.append(val.getMod());
            csv.append(",");
            csv.append(val.getValue1());
            csv.append(",");
            csv.append(val.getValue2());
            csv.append("\n");
        }
        return csv.toString();
    }
    
    //Set table columns
    private void setTableCols(String mod){
        // Gets the two quantity names; the code indexes func[0] and func[1] without a length
        // check.
        String[] func = tblValues.getFunc();
        // Only the "time" mode is handled. Any other mode string leaves the first column title and
        // the unit unchanged.
        if(mod.equals("time")){
            modCol.setText("Time");
            tblValues.setModUnit("s");
        }
        
        value1Col.setText(func[0]);
        value2Col.setText(func[1]);
    }

    //Set values in table
    private void setTableValuesAuto(){
        // Rebuilds the table's list around tblValues' own list on every call, so rows added since
        // the last call appear without being copied.
        ObservableList<TableValue> values = FXCollections.observableList(tblValues.getValues());
        table.setItems(values);
        // Asking to scroll to the size, one past the last index, keeps the newest row in view as
        // rows are added each second.
        table.scrollTo(table.getItems().size());
    }

    //Clearing table
    private void clearTable(){
        // Resets the stored rows, then rebuilds the table so the empty list shows.
        tblValues.resetValues();
        setTableValuesAuto();
    }
    
    //Add new values to the chart series
    private void initChart(){
        // Removes the points already plotted from the fetched list, then adds the rest, so each
        // call appends only new points. With 5 plotted and 6 fetched, one point is added.
        ArrayList<XYChart.Data> chartVal1 = tblValues.getChartValues1();
        chartVal1.removeAll(series1 .getData());
        series1.getData().addAll(chartVal1);
        // The second series is filled only when the second column has a title. setTableCols always
        // sets one on Start, so before any Start only the first series would get data.
        if(!value2Col.getText().equals("")){
            ArrayList<XYChart.Data> chartVal2 = tblValues.getChartValues2();
            chartVal2.removeAll(series2 .getData());
            series2.getData().addAll(chartVal2);
        }
    }
    
    //Clear the chart
    private void clearChart(){

        // Fresh series objects and fresh data lists drop all old points at once. The names stay
        // unset until createChart runs.
        series1 = new XYChart.Series();
        series2 = new XYChart.Series();
        ObservableList<XYChart.Series<Number, Number>> ser1 = FXCollections.observableArrayList();
        ser1.add(series1);
        ObservableList<XYChart.Series<Number, Number>> ser2 = FXCollections.observableArrayList();
        ser2.add(series2);
        // Each chart gets its own list holding one series, so the first quantity goes to lineChart
        // and the second to lineChart1.
        lineChart.setData(ser1);
        lineChart1.setData(ser2);
    }
    
    //Set chart series names and axis labels
    public void createChart(String caption){
        // Must run after setTableCols and clearChart, because it reads the column titles and the
        // current series objects. The Test thread posts it first for that reason.
        String[] func = tblValues.getFunc();
        // The caption is placed before the column title: "Time, " and "U" give "Time, U".
        series1.setName(caption + value1Col.getText());
        series2.setName(caption + value2Col.getText());
        
        yAxis.setLabel("V");
        // The left chart is always labelled "V". The right chart is labelled "A" for a current
        // quantity and "Ω" otherwise, matching the "I" or "R" name set by Start.
        if(func[1].equals("I")){
            yAxis1.setLabel("A");
        }else{
            yAxis1.setLabel("Ω");
        }
        xAxis.setLabel(tblValues.getModUnit());
        xAxis1.setLabel(tblValues.getModUnit());
    }

    //Set mode and parameters
    private void setDevParamsAC(){
        // Sends the mode command, then the step settings one at a time, with a pause after each
        // write. Each setting is built from the current field text, plus a newline.
        try{
            // The pause after this first command is 1000 ms, longer than the 100 ms used between
            // the later ones.
            spHandler.sendSerialPort(":ALLSET3 1,0,0,0,0,0,0,0,0,0,0,0\n");
            Thread.sleep(1000);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:LEV " + volt.getText()+ "\n");
            Thread.sleep(100);
            // The field is in mA and the command is sent with the value divided by 1000.0. For
            // example, 5 becomes 0.005 in the command.
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:LIM:HIGH " + Double.parseDouble(currentHigh.getText()) / 1000.0 + "\n");
            Thread.sleep(100);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:LIM:LOW " + Double.parseDouble(currentLow.getText()) / 1000.0 + "\n");
            Thread.sleep(100);
            // Ramp times are sent only when the box is ticked. Otherwise both are sent as 0, even
            // if the disabled fields still hold text.
            if(ramp.isSelected()){
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:RAMP " + rise.getText() + "\n");
               Thread.sleep(100);
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:FALL " + fall.getText()+ "\n");
               Thread.sleep(100);
            }
            else{
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:RAMP 0\n");
               Thread.sleep(100);
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:FALL 0\n");
               Thread.sleep(100);
            }
            
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:TEST " + time.getText() + "\n");
            Thread.sleep(100);
            // Cuts the last two characters off the selected item, so "60Hz" is sent as "60".
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:FREQ " + frequ.getValue().toString().substring(0, frequ.getValue().toString().length() - 2) + "\n");
            Thread.sleep(100);
           
        }catch(InterruptedException ex){
            // Only an interrupted sleep is caught. The commands sent before it stay in effect and
            // the rest are skipped.
            Logger.getLogger(ST9201C.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    //Set mode and parameters
    private void setDevParamsDC(){
        try{
            // The DC sequence matches the AC one, without the frequency setting and with a 300 ms
            // pause after the mode command.
            spHandler.sendSerialPort(":ALLSET3 2,0,0,0,0,0,0,0,0,0,0,0\n");
            Thread.sleep(300);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:LEV " + volt_dc.getText()+ "\n");
            Thread.sleep(100);
            // The mA input is divided by 1000.0 as in AC mode: 20 becomes 0.02.
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:LIM:HIGH " + Double.parseDouble(currentHigh_dc.getText()) / 1000.0 + "\n");
            Thread.sleep(100);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:LIM:LOW " + Double.parseDouble(currentLow_dc.getText()) / 1000.0 + "\n");
            Thread.sleep(100);
            if(ramp_dc.isSelected()){
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:RAMP " + rise_dc.getText() + "\n");
               Thread.sleep(100);
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:FALL " + fall_dc.getText() + "\n");
               Thread.sleep(100);
            }
            else{
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:RAMP 0\n");
               Thread.sleep(100);
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:FALL 0\n");
               Thread.sleep(100);
            }
            // The test time is always sent last, whether or not ramp is ticked.
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:TEST " + time_dc.getText() + "\n");
            Thread.sleep(100);
        }catch(InterruptedException ex){
            Logger.getLogger(ST9201C.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    //Set mode and parameters
    private void setDevParamsIR(){
        try{
            // The IR sequence matches the DC one, but it uses the resistance fields and the IR
            // command path.
            spHandler.sendSerialPort(":ALLSET3 3,0,0,0,0,0,0,0,0,0,0\n");
            Thread.sleep(300);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:LEV " + volt_ir.getText()+ "\n");
            Thread.sleep(100);
            // The GΩ field value is divided by 1000.0 before sending, so 2 becomes 0.002 in the
            // command.
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:LIM:HIGH " + Double.parseDouble(resistanceHigh_ir.getText()) / 1000.0 + "\n");
            Thread.sleep(100);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:LIM:LOW " + Double.parseDouble(resistanceLow_ir.getText()) / 1000.0 + "\n");
            Thread.sleep(100);
            if(ramp_ir.isSelected()){
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:RAMP " + rise_ir.getText() + "\n");
               Thread.sleep(100);
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:FALL " + fall_ir.getText() + "\n");
               Thread.sleep(100);
            }
            else{
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:RAMP 0\n");
               Thread.sleep(100);
               spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:FALL 0\n");
               Thread.sleep(100);
            }
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:TEST " + time_ir.getText() + "\n");
            Thread.sleep(100);
        }catch(InterruptedException ex){
            Logger.getLogger(ST9201C.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    //Show the measured time, voltage and current/resistance values
    public void setDisplayPrarams(String t, String u, String i){
        // Changes controls, so callers on other threads must go through Platform.runLater.
        String[] func = tblValues.getFunc();
        if(func[1].equals("I")){
            lblI.setText("     I");
        }else{
            lblI.setText("    R");
        }
        // The values are shown exactly as passed, with no formatting or unit added here.
        lblIVal.setText(i);
        lblUVal.setText(u);
        lblTVal.setText(t);
    }
    
    //Clear display
    private void clearDisplay(){
        // Restores the white background, grey text and the placeholder values. The first row's
        // letter is left as it was, so an IR run still shows R.
        display.setStyle("-fx-background-color: #ffffff");
        lblIVal.setText("0,0 A");
        lblUVal.setText("0,0 V");
        lblTVal.setText("0 s");
        lblI.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
        lblIVal.setStyle("-fx-text-fill: #939498;-fx-font-size: 48px;");
        lblU.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
        lblUVal.setStyle("-fx-text-fill: #939498;-fx-font-size: 48px;");
        lblT.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
        lblTVal.setStyle("-fx-text-fill: #939498;-fx-font-size: 48px;");
        lblJ.setText("READY");
        lblJ.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
    }
    
    //Pass display
    public void pass(){
        // The green background and white text on all labels mark a passed test.
        display.setStyle("-fx-background-color: green;");
        lblI.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 52px;");
        lblIVal.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 48px;");
        lblU.setStyle("-fx-text-fill: white;-fx-font-size: 52px;");
        lblUVal.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 48px;");
        lblT.setStyle("-fx-text-fill: white;-fx-font-size: 52px;");
        lblTVal.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 48px;");
        lblJ.setText("PASS");
        lblJ.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 52px;");
    }
    
    //Fail display
    public void fail(){
        // The same white-text layout as pass, on a red background, with FAIL as the status.
        display.setStyle("-fx-background-color: #dc0101;");
        lblI.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 52px;");
        lblIVal.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 48px;");
        lblU.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 52px;");
        lblUVal.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 48px;");
        lblT.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 52px;");
        lblTVal.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 48px;");
        lblJ.setText("FAIL");
        lblJ.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 52px;");
    }
    
    //Test display
    public void test(){
        // A yellow background and grey text, with TEST as the status, shown while a test is
        // running.
        display.setStyle("-fx-background-color: #e6e600;");
        lblI.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
        lblIVal.setStyle("-fx-text-fill: #939498;-fx-font-size: 48px;");
        lblU.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
        lblUVal.setStyle("-fx-text-fill: #939498;-fx-font-size: 48px;");
        lblT.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
        lblTVal.setStyle("-fx-text-fill: #939498;-fx-font-size: 48px;");       
        lblJ.setText("TEST");
        lblJ.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
    }
    
    //Stopping fetch
    public void stopFETCH(){
        // The thread loop ends at its next check, within about one second. It then stops fetching
        // and sends the stop command itself.
        run = false;
    }

    //_____________________________Thread for FETCH operation_____________________
    class Test extends Thread{

        /**
         * Goes up by one on each loop pass.
         */
        double startTime = 1.0;
        /**
         * Runs on its own thread. Every change to controls is posted through Platform.runLater,
         * and only the serial writes and the sleep happen on this thread.
         */
        @Override
        public void run(){
            try{                    
                // Posted before the start command, so the series names and axis labels are set
                // before the first refresh, which is also posted later on the same JavaFX thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        createChart("Time, ");
                    }
                });
                // The device is started only after setDevParams has returned in the Start handler.
                spHandler.sendSerialPort(":SOUR:SAFE:START\n");

                // Sends one query, waits one second, then refreshes. The reply is not read here,
                // and the table and chart are rebuilt from tblValues.
                while(run){
                    spHandler.sendSerialPort(":TEST:FETCH2?\n");
                    startTime++;
                    // The one-second pause sets both the query rate and the longest delay before a
                    // cleared run flag is noticed.
                    sleep(1000);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            setTableValuesAuto();
                            initChart();
                        }
                    });
                }
                // Runs after every normal loop exit, including one caused by the Stop button, so
                // the device can get a second stop command.
                tblValues.stopFetch();
                // If the sleep is interrupted, the catch below is reached first and this stop
                // command is not sent.
                spHandler.sendSerialPort(":SOUR:SAFE:STOP\n");

            }catch(InterruptedException e){

            }
        }
    }
}
