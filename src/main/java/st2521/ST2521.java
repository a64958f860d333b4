/*
 * Builds the JavaFX tab that drives a serial-port instrument. On the left is an accordion with a
 * parameter pane and a logging pane; on the right a vertical split puts two line charts above a
 * result table. Set starts a SetParams thread that sends the function, ranges and speed as text
 * commands 500 ms apart. Start validates the inputs and launches a FetchData thread that triggers
 * and fetches readings until the test time is used up or run is cleared, posting table and chart
 * refreshes to the FX thread. The run and pause flags are written by the buttons and read by that
 * thread, and series1/series2 stay null until clearChart runs.
 */
package st2521;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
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
import selrodor.tableValue.TableValue;
import selrodor.utils.Exporter;
import st2523.TableValues;

/*
 * This Class contains the Content for "ST2521" Tab.
 */

public class ST2521 extends SplitPane {

    //Values
    TableValues tblValues;
    /**
     * Shared serial link; its serialPortOpen flag gates every action in this tab that sends
     * commands.
     */
    SerialPortHandler spHandler;

    //Main elements
    Accordion modes;
    TitledPane log;
    VBox controlLog;
    SplitPane dataView;
    BorderPane tablePane;
    SplitPane chartPane;

    //Table elements
    TableView<TableValue> table;
    Label lblTestTime;
    TextField testTime;
    Label lblIncrement;
    TextField increment;
    TableColumn<TableValue, String> modCol;
    TableColumn<TableValue, String> value1Col;
    /**
     * Headers come from setTableCols; an empty value2Col text makes initChart skip the second
     * series, and both texts together select the y-axis labels in createChart.
     */
    TableColumn<TableValue, String> value2Col;

    //Diagram elements
    final NumberAxis xAxis;
    final NumberAxis yAxis;
    final NumberAxis xAxis1;
    final NumberAxis yAxis1;
    /**
     * lineChart plots the first value column and lineChart1 the second.
     */
    final LineChart<Number, Number> lineChart;
    final LineChart<Number, Number> lineChart1;

    //Other
    XYChart.Series series1, series2;
    /**
     * run is the FetchData loop condition and is cleared by Pause and Stop; pause marks that the
     * next Start resumes, keeping the data and the elapsed time. These flags are written on the FX
     * thread and read by the fetch thread.
     */
    boolean run = false;
    boolean series = true;
    boolean pause = false;
    FetchData fetch; // the thread of the last logging run

    //Parameter tab
    private final TitledPane params;
    private final VBox controlParams;
    private Label lblFunction_params;
    private ComboBox<Object> function_params;
    private Button set;

    private Label lblRangeR_params;
    private ComboBox<Object> rangeR_params;

    private Label lblRangeV_params;
    private ComboBox<Object> rangeV_params;

    private Label lblMeasSpeed_params;
    private ComboBox measSpeed_params;

    /**
     * Supplies the stage used as owner of the PNG export dialog.
     */
    private SelroDor stm;

    public ST2521(SerialPortHandler spHandler, SelroDor stm) {
        super();
        this.spHandler = spHandler;
        this.stm = stm;
        this.tblValues = new TableValues(spHandler);
        this.modes = new Accordion();
        this.log = new TitledPane();
        this.params = new TitledPane();
        this.controlLog = new VBox();
        this.controlParams = new VBox();
        this.dataView = new SplitPane();
        this.tablePane = new BorderPane();
        this.chartPane = new SplitPane();
        this.table = new TableView<>();
        this.xAxis = new NumberAxis();
        // Lets the time axis range fit the plotted times instead of always stretching to include
        // 0.
        xAxis.setForceZeroInRange(false);
        this.yAxis = new NumberAxis();
        this.xAxis1 = new NumberAxis();
        xAxis1.setForceZeroInRange(false);
        this.yAxis1 = new NumberAxis();
        this.lineChart = new LineChart<>(xAxis, yAxis);
        this.lineChart1 = new LineChart<>(xAxis1, yAxis1);

        //Init params Tab
        initParameter();

        //Init logging Tab
        initLogging();

        //Init table and charts
        initTableAndCharts();

        //Add Log + Params to SplitPane
        modes.getPanes().addAll(params, log);

        //Preferences for panes
        modes.setMinWidth(260);
        // Equal min and max widths pin the accordion so the split divider cannot resize it.
        modes.setMaxWidth(260);
        modes.setExpandedPane(log);

        //Add elements to this
        dataView.orientationProperty().setValue(Orientation.VERTICAL);
        dataView.getItems().add(chartPane);
        dataView.getItems().add(tablePane);
        this.getItems().add(modes);
        this.getItems().add(dataView);
    }

