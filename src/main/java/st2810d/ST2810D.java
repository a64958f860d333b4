/*
 * Builds the control and display pane for a serial-connected measuring device: an accordion with a
 * parameter form and a data-logging form on the left, and two line charts above a value table on
 * the right. The Set button sends the chosen parameters from a SetParams thread. Start checks the
 * logging fields, queries the device with PARA? and starts a FetchData thread that sends FETC?
 * once per increment and then refreshes the table and both charts on the FX thread from the values
 * tblValues has gathered. The run and pause flags are shared between the buttons and that thread,
 * and series1/series2 are replaced by clearChart, which must run before createChart or initChart.
 * save() exports the table as CSV.
 */
package st2810d;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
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
import selrodor.error.noValidValues.NoValidValues;
import selrodor.tableValue.TableValue;
import selrodor.utils.Exporter;

/**
 * Left item is the fixed-width accordion; right item is dataView, a vertical split of the charts
 * and the table.
 */
public class ST2810D extends SplitPane {

    TableValues tblValues;
    SerialPortHandler spHandler;
    Accordion modes;
    TitledPane log;
    TitledPane fqs;
    TitledPane params;
    VBox controlLog;
    VBox controlFqs;
    VBox controlParams;
    SplitPane dataView;
    BorderPane tablePane;
    SplitPane chartPane;
    TableView<TableValue> table;
    ToolBar tblToolBar;
    ToolBar chartToolBar;
    
    Label lblTestTime;
    TextField testTime;
    Label lblIncrement;
    TextField increment;
    Label lblUnit;
    ComboBox unit;
    
    Label lblStartFrq;
    TextField startFrq;
    Label lblStopFrq;
    TextField stopFrq;
    Label lblFrqInc;
    TextField frqInc;
    Label lblMeasSpeed;
    ComboBox measSpeed;
    
    Label lblMeasSpeedP;
    ComboBox measSpeedP;
    Label lblFunc;
    ComboBox func;
    Label lblFrq;
    ComboBox frq;
    Label lblFrqUnit;
    ComboBox frqUnit;
    Label lblLevel;
    ComboBox level;
    Label lblRange;
    ComboBox range;
    Label lblBIAS;
    ComboBox bIAS;
    Label lblBIASvOLT;
    ComboBox bIASvOLT;
    Button set;
    
    TableColumn<TableValue, String> modCol;
    TableColumn<TableValue, String> value1Col;
    TableColumn<TableValue, String> value2Col;
    
    final NumberAxis xAxis;
    final NumberAxis yAxis;
    final NumberAxis xAxis1;
    final NumberAxis yAxis1;
    final LineChart<Number,Number> lineChart;
    final LineChart<Number,Number> lineChart1;
    XYChart.Series series1;
    XYChart.Series series2;
    Button switchSeries;
    
    /**
     * run is cleared by Pause and Stop and read by FetchData on its own thread, so a run ends
     * after the increment it is waiting out; pause marks that the last run was paused, so the next
     * Start keeps the rows and the elapsed time.
     */
    boolean run = false;
    boolean series = true;
    boolean pause = false;
    FetchData fetch; // the thread of the last logging run
    private SelroDor stm;
    
