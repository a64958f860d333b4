package calvirex;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import selrodor.tableValue.TableValue;
import selrodor.utils.Exporter;

/**
 * Controls CalviRex Tabs
 */
public class CalviRex extends SplitPane {

    /**
     * The left item is the mode accordion and the right one a vertical split with the chart above
     * the table. tblValues is filled by its own fetch thread and read here on the JavaFX thread.
     */
    TableValues tblValues;
    SerialPortHandler spHandler;
    Accordion modes; // accordion to switch the modes, measuring etc.
    TitledPane log; // log mode pane
    VBox controlLog; // vbox for the buttons
    SplitPane dataView; // split pane for table & chart
    BorderPane tablePane; //pane that holds the TableView
    SplitPane chartPane;// pane that holds the charts
    TableView<TableValue> table; // TableView to display the values and time
    Label lblTestTime; // label with the connection instructions
    TextField testTime;
    Label lblIncrement;
    TextField increment;
    TableColumn<TableValue, String> modCol, value1Col, value2Col; // columns of the chart table for all fetch data values
    // defining the axes
    final NumberAxis xAxis;
    final NumberAxis yAxis;
    final NumberAxis xAxis1;
    final NumberAxis yAxis1;
    final LineChart<Number, Number> lineChart; // line chart
    final LineChart<Number, Number> lineChart1;
    XYChart.Series series1, series2; // series for the line chart
    // booleans used for keeping the track of the current state
    boolean run;
    boolean series;
    /**
     * When true, the next Start keeps the current table and chart instead of clearing them.
     */
    boolean pause;
    private final VBox controlParams;
    private final TitledPane params;  // set pane
    private Label lblFunction_params;
    private ComboBox<Object> function_params;
    private Label lblRangeR_params;
    private ComboBox<Object> rangeR_params;
    private Label lblRangeV_params;
    private ComboBox<Object> rangeV_params;
    private Label lblMeasSpeed_params;
    private ComboBox measSpeed_params;
    private Button set;
    private HashMap<String, String> rangValues;

