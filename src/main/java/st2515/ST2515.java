/*
 * Builds an instrument panel as a split pane, with an accordion on the left holding a parameter
 * form and a logging form, and two line charts stacked above a table on the right. Every button
 * talks to the instrument by sending text commands through the shared SerialPortHandler. Set
 * starts a SetParams thread. Start starts a FetchData thread that sends a trigger and a fetch
 * query once per increment, for as long as the run flag stays set. After each step FetchData hands
 * control to the FX thread, which copies what TableValues has gathered into the table and the
 * chart series. The series fields are created only by clearChart, so clearChart has to run before
 * createChart or initChart. Save writes the same values out as CSV.
 */
package st2515;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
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
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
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

public class ST2515 extends SplitPane {

    /**
     * Holds the logged values and chart points; the FX thread and the worker threads both read and
     * change it.
     */
    TableValues tblValues;
    SerialPortHandler spHandler;
    Accordion modes;
    TitledPane log;
    VBox controlLog;
    SplitPane dataView;
    BorderPane tablePane;
    SplitPane chartPane;
    TableView<TableValue> table;
    Label lblTestTime;
    TextField testTime;
    Label lblIncrement;
    TextField increment;
    TableColumn<TableValue, String> modCol, value1Col, value2Col;
    final NumberAxis xAxis, xAxis1;
    final NumberAxis yAxis, yAxis1;
    final LineChart<Number, Number> lineChart, lineChart1;
    XYChart.Series series1, series2;
    /**
     * Keeps the FetchData loop going; Pause and Stop clear it, which ends the loop after its
     * current step.
     */
    boolean run = false;
    boolean series = true;
    /**
     * Set by Pause so that the next Start resumes the run instead of clearing the table and charts
     * and starting from zero.
     */
    boolean pause = false;
    FetchData fetch; // the thread of the last logging run
    private final VBox controlParams;
    private final TitledPane params;
    private Label lblFunction_params;
    private ComboBox<Object> function_params;
    private Label lblRangeR_params;
    private ComboBox<Object> rangeR_params;
    private Label lblRangeV_params;
    private ComboBox<Object> rangeV_params;
    private Label lblMeasSpeed_params;
    private ComboBox measSpeed_params;
    private Button set;
    /**
     * Maps each range label shown in the Range(R) box to the token that SetParams sends.
     */
    private HashMap<String, String> rangValues;

    public ST2515(SerialPortHandler spHandler, SelroDor stm) {
        this.spHandler = spHandler;
        tblValues = new TableValues(spHandler);
        modes = new Accordion();
        log = new TitledPane();
        params = new TitledPane();
        controlLog = new VBox();
        controlParams = new VBox();
        dataView = new SplitPane();
        tablePane = new BorderPane();
        chartPane = new SplitPane();
        table = new TableView();
        xAxis = new NumberAxis();
        // Without this the time axis would always stretch back to zero, even when the plotted
        // times begin later.
        xAxis.setForceZeroInRange(false);
        yAxis = new NumberAxis();
        xAxis1 = new NumberAxis();
        xAxis1.setForceZeroInRange(false);
        yAxis1 = new NumberAxis();
        lineChart = new LineChart(xAxis, yAxis);
        lineChart1 = new LineChart(xAxis1, yAxis1);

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
        lGrid.add(lblTestTime, 0, 1);
        lGrid.add(testTime, 1, 1);
        lGrid.add(sec, 2, 1);
        lGrid.add(new Label(" "), 0, 2);
        lblIncrement = new Label("Time Increment:   ");
        Label sec1 = new Label("s");
        increment = new TextField();
        increment.setMaxWidth(80);
        lGrid.add(lblIncrement, 0, 3);
        lGrid.add(increment, 1, 3);
        lGrid.add(sec1, 2, 3);

        HBox logCtl = new HBox();
        logCtl.setAlignment(Pos.CENTER);
        logCtl.setSpacing(1);

        Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);
        Button start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        start.setOnAction((ActionEvent event) -> {
            // Both fields only have to be non-empty here; text that is not a number still reaches
            // parseDouble below and throws there.
            if (spHandler.serialPortOpen && !testTime.getText().isEmpty() && !increment.getText().isEmpty()) {
                if (fetch != null) {
                    fetch.interrupt(); // a paused or stopped run's thread ends here, not beside the new one
                }
                if (!pause) {//wird nur bei neustart ausgeführt
                    clearTable();
                    clearChart();
                }
                // Queries the active function and waits 500 ms on the FX thread so the answer can
                // arrive before the column titles are taken from tblValues.getFunc().
                tblValues.startFetch();
                try {
                    spHandler.sendSerialPort("FUNC:IMP?\n");
                    Thread.sleep(500);
                    setTableCols("time");
                } catch (InterruptedException e) {
                }
                run = true;
                // The old thread is kept so a resumed run can take over its elapsed time.
                FetchData last = fetch;
                fetch = new FetchData(testTime.getText(), increment.getText());
                // On resume the mod offset held by tblValues is kept; otherwise it restarts at 0.
                // A decimal comma is accepted, so "0,5" becomes 0.5.
                tblValues.setModInc(pause ? tblValues.mod : 0.0, Double.parseDouble(increment.getText().replace(",", ".")));
                if (pause && last != null) {
                    fetch.startTime = last.startTime; // a resumed run goes on from the time it paused at
                }
                pause = false;
                fetch.start();
            } else if (!spHandler.serialPortOpen) {
                NoConnection noConn = new NoConnection();//zeigt kein Serieller Port geöffnet info
            } else {
                NoTestValues noTestVal = new NoTestValues();
            }
        });