    public ST2810D(SerialPortHandler spHandler, SelroDor stm) {
        this.spHandler = spHandler;
        this.stm = stm;
        tblValues = new TableValues(spHandler);
        modes = new Accordion();
        log = new TitledPane();
        fqs = new TitledPane();
        params = new TitledPane();
        controlLog = new VBox();
        controlFqs = new VBox();
        controlParams = new VBox();
        dataView = new SplitPane();
        tablePane = new BorderPane();
        chartPane = new SplitPane();
        table = new TableView();
        xAxis = new NumberAxis();
        // Without forcing zero, the x axis scales to the data, so a run resumed at 50 s is not
        // squeezed against an axis starting at 0.
        xAxis.setForceZeroInRange(false);
        yAxis = new NumberAxis();
        xAxis1 = new NumberAxis();
        xAxis1.setForceZeroInRange(false);
        yAxis1 = new NumberAxis();
        lineChart = new LineChart<>(xAxis,yAxis);
        lineChart1 = new LineChart<>(xAxis1,yAxis1);
        
        // These fill params, log and the two charts before they are placed in the layout below.
        initParameter();
        initLogging();
        initTableAndCharts();
        
        modes.getPanes().addAll(params, log);
        // Equal minimum and maximum pin the accordion at 260 px while the dividers move; the 250
        // px Set button fits inside it.
        modes.setMinWidth(260);
        modes.setMaxWidth(260);
        modes.setExpandedPane(log);
        
        dataView.orientationProperty().setValue(Orientation.VERTICAL);
        dataView.getItems().add(chartPane);
        dataView.getItems().add(tablePane);
        
        this.getItems().add(modes);
        this.getItems().add(dataView);
    }
    
    private void initParameter() {
        final GridPane pGrid = new GridPane();
        pGrid.setAlignment(Pos.CENTER);
        pGrid.setStyle("-fx-padding: 10;\n"
                             + "     -fx-hgap: 10;\n"
                             + "     -fx-vgap: 10;\n");
        params.setText("Parameters");
        params.setContent(controlParams);
        
        lblFunc = new Label("Function:");
        func = new ComboBox();
        func.getItems().add("CD");
        func.getItems().add("RQ");
        func.getItems().add("ZQ");
        func.getItems().add("LQ");
        // Each combo starts on its first item, so the Set handler's getValue().toString() calls
        // never see null.
        func.setValue(func.getItems().get(0));
        pGrid.add(lblFunc,0,1);
        pGrid.add(func,1,1);
        
        lblFrq = new Label("Frequency:");
        frq = new ComboBox();
        frq.getItems().add("100Hz");
        frq.getItems().add("120Hz");
        frq.getItems().add("1KHz");
        frq.getItems().add("10KHz");
        frq.setValue(frq.getItems().get(0));
        pGrid.add(lblFrq,0,3);
        pGrid.add(frq,1,3);
        
        lblLevel = new Label("Level:");
        level = new ComboBox();
        level.getItems().add("1.0V");
        level.getItems().add("0.3V");
        level.getItems().add("0.1V");
        level.setValue(level.getItems().get(0));
        pGrid.add(lblLevel,0,7);
        pGrid.add(level,1,7);
        
        lblRange = new Label("Range: ");
        range = new ComboBox();
        range.getItems().add("AUTO");
        range.getItems().add("0");
        range.getItems().add("1");
        range.getItems().add("2");
        range.getItems().add("3");
        range.getItems().add("4");
        range.setValue(range.getItems().get(0));
        pGrid.add(lblRange,0,9);
        pGrid.add(range,1,9);
        
        lblMeasSpeedP = new Label("Measurement Speed:   ");
        measSpeedP = new ComboBox();
        measSpeedP.getItems().add("FAST");
        measSpeedP.getItems().add("MED");
        measSpeedP.getItems().add("SLOW");
        measSpeedP.setValue(measSpeedP.getItems().get(0));
        pGrid.add(lblMeasSpeedP,0,15);
        pGrid.add(measSpeedP,1,15);
        
        set = new Button("Set");
        // The commands go out on a SetParams thread because it waits 500 ms after each one, which
        // would freeze the window on the FX thread.
        set.setOnAction((event) -> {
            if(spHandler.serialPortOpen) {
                SetParams set = new SetParams(func.getValue().toString(),
                                                frq.getValue().toString(),
                                                level.getValue().toString(),
                                                range.getValue().toString(),
                                                measSpeedP.getValue().toString());
                set.start();
            } else if(!spHandler.serialPortOpen) {
                // Constructing NoConnection is the only reaction; nothing is sent.
                new NoConnection();
            }
        });
        set.setMinWidth(250);
        
        controlParams.setAlignment(Pos.CENTER);
        Region spacerP = new Region();
        VBox.setVgrow(spacerP, Priority.ALWAYS);
        Region spacerP1 = new Region();
        VBox.setVgrow(spacerP1, Priority.ALWAYS);
        
        controlParams.getChildren().add(pGrid);
        controlParams.getChildren().add(spacerP);
        controlParams.getChildren().add(set);
        controlParams.getChildren().add(spacerP1);
    }
    