    /**
     *
     * @param spHandler Serial Port handler
     * @param stm SelroDor class
     */
    public CalviRex(SerialPortHandler spHandler, SelroDor stm) {
        this.run = false;
        this.series = true;
        // Pause starts false, so the first Start always runs clearChart, which creates series1 and
        // series2 before createChart and initChart use them.
        this.pause = false;
        this.spHandler = spHandler;
        this.tblValues = new TableValues(spHandler);
        this.modes = new Accordion();
        this.log = new TitledPane();
        this.params = new TitledPane();
        this.controlLog = new VBox();
        this.controlParams = new VBox();
        this.dataView = new SplitPane();
        this.tablePane = new BorderPane();
        this.chartPane = new SplitPane();
        this.table = new TableView();
        this.xAxis = new NumberAxis();
        // The x axis fits the logged steps instead of always reaching down to 0.
        this.xAxis.setForceZeroInRange(false);
        this.yAxis = new NumberAxis();
        this.xAxis1 = new NumberAxis();
        this.xAxis1.setForceZeroInRange(false);
        this.yAxis1 = new NumberAxis();
        this.lineChart = new LineChart(xAxis, yAxis);
        this.lineChart1 = new LineChart(xAxis1, yAxis1);
        GridPane lGrid = new GridPane();
        lGrid.setAlignment(Pos.CENTER);
        lGrid.setStyle("-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n");
        this.log.setText("Data Logging");
        this.log.setContent(controlLog);
        // Locale.toString() is a bare "en" or "de" only for a locale without a country; "en_US"
        // matches neither branch.
        if(Locale.getDefault().toString().equals("en")) {
			this.lblTestTime = new Label("1. Connect to CalviRex via USB. \n\n2. \n3. Start CalviRex\n4. Press Start in ST®Meter");
		} else if(Locale.getDefault().toString().equals("de")) {
			this.lblTestTime = new Label("1. CalviRex via USB verbinden.\n"
                                + "2.Port des USB-Adapters ermitteln und mit 4800bd verbinden. \n"
                                + "3. CalviRex starten\n"
                                + "4. Start in ST®Meter betätigen");
		}
        lGrid.add(lblTestTime, 0, 1);

        HBox logCtl = new HBox();
        logCtl.setAlignment(Pos.CENTER);
        logCtl.setSpacing(1);
        // The images are loaded from the classpath; a missing file makes getResource return null
        // and the constructor fail.
        Image start_image = new Image(this.getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);
        Button start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        start.setOnAction((ActionEvent event) -> {
            if (spHandler.serialPortOpen == true) {
                // Only a Start after Pause keeps the earlier readings; after Stop, or at the first
                // Start, table and chart are emptied.
                if (pause == false) {
                    clearTable();
                    clearChart();
                }
                // The reader starts before the headers are set, and setTableCols shows the
                // functions known at this moment: "R" unless a short line from the port has
                // changed them.
                tblValues.startFetch();
                setTableCols("time"); // insert actual functions
                run = true;
                // Steps count from 0 in steps of 1 per parsed line; this also happens when
                // resuming after Pause.
                tblValues.setModInc(0, 1);
                // This thread only paces the updates, once a second while run is true; all UI work
                // goes through Platform.runLater.
                Thread fetchThread = new Thread() { // start automatic measurement
                    public void run() {
                        Platform.runLater(() -> {
                            // Posted before the first update, so series names and axis labels are
                            // set before points arrive; runLater keeps this order.
                            createChart("STEP, "); // create the plot
                        });
                        while (run) {
                            Platform.runLater(() -> { // run on JavaFX thread
                                setTableValuesAuto(); // update the values in the table
                                initChart(); // update the series
                            });
                            try {
                                sleep(1000);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(CalviRex.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                        try {
                            sleep(200); // the fetch thread's last round: it reads every 100 ms
                        } catch (InterruptedException ex) {
                            Logger.getLogger(CalviRex.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        Platform.runLater(() -> { // the readings that came after the last update
                            setTableValuesAuto();
                            initChart();
                        });
                    }
                };
                fetchThread.start(); // start fetching
            } else if (spHandler.serialPortOpen == false) {
                // While the port is closed, Start does nothing but create NoConnection.
                NoConnection noCon = new NoConnection();
            }
        });
        Image pause_image = new Image(this.getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView pause_imageView = new ImageView();
        pause_imageView.setImage(pause_image);
        Button btnPause = new Button("Pause", pause_imageView);
        btnPause.setId("CtlButton");
        btnPause.setOnAction((ActionEvent event) -> {
            // Pause and Stop both end the refresh loop and the reader; they differ only in the
            // pause flag, which decides whether the next Start clears.
            pause = true;
            run = false;
            tblValues.stopFetch(); // stop fetching the data
        });
        Image stop_image = new Image(this.getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        stop.setOnAction((ActionEvent event) -> {
            tblValues.stopFetch(); // stop fetching the data
            run = false;
            pause = false;
        });
        Image clear_image = new Image(this.getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear", clear_imageView);
        clear.setId("CtlButton");
        clear.setOnAction((ActionEvent event) -> {
            // Clear also stops the reader but leaves run as it is, so a running refresh loop keeps
            // polling the emptied values until Pause or Stop.
            clearTable();
            clearChart();
            tblValues.stopFetch(); // stop fetching the data
        });

        logCtl.getChildren().add(start);
        logCtl.getChildren().add(btnPause);
        logCtl.getChildren().add(stop);
        logCtl.getChildren().add(clear);
        controlLog.getChildren().add(lGrid);

        Region spacer = new Region(); // add these spacers to center the control buttons
        VBox.setVgrow(spacer, Priority.ALWAYS);
        Region spacer1 = new Region();
        VBox.setVgrow(spacer1, Priority.ALWAYS);
        controlLog.getChildren().add(spacer);
        controlLog.getChildren().add(logCtl); // finally the control buttons
        controlLog.getChildren().add(spacer1);
        modes.getPanes().addAll(log); // add all modes to the accordion
        // Headers stay empty until the first Start. PropertyValueFactory looks up getters by name,
        // so these names must match getMod, getValue1 and getValue2 of TableValue.
        this.modCol = new TableColumn("");
        this.value1Col = new TableColumn("");
        this.value2Col = new TableColumn("");
        this.modCol.setMinWidth(100);
        this.value1Col.setMinWidth(200);
        this.value2Col.setMinWidth(200);
        this.table.getColumns().addAll(modCol, value1Col, value2Col);
        this.modCol.setCellValueFactory(new PropertyValueFactory<>("mod"));
        this.value1Col.setCellValueFactory(new PropertyValueFactory<>("value1"));
        this.value2Col.setCellValueFactory(new PropertyValueFactory<>("value2"));
        this.tablePane.setCenter(table);

        lineChart.setId("diagram");  // id for the plots
        lineChart1.setId("diagram1");

        chartPane.getItems().add(lineChart); // add the line chart to the tab
        // Default function, so the first Start has headers before any function line is read.
        tblValues.setFunc("R");
        modes.setMinWidth(260);
        modes.setMaxWidth(260);
        modes.setExpandedPane(log); // set the expanded pane at startup
        this.getItems().add(modes);
        this.dataView.orientationProperty().setValue(Orientation.VERTICAL);
        this.dataView.getItems().add(chartPane);
        this.dataView.getItems().add(tablePane);
        this.getItems().add(dataView);
    }

    /**
     * save the table values to a csv file
     */
    public void save() {
        FileChooser fileChooser = new FileChooser(); // file chooser
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"); // filter to show only csv files
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName("*.csv"); // default file extension
        // The accordion must already be in a shown scene. Cancelling the dialog returns null, and
        // then nothing is written.
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow()); // open a file chooser
        if (file != null) {
            Exporter.writeFile(tableToCSV(tblValues.getValues()), file); // write fetch data in the csv file
        }
    }
    
    public void changeLang(Locale locale){
		// This changes the JVM-wide default locale, which other classes and later instances read
		// as well; only the instruction label is replaced here.
		Locale.setDefault(locale);
		ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
		lblTestTime.setText(bundle.getString("mpk"));
    }

    /**
     *
     * @param tab Table Values array
     */
    private String tableToCSV(ArrayList<TableValue> tab) {
        // Example for function R: header "Step,R," and a first row "0 ,12.5 Ω,", since the step
        // unit is empty and the second value is "".
        StringBuilder csv = new StringBuilder();
        csv.append(modCol.getText()) // write header of the colum, modulation can be seconds oder hertz, etc.
                .append(",")
                .append(value1Col.getText())
                .append(",")
                .append(value2Col.getText())
                .append("\n"); // write the header
        // The maps run only for their side effects on csv; a sequential stream keeps each row's
        // three parts together and the rows in list order.
        tab.stream().map((val) -> {
            csv.append(val.getMod()); // modulation
            return val;
        }).map((val) -> {
            csv.append(","); // separator
            csv.append(val.getValue1()); // first value
            return val;
        }).map((val) -> {
            csv.append(","); // separator
            csv.append(val.getValue2()); // second value
            return val;
        }).forEach((_item) -> {
            csv.append("\n"); // new line
        });
        return csv.toString();
    }

    /**
     * Updates column header. Only time mode possible (current values)!
     *
     * @param mod modulation mode
     */
    private void setTableCols(String mod) {
        String[] func = tblValues.getFunc(); // read the current functions
        // Only "time" sets the step header; any other mode leaves the first column header as it
        // was.
        if (mod.equals("time")) {
            modCol.setText("Step");
            tblValues.setModUnit("");
        }
        value1Col.setText(func[0]);
        value2Col.setText(func[1]);
    }

    /**
     * updates table
     *
     */
    private void setTableValuesAuto() {
        // getValues returns a copy, so the table never shares the list the reader appends to.
        ObservableList<TableValue> values = FXCollections.observableList(tblValues.getValues()); // updates the table 
        table.setItems(values);
        // Index size() is one past the last row; scrollTo brings the end into view.
        table.scrollTo(table.getItems().size()); // scroll to the end of the table
    }

    /**
     * resets the values in the table
     */
    private void clearTable() {
        tblValues.resetValues(); // resert all data
        setTableValuesAuto(); // update table
    }

    /**
     * fetch all display values to the series for the plot
     */
    private void initChart() {
        synchronized (tblValues) { // the fetch thread adds to the same lists
            ArrayList<XYChart.Data> chartVal1 = tblValues.getChartValues1();
            // chartVal1 is the live list. Removing the points already in series1 leaves only new
            // ones to add, and it keeps that list small, since every point is dropped on the call
            // after it is charted.
            chartVal1.removeAll(series1.getData());
            series1.getData().addAll(chartVal1);

            // The second series is fed only while a second function is shown.
            if (!value2Col.getText().equals("")) {
                ArrayList<XYChart.Data> chartVal2 = tblValues.getChartValues2();
                chartVal2.removeAll(series2.getData());
                series2.getData().addAll(chartVal2);
            }
        }
    }

    /**
     * replaces the series of both charts with new empty ones
     */
    private void clearChart() {
    	// These are new series objects rather than emptied ones, so initChart's removeAll no
    	// longer finds old points. Each chart gets its own series list.
    	this.series1 = new XYChart.Series();
    	this.series2 = new XYChart.Series();
        ObservableList<XYChart.Series<Number, Number>> ser1 = FXCollections.observableArrayList();
        ser1.add(series1); // add series to the chart
        ObservableList<XYChart.Series<Number, Number>> ser2 = FXCollections.observableArrayList();
        ser2.add(series2); // add series to the chart
        lineChart.setData(ser1);
        lineChart1.setData(ser2);
    }

    /**
     *
     * @param caption caption of the series
     */
    public void createChart(String caption) {
        series1.setName(caption + value1Col.getText()); // set the title of the series
        series2.setName(caption + value2Col.getText()); // set the title of the series
        // The key is both headers joined, e.g. "R" + "" gives "R"; other combinations leave the y
        // labels as they were.
        switch (value1Col.getText() + value2Col.getText()) {
            case "R":               
                // createChart already runs on the JavaFX thread; this only defers the y labels
                // until after the x labels below.
                Platform.runLater(() -> {
                    yAxis.setLabel("Ω (Ohm)"); // set unit of the y-axis
                    yAxis1.setLabel("");
                });
                break;           
        }
        // With the step unit "" the x axes get an empty label.
        xAxis.setLabel(tblValues.getModUnit()); // set the unit x-axis
        xAxis1.setLabel(tblValues.getModUnit());
    }
}