    /**
     * Init parameter tab
     */
    private void initParameter() {
        GridPane pGrid = new GridPane();
        pGrid.setAlignment(Pos.CENTER);
        pGrid.setStyle("-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n");
        params.setText("Parameter");
        params.setContent(controlParams);

        //Function parameter
        lblFunction_params = new Label("Function");
        function_params = new ComboBox<>();
        // The chosen code is lowercased and sent as "FUNC:IMP <code>" by SetParams.
        function_params.getItems().add("R");
        function_params.getItems().add("RV");
        function_params.getItems().add("V");
        function_params.getItems().add("RQ");
        function_params.getItems().add("LQ");
        function_params.getItems().add("LR");
        function_params.getItems().add("RX");
        function_params.getItems().add("ZTD"); //ZΘ°
        function_params.getItems().add("ZTR"); //ZΘr
        ((ComboBox) function_params).setValue(function_params.getItems().get(0));
        function_params.setMaxWidth(80);
        pGrid.add(lblFunction_params, 0, 0);
        pGrid.add(function_params, 1, 0);

        //RangeR parameter
        lblRangeR_params = new Label("Range(R)");
        rangeR_params = new ComboBox<>();
        // "AUTO" becomes the auto-range command; any other label is sent verbatim after
        // "FUNC:IMP:RANG ".
        rangeR_params.getItems().add("AUTO");
        rangeR_params.getItems().add("30mOHM");
        rangeR_params.getItems().add("300mOHM");
        rangeR_params.getItems().add("3OHM");
        rangeR_params.getItems().add("30OHM");
        rangeR_params.getItems().add("300OHM");
        rangeR_params.getItems().add("3KOHM");
        ((ComboBox) rangeR_params).setValue(rangeR_params.getItems().get(0));
        rangeR_params.setMaxWidth(80);
        pGrid.add(lblRangeR_params, 0, 1);
        pGrid.add(rangeR_params, 1, 1);

        //RangeV parameter
        lblRangeV_params = new Label("Range(VDC)");
        rangeV_params = new ComboBox<>();
        rangeV_params.getItems().add("AUTO");
        // Same scheme as the R range, but with the FUNC:VDC:RANG commands.
        rangeV_params.getItems().add("5V");
        rangeV_params.getItems().add("50V");
        ((ComboBox) rangeV_params).setValue(rangeV_params.getItems().get(0));
        rangeV_params.setMaxWidth(80);
        pGrid.add(lblRangeV_params, 0, 2);
        pGrid.add(rangeV_params, 1, 2);

        //MeasSpeed parameter
        lblMeasSpeed_params = new Label("Measur. Speed");
        measSpeed_params = new ComboBox<>();
        // Sent unchanged as "APER <value>".
        measSpeed_params.getItems().add("FAST");
        measSpeed_params.getItems().add("MED");
        measSpeed_params.getItems().add("SLOW1");
        measSpeed_params.getItems().add("SLOW2");
        measSpeed_params.setValue(measSpeed_params.getItems().get(0));
        measSpeed_params.setMaxWidth(80);
        pGrid.add(lblMeasSpeed_params, 0, 3);
        pGrid.add(measSpeed_params, 1, 3);

        //set all parameters
        set = new Button("Set");
        set.setOnAction((ActionEvent event) -> {
            // Combo values are read here on the FX thread and handed to SetParams, so the worker
            // thread works from the values as they were at click time. Constructing NoConnection
            // is the only reaction when the port is closed.
            if (spHandler.serialPortOpen) {
                SetParams set1 = new SetParams(function_params.getValue().toString().toLowerCase(), rangeR_params.getValue().toString(), rangeV_params.getValue().toString(), measSpeed_params.getValue().toString());
                set1.start();
            } else if (!spHandler.serialPortOpen) {
                NoConnection warning = new NoConnection();
            }
        });
        set.setMinWidth(250);

        //Spacers
        Region spacerP = new Region();
        // Two always-growing spacers share the free height equally, centring the Set button in the
        // space below the grid.
        VBox.setVgrow(spacerP, Priority.ALWAYS);

        Region spacerP1 = new Region();
        VBox.setVgrow(spacerP1, Priority.ALWAYS);

        //Collection of all elements
        controlParams.setAlignment(Pos.CENTER);
        controlParams.getChildren().add(pGrid);
        controlParams.getChildren().add(spacerP);
        controlParams.getChildren().add(set);
        controlParams.getChildren().add(spacerP1);
    }