    private void initLogging() {
        final GridPane lGrid = new GridPane();
        lGrid.setAlignment(Pos.CENTER);
        // A blank label in row 0 leaves an empty line above the Test Time field.
        lGrid.add(new Label(" "),0,0);
        log.setText("Data Logging");
        log.setContent(controlLog);
        
        lblTestTime = new Label("Test Time:");
        Label sec = new Label("s");
        testTime = new TextField();
        testTime.setMaxWidth(80);
        
        lGrid.add(lblTestTime,0,1);
        lGrid.add(testTime,1,1);
        lGrid.add(sec,2,1);
        lGrid.add(new Label(" "),0,2);
        
        lblIncrement = new Label("Time Increment:   ");
        Label sec1 = new Label("s");
        increment = new TextField();
        increment.setMaxWidth(80);
        
        lGrid.add(lblIncrement,0,3);
        lGrid.add(increment,1,3);
        lGrid.add(sec1,2,3);
        
        HBox logCtl = new HBox();
        logCtl.setAlignment(Pos.CENTER);
        logCtl.setSpacing(1);
       
        // Each icon must exist on the classpath, since getResource returns null for a missing
        // resource and toExternalForm would then throw while the pane is being built.
        Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);
        Button start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        start.setOnAction((event) -> {
            startLogging();
        });
        Image pause_image = new Image(getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView pause_imageView = new ImageView();
        pause_imageView.setImage(pause_image);
        Button btnPause = new Button("Pause", pause_imageView);
        btnPause.setId("CtlButton");
        // Pause only clears run; the fetch thread leaves its loop at its next check and keeps its
        // startTime, which startLogging copies when the run is resumed.
        btnPause.setOnAction((event) -> {
            pause = true;
            run = false;
        });
        Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        // Stop also clears pause, so the next Start clears the data and begins again at the first
        // increment.
        stop.setOnAction((event) -> {
            pause = false;
            run = false;
            tblValues.stopFetch();
        });
        
        Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear", clear_imageView);
        clear.setId("CtlButton");
        clear.setOnAction((event) -> {
            clearTable();
            clearChart();
        });
       
        logCtl.getChildren().add(start);
        logCtl.getChildren().add(btnPause);
        logCtl.getChildren().add(stop);
        logCtl.getChildren().add(clear);
        
        controlLog.getChildren().add(lGrid);
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        Region spacer1 = new Region();
        VBox.setVgrow(spacer1, Priority.ALWAYS);
        controlLog.getChildren().add(spacer);
        controlLog.getChildren().add(logCtl);
        controlLog.getChildren().add(spacer1);
    }
    