        Image pause_image = new Image(getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView pause_imageView = new ImageView();
        pause_imageView.setImage(pause_image);
        Button btnPause = new Button("Pause", pause_imageView);
        btnPause.setId("CtlButton");
        // Only clears the flags: the worker finishes its current step, then still restores the
        // internal trigger and stops fetching on its own.
        btnPause.setOnAction((ActionEvent event) -> {
            pause = true;
            run = false;
        });

        Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        // Restores the internal trigger source and stops fetching at once, without waiting for the
        // worker thread to leave its loop.
        stop.setOnAction((ActionEvent event) -> {
            run = false;
            pause = false;
            spHandler.sendSerialPort("TRIG:SOUR INT\n");
            tblValues.stopFetch();
        });

        Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear", clear_imageView);
        clear.setId("CtlButton");
        clear.setOnAction((ActionEvent event) -> {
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

        // Fills the map that the Set handler looks up.
        initResRangeValues();
        initParameter();
        modes.getPanes().addAll(params, log);
        modCol = new TableColumn("");
        value1Col = new TableColumn("");
        value2Col = new TableColumn("");
        modCol.setMinWidth(100);
        value1Col.setMinWidth(200);
        value2Col.setMinWidth(200);
        table.getColumns().addAll(modCol, value1Col, value2Col);
        // PropertyValueFactory calls the getter named by each property, here getMod, getValue1 and
        // getValue2 of TableValue.
        modCol.setCellValueFactory(new PropertyValueFactory<TableValue, String>("mod"));
        value1Col.setCellValueFactory(new PropertyValueFactory<TableValue, String>("value1"));
        value2Col.setCellValueFactory(new PropertyValueFactory<TableValue, String>("value2"));
        tablePane.setCenter(table);
        lineChart.setId("diagram");
        lineChart1.setId("diagram1");
        chartPane.getItems().add(lineChart);
        chartPane.getItems().add(lineChart1);
        modes.setMinWidth(260);
        modes.setMaxWidth(260);
        // The logging pane is open when the panel first shows.
        modes.setExpandedPane(log);
        getItems().add(modes);
        // Vertical orientation puts the charts above the table.
        dataView.orientationProperty().setValue(Orientation.VERTICAL);
        dataView.getItems().add(chartPane);
        dataView.getItems().add(tablePane);
        getItems().add(dataView);
    }

    private void initParameter() {
        GridPane pGrid = new GridPane();
        pGrid.setAlignment(Pos.CENTER);
        pGrid.setStyle("-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n");

        params.setText("Parameter");
        params.setContent(controlParams);

        lblFunction_params = new Label("Function");
        function_params = new ComboBox();
        function_params.getItems().add("R");
        function_params.getItems().add("RT");
        function_params.getItems().add("T");
        function_params.getItems().add("LPR");
        function_params.getItems().add("LPRT");
        // The first entry of each box is its default selection.
        function_params.setValue(function_params.getItems().get(0));
        function_params.setMaxWidth(80);
        pGrid.add(lblFunction_params, 0, 0);
        pGrid.add(function_params, 1, 0);
        lblRangeR_params = new Label("Range(R)");
        rangeR_params = new ComboBox();
        rangeR_params.getItems().add("AUTO");
        rangeR_params.getItems().add("20 mΩ");
        rangeR_params.getItems().add("200 mΩ");
        rangeR_params.getItems().add("2 Ω");
        rangeR_params.getItems().add("20 Ω");
        rangeR_params.getItems().add("200 Ω");
        rangeR_params.getItems().add("2 kΩ");
        rangeR_params.getItems().add("20 kΩ");
        rangeR_params.getItems().add("100 kΩ");
        rangeR_params.getItems().add("1 MΩ");
        rangeR_params.getItems().add("10 MΩ");
        rangeR_params.getItems().add("100 MΩ");
        rangeR_params.setValue(rangeR_params.getItems().get(0));
        rangeR_params.setMaxWidth(80);
        pGrid.add(lblRangeR_params, 0, 1);
        pGrid.add(rangeR_params, 1, 1);
        lblMeasSpeed_params = new Label("Measur. Speed");
        measSpeed_params = new ComboBox();
        measSpeed_params.getItems().add("FAST");
        measSpeed_params.getItems().add("MED");
        measSpeed_params.getItems().add("SLOW1");
        measSpeed_params.getItems().add("SLOW2");
        measSpeed_params.setValue(measSpeed_params.getItems().get(0));
        measSpeed_params.setMaxWidth(80);
        pGrid.add(lblMeasSpeed_params, 0, 2);
        pGrid.add(measSpeed_params, 1, 2);
        set = new Button("Set");
        set.setOnAction((ActionEvent event) -> {
            if (spHandler.serialPortOpen) {
                // The function is lower-cased, so "LPRT" is sent as "lprt". The range label is
                // translated through rangValues, so "1 MΩ" becomes "1000KOHM". The speed is sent
                // as shown. A thread is used so the 500 ms pauses do not block the UI.
                SetParams set = new SetParams(function_params.getValue().toString().toLowerCase(), rangValues.get(rangeR_params.getValue().toString()), measSpeed_params.getValue().toString());
                set.start();
            } else if (!spHandler.serialPortOpen) {
                NoConnection noConn = new NoConnection();//zeigt kein Serieller Port geöffnet info
            }
        });
        set.setMinWidth(250);
        Region spacerP = new Region();
        VBox.setVgrow(spacerP, Priority.ALWAYS);
        Region spacerP1 = new Region();
        VBox.setVgrow(spacerP1, Priority.ALWAYS);
        controlParams.setAlignment(Pos.CENTER);
        controlParams.getChildren().add(pGrid);
        controlParams.getChildren().add(spacerP);
        controlParams.getChildren().add(set);
        controlParams.getChildren().add(spacerP1);
    }

    /**
     * Sends the function, then the range, then the speed, with a 500 ms gap between commands; an
     * interrupt stops it quietly.
     */
    class SetParams extends Thread {

        String func;
        String rangeR;
        String speed;

        public SetParams(String func, String rangeR, String speed) {
            this.func = func;
            this.rangeR = rangeR;
            this.speed = speed;
        }

        public void run() {
            try {
                spHandler.sendSerialPort("FUNC:IMP " + func + "\n");
                sleep(500);
                // "AUTO" maps to itself in rangValues, so choosing it switches auto-ranging on
                // instead of sending a fixed range.
                if (rangeR.equals("AUTO")) {
                    spHandler.sendSerialPort("FUNC:IMP:RES:RANG:AUTO ON\n");
                } else {
                    spHandler.sendSerialPort("FUNC:IMP:RES:RANG " + rangeR + "\n");
                }
                sleep(500);
                spHandler.sendSerialPort("APER " + speed + "\n");

            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs one logging pass. All times here are in milliseconds, and startTime counts the planned
     * elapsed time.
     */
    class FetchData extends Thread {

        double startTime = 0;
        double testTime;
        double increment;

        public FetchData(String testTime, String increment) {
            // Seconds become milliseconds, so "1,5" gives 1500.0.
            this.testTime = Double.parseDouble(testTime.replace(",", ".")) * 1000;
            this.increment = Double.parseDouble(increment.replace(",", ".")) * 1000;
            // A resumed run overwrites this from the previous thread after construction and before
            // start.
            startTime = 0;
        }

        public void run() {
            try {
                // createChart changes chart nodes, so it is handed to the FX thread.
                Platform.runLater(() -> {
                    createChart("Time, ");
                });
                // With a bus trigger the instrument measures only when it receives TRIG, so one
                // TRIG and FETC? pair gives one step.
                spHandler.sendSerialPort("TRIG:SOUR BUS\n");
                sleep(500);
                // Because the test uses <=, a 10 s test with a 1 s increment loops for startTime
                // 0, 1000, …, 10000, which is 11 steps. Each step sleeps 200 ms plus increment −
                // 200, that is one increment in total. At 200 ms or less it sleeps 400 ms instead.
                while (startTime <= testTime && run) {
                    spHandler.sendSerialPort("TRIG\n");
                    sleep(200);
                    spHandler.sendSerialPort("FETC?\n");
                    startTime = startTime + increment;
                    if (increment > 200) {
                        sleep(((int) increment) - 200);
                    } else {
                        sleep(200);
                    }
                    // The table and the charts are refreshed on the FX thread after every step.
                    Platform.runLater(() -> {
                        setTableValuesAuto();
                        initChart();
                    });
                }
                // Reached when the test time runs out or the run flag is cleared. An interrupt
                // skips this and leaves the trigger source as it was.
                sleep(100);
                spHandler.sendSerialPort("TRIG:SOUR INT\n");
                sleep(500);
                tblValues.stopFetch();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The CSV uses the current column titles as its header. Nothing is written when the dialog is
     * cancelled.
     */
    public void save() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName("*.csv");
        // modes must already be attached to a scene, since its window is the owner of the dialog.
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow());
        if (file != null) {
            Exporter.writeFile(tableToCSV(tblValues.getValues()), file);
        }
    }

    /**
     * Changes the JVM default locale before loading the bundle, so the bundle is resolved for that
     * locale. Only the two logging labels are relabelled.
     */
    public void changeLang(Locale locale) {
        Locale.setDefault(locale);
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        lblTestTime.setText(bundle.getString("testTime"));
        lblIncrement.setText(bundle.getString("increment"));
    }

    /**
     * Writes one line per value in the form mod,value1,value2. The stream is sequential, so the
     * map steps for each element run in order and build that line before the next element starts.
     */
    private String tableToCSV(ArrayList<TableValue> tab) {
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
     * Only the "time" mode sets the first column and the unit; the two value columns take the
     * first two entries of the function array.
     */
    private void setTableCols(String mod) {
        String[] func = tblValues.getFunc();
        if (mod.equals("time")) {
            modCol.setText("Time");
            tblValues.setModUnit("s");
        }
        value1Col.setText(func[0]);
        value2Col.setText(func[1]);
    }

    /**
     * Wraps the value list so the table shows it; scrolling to the size index moves the view to
     * the last row.
     */
    private void setTableValuesAuto() {
        ObservableList<TableValue> values = FXCollections.observableList(tblValues.getValues());
        table.setItems(values);
        table.scrollTo(table.getItems().size());
    }

    private void clearTable() {
        tblValues.resetValues();
        setTableValuesAuto();
    }

    /**
     * Removes from the fetched list any point already in the series, so only new points are
     * appended and earlier ones are not plotted twice.
     */
    private void initChart() {
        ArrayList<XYChart.Data> chartVal1 = tblValues.getChartValues1();
        chartVal1.removeAll(series1.getData());
        series1.getData().addAll(chartVal1);

        // The second chart is only filled when the active function has a second value column, as
        // with "RT".
        if (!value2Col.getText().equals("")) {
            ArrayList<XYChart.Data> chartVal2 = tblValues.getChartValues2();
            chartVal2.removeAll(series2.getData());
            series2.getData().addAll(chartVal2);
        }
    }

    /**
     * Fresh series replace the old ones on both charts, which drops every plotted point. initChart
     * and createChart then work on these new objects.
     */
    private void clearChart() {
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
     * The switch keys on both column titles joined together, so "R" and "T" give "RT". Any other
     * combination leaves the y-axis labels as they were.
     */
    public void createChart(String caption) {
        series1.setName(caption + value1Col.getText());
        series2.setName(caption + value2Col.getText());
        switch (value1Col.getText() + value2Col.getText()) {
            case "R":
                Platform.runLater(() -> {
                    yAxis.setLabel("Ω (Ohm)");
                    yAxis1.setLabel("");
                });
                break;
            case "RT":
                Platform.runLater(() -> {
                    yAxis.setLabel("Ω (Ohm)");
                    yAxis1.setLabel("°C");
                });
                break;
            case "T":
                Platform.runLater(() -> {
                    yAxis.setLabel("°C");
                    yAxis1.setLabel("");
                });
                break;
            default:
                break;

        }
        xAxis.setLabel(tblValues.getModUnit());
        xAxis1.setLabel(tblValues.getModUnit());
    }

    /**
     * Keys must match the Range(R) items exactly, because the Set handler looks values up by the
     * displayed label.
     */
    private void initResRangeValues() {
        rangValues = new HashMap<>();
        rangValues.put("AUTO", "AUTO");
        rangValues.put("20 mΩ", "20MOHM");
        rangValues.put("200 mΩ", "200MOHM");
        rangValues.put("2 Ω", "2OHM");
        rangValues.put("20 Ω", "20OHM");
        rangValues.put("200 Ω", "200OHM");
        rangValues.put("2 kΩ", "2KOHM");
        rangValues.put("20 kΩ", "20KOHM");
        rangValues.put("100 kΩ", "100KOHM");
        rangValues.put("1 MΩ", "1000KOHM");
        rangValues.put("10 MΩ", "10000KOHM");
        rangValues.put("100 MΩ", "100000KOHM");
    }
}