    /**
     * Init logging tab
     */
    private void initLogging() {
        //Test time
        GridPane lGrid = new GridPane();
        lGrid.setAlignment(Pos.CENTER);
        lGrid.setStyle("-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n");
        log.setText("Data Logging");
        log.setContent(controlLog);

        lblTestTime = new Label("Test Time:");
        Label sec = new Label("s");
        testTime = new TextField();
        testTime.setMaxWidth(80);
        lGrid.add(lblTestTime, 0, 0);
        lGrid.add(testTime, 1, 0);
        lGrid.add(sec, 2, 0);

        //Time increment
        lblIncrement = new Label("Time Increment:   ");
        Label sec1 = new Label("s");
        increment = new TextField();
        increment.setMaxWidth(80);
        lGrid.add(lblIncrement, 0, 1);
        lGrid.add(increment, 1, 1);
        lGrid.add(sec1, 2, 1);

        //Buttons
        HBox logCtl = new HBox();
        logCtl.setAlignment(Pos.CENTER);
        logCtl.setSpacing(1);
        // A missing image resource makes getResource return null, and toExternalForm then throws
        // during construction.
        Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);
        Button start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        start.setOnAction((ActionEvent event) -> {
            startLogging();
        });

        Image pause_image = new Image(getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView pause_imageView = new ImageView();
        pause_imageView.setImage(pause_image);
        Button btnPause = new Button("Pause", pause_imageView);
        btnPause.setId("CtlButton");
        // Pause only clears run, so FetchData leaves its loop at the next check and still runs its
        // closing commands; pause = true keeps the data for a resume.
        btnPause.setOnAction((ActionEvent event) -> {
            pause = true;
            run = false;
        });

        Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        // Stop clears pause so the next Start begins fresh, and it restores internal triggering at
        // once instead of waiting for the loop to end.
        stop.setOnAction((ActionEvent event) -> {
            pause = false;
            run = false;
            spHandler.sendSerialPort("TRIG:SOUR INT\n");
            tblValues.stopFetch();
        });

        Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear", clear_imageView);
        clear.setId("CtlButton");
        // Clear leaves run untouched, so an active loop keeps going and plots onto the new series.
        clear.setOnAction((ActionEvent event) -> {
            clearTable();
            clearChart();
        });

        //Control buttons elements
        logCtl.getChildren().add(start);
        logCtl.getChildren().add(btnPause);
        logCtl.getChildren().add(stop);
        logCtl.getChildren().add(clear);

        //Collection of all elements
        controlLog.getChildren().add(lGrid);
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        Region spacer1 = new Region();
        VBox.setVgrow(spacer1, Priority.ALWAYS);
        controlLog.getChildren().add(spacer);
        controlLog.getChildren().add(logCtl);
        controlLog.getChildren().add(spacer1);
    }