    private void startLogging() {
        // Both fields must be whole numbers of seconds, with the increment above 0 and not above
        // the test time; e.g. 10 and 2 pass, while 10 and 20, or -1, fail the checks and lead to
        // NoValidValues. The emptiness and regex checks come first, so parseInt only sees digit
        // strings.
        if (spHandler.serialPortOpen && !testTime.getText().isEmpty() && !increment.getText().isEmpty() && testTime.getText().matches("\\d+") && increment.getText().matches("\\d+") && Integer.parseInt(testTime.getText()) >= Integer.parseInt(increment.getText()) && Integer.parseInt(testTime.getText()) >= 0 && Integer.parseInt(increment.getText()) > 0) {
            if (fetch != null) {
                fetch.interrupt(); // a paused or stopped run's thread ends here, not beside the new one
            }
            // A fresh run starts with an empty table and chart; a resumed run keeps what it logged
            // before the pause.
            if(!pause) {
                    clearTable();
                    clearChart();  
            } 
        
            // The 500 ms wait gives the device time to answer PARA? before setTableCols reads
            // tblValues.getFunc() for the headers; it runs on the FX thread, so the window stalls
            // for that time.
            tblValues.startFetch();
            try{
                 spHandler.sendSerialPort("PARA?\n");
                 Thread.sleep(500);
                 setTableCols("time");
            } catch(InterruptedException e){}
            run = true;
            // The previous thread is kept so a resumed run can take over its startTime.
            FetchData last = fetch;
            fetch = new FetchData(testTime.getText(), increment.getText());
            // A fresh run passes 0 as the starting mod value; a resumed one passes tblValues.mod,
            // so logged times continue from where the pause left them.
            tblValues.setModInc(pause ? tblValues.mod : 0, Integer.parseInt(increment.getText()));
            if (pause && last != null) {
                fetch.startTime = last.startTime; // a resumed run goes on from the time it paused at
            }
            // Cleared before the thread starts, so a later Start that follows no Pause clears the
            // data again.
            pause = false;
            fetch.start();
        } else if (!spHandler.serialPortOpen) {
            new NoConnection();
        } else if (!testTime.getText().isEmpty() && !increment.getText().isEmpty()) {
            new NoValidValues();
        } else {
           new NoTestValues();
        }
    }
    
    /**
     * The columns read the TableValue properties mod, value1 and value2 by name; their headers
     * stay blank until setTableCols fills them.
     */
    private void initTableAndCharts() {
        modCol = new TableColumn<>("");
        value1Col = new TableColumn<>("");
        value2Col = new TableColumn<>("");
        
        modCol.setMinWidth(100);
        value1Col.setMinWidth(200);
        value2Col.setMinWidth(200);
        
        table.getColumns().addAll(modCol, value1Col, value2Col);
        modCol.setCellValueFactory(new PropertyValueFactory("mod"));
        value1Col.setCellValueFactory(new PropertyValueFactory("value1"));
        value2Col.setCellValueFactory(new PropertyValueFactory("value2"));
        
        tablePane.setCenter(table);

        lineChart.setId("diagram");
        final ContextMenu lineChartContextMenu = initChartContextMenu(lineChart);
        
        // Only a right click opens the menu, placed at the pointer's screen position.
        lineChart.addEventHandler(MouseEvent.MOUSE_CLICKED, (event) -> {
            if (event.getButton() == MouseButton.SECONDARY)
                lineChartContextMenu.show(lineChart, event.getScreenX(), event.getScreenY());
        }); 
        
        lineChart1.setId("diagram1");
        final ContextMenu lineChart1ContextMenu = initChartContextMenu(lineChart1);
        
        lineChart1.addEventHandler(MouseEvent.MOUSE_CLICKED, (event) -> {
            if (event.getButton() == MouseButton.SECONDARY)
                lineChart1ContextMenu.show(lineChart1, event.getScreenX(), event.getScreenY());
        }); 
        
        chartPane.getItems().add(lineChart);
        chartPane.getItems().add(lineChart1);
    }
    
    /**
     * Each chart gets its own menu, so the export item always writes the chart it was opened on,
     * using the main stage from stm as the dialog owner.
     */
    private ContextMenu initChartContextMenu(LineChart chart) {
        final ContextMenu diagrammContextMenu = new ContextMenu();
        MenuItem cmItem = new MenuItem("Export to .PNG");
        cmItem.setOnAction((event) -> {
            Exporter.exportToPNG(chart, stm.getStage());
        });
        diagrammContextMenu.getItems().addAll(new MenuItem[] { cmItem });
        return diagrammContextMenu;
    }
    