    /**
     * Start the logging
     */
    private void startLogging() {
        // The regex requires two non-negative decimal numbers with a dot or comma separator: "10
        // 0,5" passes, while "-1 2" or "1e3 1" fails and shows NoTestValues.
        if (spHandler.serialPortOpen && !testTime.getText().isEmpty() && !increment.getText().isEmpty()
                && (testTime.getText() + " " + increment.getText()).matches("\\d+([.,]\\d+)? \\d+([.,]\\d+)?")) { // numbers
            if (fetch != null) {
                fetch.interrupt(); // a paused or stopped run's thread ends here, not beside the new one
            }
            // A fresh run (not a resume) starts with an empty table and new chart series.
            if (!pause) {
                clearTable();
                clearChart();
            }
            tblValues.startFetch();
            // This wait runs on the FX thread, so the UI stalls for half a second before
            // setTableCols reads the headers from tblValues.getFunc.
            try {
                spHandler.sendSerialPort("FUNC:IMP?\n");
                Thread.sleep(500);
                setTableCols("time");
            } catch (InterruptedException ex) {

            }
            run = true;
            // The previous thread is kept only so its elapsed startTime can be copied on a resume.
            FetchData last = fetch;
            fetch = new FetchData(testTime.getText(), increment.getText());
            // Example: paused when startTime reached 3000 ms, the new thread starts counting from
            // 3000 against the test time now in the field. setModInc is called only for fresh runs
            // and takes the increment in seconds, while FetchData works in milliseconds.
            if (pause && last != null) {
                fetch.startTime = last.startTime; // a resumed run goes on from the time it paused at
            } else {
                tblValues.setModInc(0, Double.parseDouble(increment.getText().replace(",", ".")));
            }
            // Cleared before the thread starts, so a later Start that follows no Pause is treated
            // as fresh.
            pause = false;
            fetch.start();
        } else if (!spHandler.serialPortOpen) {
            NoConnection warning = new NoConnection();
        } else {
            NoTestValues warning = new NoTestValues();
        }
    }