    public void save() {
        FileChooser fileChooser = new FileChooser();
         //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName("*.csv");

        //Show save file dialog
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow());
        // A cancelled dialog returns null, and nothing is written.
        if (file != null) {
            Exporter.writeFile(tableToCSV(tblValues.getValues()), file);
        }
    }
    
    /**
     * ResourceBundle.getBundle uses the new default locale; only these five labels are translated,
     * and each key must exist in the bundle or getString throws MissingResourceException.
     */
    public void changeLang(Locale locale) {
        //The selected language gets changed
        Locale.setDefault(locale);
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        //UI gets updated to selected language
        lblTestTime.setText(bundle.getString("testTime"));
        lblIncrement.setText(bundle.getString("increment"));
        lblMeasSpeedP.setText(bundle.getString("measSpeed"));
        lblFunc.setText(bundle.getString("func"));
        lblFrq.setText(bundle.getString("frq"));
    }
    
    /**
     * The header uses the current column titles. Each row becomes mod, value1 and value2 joined by
     * commas with a trailing newline, e.g. mod 2 with values a and b gives "2,a,b"; the sequential
     * stream runs the mapping steps element by element, so a row's parts stay together. Values are
     * written unquoted.
     */
    private String tableToCSV(ArrayList<TableValue> tab) {
        StringBuilder csv = new StringBuilder();
        //Header
        csv.append(modCol.getText()).append(",").append(value1Col.getText()).append(",").append(value2Col.getText()).append("\n");
        //Lines
        tab.stream().map((val) -> {
            csv.append(val.getMod());
            return val;
        }).map((val) -> {
            csv.append(",");
            csv.append(val.getValue1());
            return val;
        }).map((val) -> {
            csv.append(",");
            csv.append(val.getValue2());
            return val;
        }).forEach((_item) -> {
            csv.append("\n");
        });
        return csv.toString();
    }
    
    /**
     * "time" sets the header to Time with unit s; any other mode reads the unit combo. The value
     * headers are the first two entries of getFunc(); e.g. C and D, which createChart joins to
     * "CD" to pick the axis labels.
     */
    private void setTableCols(String mod) {
        String[] func_temp = tblValues.getFunc();
        if(mod.equals("time")) {
            modCol.setText("Time");
            tblValues.setModUnit("s");
        } else {
            modCol.setText("Frequency");
            tblValues.setModUnit(unit.getValue().toString());
        }
        value1Col.setText(func_temp[0]);
        value2Col.setText(func_temp[1]);
    }
    
    private void setTableValuesAuto() {
        ObservableList<TableValue> values;
        // observableList wraps the tblValues list, and scrolling to the item count moves the view
        // to the newest row.
        values = FXCollections.observableList(tblValues.getValues());
        table.setItems(values);
        table.scrollTo(table.getItems().size());
    }
    
    private void clearTable() {
        tblValues.resetValues();
        setTableValuesAuto();
    }
    
    private void initChart() {
        ArrayList<XYChart.Data> chartVal1;
        chartVal1 = tblValues.getChartValues1();
        // Points already in the series are dropped before adding, so each call plots only the
        // points not yet shown.
        chartVal1.removeAll(series1.getData());
        series1.getData().addAll(chartVal1);
        
        ArrayList<XYChart.Data> chartVal2;
        chartVal2 = tblValues.getChartValues2();
        chartVal2.removeAll(series2.getData());
        series2.getData().addAll(chartVal2);
    }
    
    private void clearChart() {
        // Fresh series replace the old ones on both charts; series1 and series2 are null until
        // this has run, and initChart and createChart both use them.
        series1 = new XYChart.Series();
        series2 = new XYChart.Series();
        ObservableList<XYChart.Series<Number,Number>> ser1 = FXCollections.observableArrayList();
        ser1.add(series1);
        ObservableList<XYChart.Series<Number,Number>> ser2 = FXCollections.observableArrayList();
        ser2.add(series2);
        lineChart.setData(ser1);
        lineChart1.setData(ser2);
    }
    
    public void createChart(String caption) {
        // The series names are the caption plus the column header, e.g. "Time, " and C give "Time,
        // C".
        series1.setName(caption + value1Col.getText());
        series2.setName(caption + value2Col.getText());
        Platform.runLater(()-> {
            // The key joins both headers; a pair outside these four cases leaves the y labels as
            // they were.
            switch (value1Col.getText() + value2Col.getText()) {
                case "CD":   yAxis.setLabel("F (Farad)");
                             yAxis1.setLabel("D");
                             break;
                case "RQ":   yAxis.setLabel("Ω (Ohm)");
                             yAxis1.setLabel("Q");
                             break;
                case "ZQ":   yAxis.setLabel("Ω (Ohm)");
                             yAxis1.setLabel("Q");
                             break;
                case "LQ":   yAxis.setLabel("H (Henry)");
                             yAxis1.setLabel("Q");
                             break;
            }
            // The x label is the mod unit set by setTableCols, s for a time run.
            xAxis.setLabel(tblValues.getModUnit());
            xAxis1.setLabel(tblValues.getModUnit());
        });
    }
    
    /**
     * Sends SPEED, FREQ, PARA, LEV and RANG in that order, waiting 500 ms after each. The
     * frequency loses its "Hz" suffix, e.g. "1KHz" becomes "1K" and "100Hz" becomes "100". An
     * interrupt ends the sequence quietly and leaves the remaining commands unsent.
     */
    class SetParams extends Thread {
        String func;
        String frq;
        String lvl;
        String range;
        String speed;

        public SetParams(String func, String frq, String lvl, String range, String speed) {
            this.func = func;
            this.frq = frq;
            this.lvl = lvl;
            this.range = range;
            this.speed = speed;
        }

        @Override
        public void run(){
            try{
                spHandler.sendSerialPort("SPEED " + speed + "\n");
                sleep(500);
                spHandler.sendSerialPort("FREQ " + frq.replaceAll("Hz", "") + "\n");
                sleep(500);
                spHandler.sendSerialPort("PARA " + func + "\n");
                sleep(500);
                spHandler.sendSerialPort("LEV " + lvl + "\n");
                sleep(500);
                spHandler.sendSerialPort("RANG " + range + "\n");
                sleep(500);
            } catch(InterruptedException e){}
        }
    }
    
    /**
     * Times are kept in milliseconds: with 10 s and 2 s, testTime is 10000, increment is 2000 and
     * startTime begins at 2000, so the loop sends FETC? at 2000, 4000, 6000, 8000 and 10000 and
     * stops once startTime reaches 12000.
     */
    class FetchData extends Thread {
        int startTime = 0;
        int testTime;
        int increment;

        public FetchData(String testTime, String increment) {
            this.testTime = (Integer.parseInt(testTime)) * 1000;
            this.increment = (Integer.parseInt(increment)) * 1000;
            this.startTime = this.increment;
        }

        @Override
        public void run(){
            try{
                Platform.runLater(() -> {
                    createChart("Time, ");
                });
                // The first query waits 1 s after the chart labels are set.
                sleep(1000);
                while(startTime <= testTime && run){
                    sleep(200);
                    spHandler.sendSerialPort("FETC?\n");
                    // startTime advances before the wait, so after a Pause it already holds the
                    // next sample time for the resumed run.
                    startTime += increment;
                    // Each pass waits 200 ms plus increment - 200 ms, one increment in all; the
                    // increment is at least 1000 ms, so this wait is never negative.
                    sleep(increment - 200);
                    // The table and chart belong to the scene, so this thread updates them through
                    // Platform.runLater.
                    Platform.runLater(() -> {
                        setTableValuesAuto();
                        initChart();
                    });
                }
                sleep(500);
                // Reached after the test time runs out or after Pause or Stop; an interrupt from a
                // new Start skips this, so an old thread cannot stop the fetching of the new run.
                tblValues.stopFetch();
            } catch(InterruptedException e){}
        }
    }
}