    /**
     * Init table and charts
     */
    private void initTableAndCharts() {
        //Table elements
        modCol = new TableColumn<>("");
        value1Col = new TableColumn<>("");
        value2Col = new TableColumn<>("");
        modCol.setMinWidth(100);
        value1Col.setMinWidth(200);
        value2Col.setMinWidth(200);
        table.getColumns().addAll(modCol, value1Col, value2Col);
        // PropertyValueFactory looks up the "mod", "value1" and "value2" properties or getters on
        // TableValue by name through reflection; if a name does not match, the cells just stay
        // empty.
        modCol.setCellValueFactory(
                new PropertyValueFactory<>("mod"));
        value1Col.setCellValueFactory(
                new PropertyValueFactory<>("value1"));
        value2Col.setCellValueFactory(
                new PropertyValueFactory<>("value2"));
        tablePane.setCenter(table);

        //Diagram elements
        lineChart.setId("diagram");
        // Each chart gets its own menu, shown at the pointer's screen position on a
        // secondary-button click.
        final ContextMenu lineChartContextMenu = initChartContextMenu(lineChart);
        lineChart.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                lineChartContextMenu.show(lineChart, event.getScreenX(), event.getScreenY());
            }
        });

        lineChart1.setId("diagram1");
        final ContextMenu lineChart1ContextMenu = initChartContextMenu(lineChart1);
        lineChart1.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                lineChart1ContextMenu.show(lineChart1, event.getScreenX(), event.getScreenY());
            }
        });
        chartPane.getItems().add(lineChart);
        chartPane.getItems().add(lineChart1);
    }

    /**
     * create a ContextMenu for a given Diagram
     *
     * @param lineChart_temp diagram to export
     * @return the context menu
     */
    private ContextMenu initChartContextMenu(LineChart lineChart_temp) {
        ContextMenu diagrammContextMenu = new ContextMenu();
        MenuItem cmItem = new MenuItem("Export to .PNG");
        cmItem.setOnAction((ActionEvent e) -> {
            Exporter.exportToPNG(lineChart_temp, stm.getStage());
        });
        diagrammContextMenu.getItems().addAll(cmItem);
        return diagrammContextMenu;
    }

    /**
     * Save current measurement to a .csv file
     */
    public void save() {
        FileChooser fileChooser = new FileChooser();

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);

        // Prefills the file name field with the pattern text itself.
        fileChooser.setInitialFileName("*.csv");

        // Needs this tab to be in a scene shown in a window, otherwise getScene() is null.
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow());

        // A cancelled dialog returns null, and nothing is written.
        if (file != null) {
            Exporter.writeFile(tableToCSV(tblValues.getValues()), file);
        }
    }

    /**
     * Change language to locale
     *
     * @param locale new locale
     */
    public void changeLang(Locale locale) {
        // setDefault changes the default locale for the whole JVM, not just this tab. A key
        // missing from the bundle throws MissingResourceException; the range labels and logging
        // buttons are not relabelled.
        Locale.setDefault(locale);
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        lblTestTime.setText(bundle.getString("testTime"));
        lblIncrement.setText(bundle.getString("increment"));
        lblFunction_params.setText(bundle.getString("func"));
        lblMeasSpeed_params.setText(bundle.getString("measSpeed"));
        set.setText(bundle.getString("set"));
    }

    /**
     * Generate String for .csv from ArrayList containing TableValue
     *
     * @param tab table values
     * @return csv content
     */
    private String tableToCSV(ArrayList<TableValue> tab) {
        // The header row is built from the current column texts, then one "mod,value1,value2" line
        // per entry; e.g. an entry with 0.5, 1.2 and 3.4 gives "0.5,1.2,3.4\n". In a sequential
        // stream each element passes through every map before the next one starts, so the fields
        // of a row stay together.
        StringBuilder csv = new StringBuilder();
        csv.append(modCol.getText()).append(",").append(value1Col.getText()).append(",").append(value2Col.getText()).append("\n");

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
     * Set columns in table
     *
     * @param mod mode to set
     */
    private void setTableCols(String mod) {
        // func needs at least two entries, because indexes 0 and 1 are read below.
        String[] func = tblValues.getFunc();

        // Only the "time" mode sets the key column header and unit; other mode strings leave them
        // unchanged.
        if (mod.equals("time")) {
            modCol.setText("Time");
            tblValues.setModUnit("s");
        }

        value1Col.setText(func[0]);
        value2Col.setText(func[1]);
    }

    /**
     * add Elements from ArrayList to table and scroll down
     */
    private void setTableValuesAuto() {
        // FXCollections.observableList wraps the given list as a backing list, and the table is
        // given the list again after each fetch. Scrolling to index size, one past the last row,
        // brings the end into view.
        ObservableList<TableValue> values = FXCollections.observableList(tblValues.getValues());
        table.setItems(values);
        table.scrollTo(table.getItems().size());
    }

    /**
     * Clear the complete table
     */
    private void clearTable() {
        tblValues.resetValues();
        setTableValuesAuto();
    }

    /**
     * add Elements from ArrayList to diagram
     */
    private void initChart() {
        // removeAll uses equals, which XYChart.Data inherits from Object, so only the same Data
        // instances already in series1 are dropped and the rest are appended. The list returned by
        // getChartValues1 is modified in place.
        ArrayList<XYChart.Data> chartVal1 = tblValues.getChartValues1();

        chartVal1.removeAll(series1.getData());
        series1.getData().addAll(chartVal1);

        // The second chart is filled only when the function has a second column.
        if (!value2Col.getText().equals("")) {
            ArrayList<XYChart.Data> chartVal2 = tblValues.getChartValues2();
            
            chartVal2.removeAll(series2.getData());

            series2.getData().addAll(chartVal2);
        }
    }

    /**
     * Clear the complete diagram
     */
    private void clearChart() {
        // New series replace the old ones; FetchData's queued updates read these fields when they
        // run, so they plot into the new series.
        series1 = new XYChart.Series();
        series2 = new XYChart.Series();

        ObservableList<XYChart.Series<Number, Number>> ser1 = FXCollections.observableArrayList();
        ser1.add(series1);

        ObservableList<XYChart.Series<Number, Number>> ser2 = FXCollections.observableArrayList();
        ser2.add(series2);

        lineChart.setData(ser1);
        lineChart1.setData(ser2);
    }

    /**
     * Create chart for series
     *
     * @param caption prefix for the series names
     */
    public void createChart(String caption) {
        // Example: caption "Time, " with header "R" gives the series name "Time, R".
        series1.setName(caption + value1Col.getText());
        series2.setName(caption + value2Col.getText());

        Platform.runLater(() -> {
            // The key joins both headers: "R" with an empty second header gives "R", "R" with "V"
            // gives "RV". A combination not listed leaves the previous y labels in place.
            switch (value1Col.getText() + value2Col.getText()) {
                case "R":
                    yAxis.setLabel("Ω (Ohm)");
                    yAxis1.setLabel("");
                    break;
                case "RV":
                    yAxis.setLabel("Ω (Ohm)");
                    yAxis1.setLabel("V (Volt)");
                    break;
                case "V":
                    yAxis.setLabel("V (Volt)");
                    yAxis1.setLabel("");
                    break;
                case "RQ":
                    yAxis.setLabel("Ω (Ohm)");
                    yAxis1.setLabel("Q");
                    break;
                case "LQ":
                    yAxis.setLabel("H (Henry)");
                    yAxis1.setLabel("Q");
                    break;
                case "LR":
                    yAxis.setLabel("H (Henry)");
                    yAxis1.setLabel("Ω (Ohm)");
                    break;
                case "RX":
                    yAxis.setLabel("Ω (Ohm)");
                    yAxis1.setLabel("Ω (Ohm)");
                    break;
                case "ZΘ°":
                    yAxis.setLabel("Ω (Ohm)");
                    yAxis1.setLabel("° (Grad)");
                    break;
                case "ZΘr":
                    yAxis.setLabel("Ω (Ohm)");
                    yAxis1.setLabel("r (Rad)");
                    break;
            }
            // The unit is the one setTableCols stored, "s" in time mode.
            xAxis.setLabel(tblValues.getModUnit());
            xAxis1.setLabel(tblValues.getModUnit());
        });
    }

    /**
     * class to set all parameter in a different Thread
     */
    class SetParams extends Thread {

        /**
         * Values as shown in the combo boxes; func arrives lowercased.
         */
        String func;
        String rangeR;
        String rangeV;
        String speed;

        public SetParams(String func, String rangeR, String rangeV, String speed) {
            this.func = func;
            this.rangeR = rangeR;
            this.rangeV = rangeV;
            this.speed = speed;
        }

        @Override
        public void run() {
            // The function is set first, then the ranges, then the speed, with 500 ms between
            // commands; an interrupt during a sleep skips every command after it.
            try {
                spHandler.sendSerialPort("FUNC:IMP " + func + "\n");
                sleep(500);
                if (rangeR.equals("AUTO")) {
                    spHandler.sendSerialPort("FUNC:IMP:RANG:AUTO ON\n");
                } else {
                    spHandler.sendSerialPort("FUNC:IMP:RANG " + rangeR + "\n");
                }
                sleep(500);
                if (rangeV.equals("AUTO")) {
                    spHandler.sendSerialPort("FUNC:VDC:RANG:AUTO ON\n");
                } else {
                    spHandler.sendSerialPort("FUNC:VDC:RANG " + rangeV + "\n");
                }
                sleep(500);
                spHandler.sendSerialPort("APER " + speed + "\n");
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Class to fetch logging data in a different Thread
     */
    class FetchData extends Thread {

        /**
         * All three values are in milliseconds; startTime is the counted test time advanced by
         * increment each cycle, not a clock reading.
         */
        double startTime = 0;
        double testTime;
        double increment;

        public FetchData(String testTime, String increment) {
            // Example: "2,5" becomes 2.5 and then 2500 ms; the regex in startLogging ensures the
            // parse succeeds.
            this.testTime = Double.parseDouble(testTime.replace(",", ".")) * 1000;
            this.increment = Double.parseDouble(increment.replace(",", ".")) * 1000;
            startTime = 0;
        }

        @Override
        public void run() {
            try {
                Platform.runLater(() -> {
                    createChart("Time, ");
                });
                // Bus triggering makes the device measure only on the TRIG commands sent below.
                spHandler.sendSerialPort("TRIG:SOUR BUS\n");
                sleep(1000);
                // Example: testTime 2000 and increment 500 give checks at 0, 500, 1000, 1500 and
                // 2000, so five fetches, each cycle lasting 200 + 300 = 500 ms.
                while (startTime <= testTime && run) {
                    spHandler.sendSerialPort("TRIG\n");
                    sleep(200);
                    spHandler.sendSerialPort("FETC?\n");
                    startTime += increment;
                    // Increments of 200 ms or less still take 400 ms per cycle, so the real pace
                    // is slower than the counted time.
                    if (increment > 200) {
                        // The cast drops fractional milliseconds, e.g. 750.6 - 200 sleeps 550.
                        sleep((int) increment - 200);
                    } else {
                        sleep(200);
                    }

                    // Table and chart changes go through runLater so they happen on the FX thread.
                    Platform.runLater(() -> {
                        setTableValuesAuto();
                        initChart();
                    });
                }
                // Reached when the time is used up or run was cleared; an interrupt from a new
                // Start skips these steps because sleep throws first.
                sleep(100);
                spHandler.sendSerialPort("TRIG:SOUR INT\n");
                sleep(500);
                tblValues.stopFetch();
            } catch (InterruptedException ex) {
            }
        }
    }

}
