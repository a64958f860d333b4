/*
 * Builds a split-pane panel that drives a device over a serial port in two modes, time-based data
 * logging and frequency sweep, and shows the readings in two line charts above a table. Each Start
 * button checks the form, clears old data unless resuming, sends FUNC:IMP? and sets the column
 * headers, then starts a worker thread (FetchData or FrequSweep). The worker sends TRIG and FETC?
 * in a timed loop and posts table and chart refreshes to the JavaFX thread with Platform.runLater.
 * Rows and chart points come from tblValues, which is built on the same serial handler. A loop
 * ends at its limit, when Pause or Stop clears the volatile run flag, or, for logging, on an
 * interrupt; the pause flag decides whether the next Start keeps the old data.
 */
package st2819;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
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
import selrodor.error.noValidValues.NoValidValues;
import selrodor.tableValue.TableValue;
import selrodor.utils.Exporter;
import st2832.TableValues;

public class ST2819 extends javafx.scene.control.SplitPane {
    
    /**
     * Supplies the table rows, chart points, function names and axis unit; it is built on the same
     * serial handler this panel sends commands through.
     */
    TableValues tblValues;
    SerialPortHandler spHandler;
    Accordion modes;
    TitledPane log;
    TitledPane fqs;
    VBox controlLog;
    VBox controlFqs;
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
    TableColumn<TableValue, String> modCol;
    TableColumn<TableValue, String> value1Col;
    TableColumn<TableValue, String> value2Col;
    
    /**
     * Each chart has its own axes: lineChart plots the first value column through series1,
     * lineChart1 the second through series2, both against time or frequency.
     */
    final NumberAxis xAxis;
    final NumberAxis yAxis;
    final NumberAxis xAxis1;
    final NumberAxis yAxis1;
    final LineChart<Number, Number> lineChart;
    final LineChart<Number, Number> lineChart1;
    XYChart.Series series1;
    XYChart.Series series2;
    Button switchSeries;
    
    /**
     * Written on the JavaFX thread by Start, Pause and Stop and read by the worker loop on every
     * pass, hence volatile; clearing it lets the loop finish its current pass and then send its
     * closing commands.
     */
    volatile boolean run = false;
    boolean series = true;
    /**
     * Set by both Pause buttons and cleared by both Stop buttons and by the logging Start; while
     * it is true, a Start keeps the existing rows and chart points instead of clearing them.
     */
    boolean pause = false;
    FetchData fetch; // the thread of the last logging run
    
    public ST2819(SerialPortHandler spHandler, SelroDor stm) {
	this.spHandler = spHandler;
	this.tblValues = new TableValues(spHandler);
	
	modes = new Accordion();
	log = new TitledPane();
	fqs = new TitledPane();
	controlLog = new VBox();
	controlFqs = new VBox();
	dataView = new SplitPane();
	tablePane = new BorderPane();
	chartPane = new SplitPane();
	table = new TableView();
	xAxis = new NumberAxis();
	// Lets the x axis fit the data range, so a sweep from 1000 to 2000 is not drawn from 0; the y
	// axes keep the default that includes zero.
	xAxis.setForceZeroInRange(false);
	yAxis = new NumberAxis();
	xAxis1 = new NumberAxis();
	xAxis1.setForceZeroInRange(false);
	yAxis1 = new NumberAxis();
	lineChart = new LineChart(xAxis,yAxis);
	lineChart1 = new LineChart(xAxis1, yAxis1);
	
	GridPane lGrid = new GridPane();
	lGrid.setAlignment(Pos.CENTER);
	// Blank labels serve as spacing rows in the grid.
	lGrid.add(new Label(" "), 0, 0);
	GridPane fGrid = new GridPane();
	fGrid.setAlignment(Pos.CENTER);
	fGrid.add(new Label(" "), 0, 0);
	
	log.setText("Data Logging");
	log.setContent(controlLog);
	
	lblTestTime = new Label("Test Time:");
	Label sec = new Label("s");
	testTime = new TextField();
	testTime.setMaxWidth(80);
	lGrid.add(lblTestTime, 0, 1);
	lGrid.add(testTime, 1, 1);
	lGrid.add(sec,2,1);
	lGrid.add(new Label(" "), 0, 2);
	
	lblIncrement = new Label("Time Increment:" + "   " );
	Label sec1 = new Label("s");
	increment = new TextField();
	increment.setMaxWidth(80);
	lGrid.add(lblIncrement, 0, 3);
	lGrid.add(increment, 1, 3);
	lGrid.add(sec1,2,3);
	
	HBox logCtl = new HBox();
	logCtl.setAlignment(Pos.CENTER);
	logCtl.setSpacing(1);
	
	Image start_image = new Image(this.getClass().getResource("/selrodor/images/start.png").toExternalForm());
	ImageView start_imageView = new ImageView();
	start_imageView.setImage(start_image);
	Button start = new Button("Start", start_imageView);
	start.setId("CtlButton");
	
	start.setOnAction(new EventHandler<ActionEvent>() {
	    @Override public void handle(ActionEvent event) {
		// Accepts only digit strings with the test time not below the increment: 10 and 2 pass,
		// while 2 and 10, or 1.5, lead to NoValidValues, and an empty field leads to NoTestValues.
		if (spHandler.serialPortOpen && !testTime.getText().isEmpty() && !increment.getText().isEmpty() && testTime.getText().matches("\\d+") && increment.getText().matches("\\d+") && (Integer.parseInt(testTime.getText()) >= Integer.parseInt(increment.getText())) && (Integer.parseInt(testTime.getText()) >= 0) && (Integer.parseInt(increment.getText()) >= 0)){
		    if(fetch != null){
			fetch.interrupt(); // a paused or stopped run's thread ends here, not beside the new one
		    }
		    // A resumed run keeps its rows and points; otherwise both start empty, and clearChart
		    // also creates the series that initChart and createChart write to.
		    if(!pause){
			clearTable();
			clearChart();
		    }
		    tblValues.startFetch();
		    try {
			// The column headers come from tblValues.getFunc(), which is read only after this
			// query and a 500 ms pause.
			spHandler.sendSerialPort("FUNC:IMP?\n");
			Thread.sleep(500);
			setTableCols("time");
		    } catch (InterruptedException ex) {}
		    run = true;
		    // The previous thread is kept so that its startTime can be carried over when resuming.
		    FetchData last = fetch;
		    fetch = new FetchData(testTime.getText(), increment.getText());
		    if(pause && last != null){
			fetch.startTime = last.startTime; // a resumed run goes on from the time it paused at
		    } else {
			// Only a fresh run passes 0 and the increment in seconds to setModInc; a resumed run
			// skips this call.
			tblValues.setModInc(0.0, Integer.parseInt(increment.getText()));
		    }
		    pause = false;
		    fetch.start();
		} else if (!spHandler.serialPortOpen)
		{
		    new NoConnection();
		} else if (!testTime.getText().isEmpty() && !increment.getText().isEmpty())
		{
		    new NoValidValues();
		} else
		{
		    new NoTestValues();
		}
	    }
	});
	
	Image pause_image = new Image(this.getClass().getResource("/selrodor/images/pause.png").toExternalForm());
	ImageView pause_imageView = new ImageView();
	pause_imageView.setImage(pause_image);
	Button btnPause = new Button("Pause", pause_imageView);
	btnPause.setId("CtlButton");
	
	btnPause.setOnAction(new EventHandler<ActionEvent>() {
	    @Override public void handle(ActionEvent event) {
		// Ends only the worker loop; the thread then sends TRIG:SOUR INT and calls stopFetch
		// itself, and pause makes the next Start keep the data.
		pause = true;
		run = false;
	    }
	});
	
	Image stop_image = new Image(this.getClass().getResource("/selrodor/images/stop.png").toExternalForm());
	ImageView stop_imageView = new ImageView();
	stop_imageView.setImage(stop_image);
	Button stop = new Button("Stop", stop_imageView);
	stop.setId("CtlButton");
	
	stop.setOnAction(new EventHandler<ActionEvent>() {
	    @Override public void handle(ActionEvent event) {
		// Unlike Pause, this sends TRIG:SOUR INT and calls stopFetch at once from the JavaFX
		// thread; the worker sends them again when its loop exits.
		pause = false;
		run = false;
		spHandler.sendSerialPort("TRIG:SOUR INT\n");
		tblValues.stopFetch();
	    }
	});
	
	Image clear_image = new Image(this.getClass().getResource("/selrodor/images/clear.png").toExternalForm());
	ImageView clear_imageView = new ImageView();
	clear_imageView.setImage(clear_image);
	Button clear = new Button("Clear", clear_imageView);
	clear.setId("CtlButton");
	
	clear.setOnAction(new EventHandler<ActionEvent>() {
	    @Override public void handle(ActionEvent event) {
		clearTable();
		clearChart();
	    }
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
	
	fqs.setText("Frequency Sweep");
	fqs.setContent(controlFqs);
	
	fGrid.add(new Label(" "), 0, 0);
	lblUnit = new Label("Unit:");
	unit = new ComboBox();
	unit.getItems().add("Hz");
	unit.getItems().add("kHz");
	// Defaults to item 1, kHz; the chosen unit is upper-cased into each FREQ command and becomes
	// the frequency axis label.
	unit.setValue(unit.getItems().get(1));
	fGrid.add(lblUnit, 0, 1);
	fGrid.add(unit, 1, 1);
	fGrid.add(new Label(" "), 0, 2);
	
	lblStartFrq = new Label("Start Frequency:");
	startFrq = new TextField();
	startFrq.setMaxWidth(80);
	fGrid.add(lblStartFrq, 0, 3);
	fGrid.add(startFrq, 1, 3);
	fGrid.add(new Label(" "), 0, 4);
	
	lblStopFrq = new Label("Stop Frequency:");
	stopFrq = new TextField();
	stopFrq.setMaxWidth(80);
	fGrid.add(lblStopFrq, 0, 5);
	fGrid.add(stopFrq, 1, 5);
	fGrid.add(new Label(" "), 0, 6);
	
	lblFrqInc = new Label("Frequency Increment:  " + " " );
	frqInc = new TextField();
	frqInc.setMaxWidth(80);
	fGrid.add(lblFrqInc, 0, 7);
	fGrid.add(frqInc, 1, 7);
	fGrid.add(new Label(" "), 0, 8);
	
	lblMeasSpeed = new Label("Measurement speed: ");
	measSpeed = new ComboBox();
	measSpeed.getItems().add("FAST");
	measSpeed.getItems().add("MED");
	measSpeed.getItems().add("SLOW");
	// Defaults to FAST; FrequSweep maps FAST, MED and SLOW to APER commands and to wait
	// multipliers of 1, 3 and 5.
	measSpeed.setValue(measSpeed.getItems().get(0));
	fGrid.add(lblMeasSpeed, 0, 9);
	fGrid.add(measSpeed, 1, 9);
	
	HBox fqsCtl = new HBox();
	fqsCtl.setAlignment(Pos.CENTER);
	fqsCtl.setSpacing(1);
	
	ImageView fqs_start_imageView = new ImageView(start_image);
	Button fqs_start = new Button("Start", fqs_start_imageView);
	fqs_start.setId("CtlButton");
	
	fqs_start.setOnAction(new EventHandler<ActionEvent>() {
	    @Override public void handle(ActionEvent event) {
		// Checks only that the fields are non-empty; the numbers are parsed below.
		if (spHandler.serialPortOpen && !startFrq.getText().isEmpty() && !stopFrq.getText().isEmpty() && !frqInc.getText().isEmpty() && !unit.getValue().toString().isEmpty()){
		    if(!pause){
			clearTable();
			clearChart();
		    }
		    tblValues.startFetch();
		    try {
			spHandler.sendSerialPort("FUNC:IMP?\n");
			Thread.sleep(500);
			setTableCols("frq");
		    } catch (InterruptedException ex) {}
		    run = true;
		    // A start of 0 is replaced by the increment, as FrequSweep also does, so start 0 with
		    // increment 5 gives a first point at 5.
		    if (Double.parseDouble(startFrq.getText()) == 0)
		    {
			tblValues.setModInc(Double.parseDouble(frqInc.getText()), Double.parseDouble(frqInc.getText()));
		    } else
		    {
			tblValues.setModInc(Double.parseDouble(startFrq.getText()), Double.parseDouble(frqInc.getText()));
		    }
		    // A new sweep thread is created for each Start and no reference to it is kept, so only
		    // the run flag ends it early.
		    FrequSweep sweep = new FrequSweep(startFrq.getText(), stopFrq.getText(), frqInc.getText());
		    sweep.start();
		} else if (!spHandler.serialPortOpen)
		{
		    new NoConnection();
		} else if (!testTime.getText().isEmpty() && !increment.getText().isEmpty())
		{
		    if (Integer.parseInt(testTime.getText()) < Integer.parseInt(increment.getText()) || Integer.parseInt(testTime.getText()) < 0 || Integer.parseInt(increment.getText()) < 0)
		    new NoValidValues();
		} else
		{
		    new NoTestValues();
		}
	    }
	});
	
	ImageView fqs_pause_imageView = new ImageView(pause_image);
	Button fqs_pause = new Button("Pause", fqs_pause_imageView);
	fqs_pause.setId("CtlButton");
	
	fqs_pause.setOnAction(new EventHandler<ActionEvent>() {
	    @Override public void handle(ActionEvent event) {
		// Has the same effect as the logging Pause, since both modes share the run and pause
		// flags.
		pause = true;
		run = false;
	    }
	});
	
	ImageView fqs_stop_imageView = new ImageView(stop_image);
	Button fqs_stop = new Button("Stop", fqs_stop_imageView);
	fqs_stop.setId("CtlButton");
	
	fqs_stop.setOnAction(new EventHandler<ActionEvent>() {
	    @Override public void handle(ActionEvent event) {
		pause = false;
		run = false;
		spHandler.sendSerialPort("TRIG:SOUR INT\n");
		tblValues.stopFetch();
	    }
	});
	
	ImageView fqs_clear_imageView = new ImageView(clear_image);
	Button fqs_clear = new Button("Clear", fqs_clear_imageView);
	fqs_clear.setId("CtlButton");
	
	fqs_clear.setOnAction(new EventHandler<ActionEvent>() {
	    @Override public void handle(ActionEvent event) {
		clearTable();
		clearChart();
	    }
	});
	
	fqsCtl.getChildren().add(fqs_start);
	fqsCtl.getChildren().add(fqs_pause);
	fqsCtl.getChildren().add(fqs_stop);
	fqsCtl.getChildren().add(fqs_clear);
	
	Label fqs_range = new Label("20Hz - 200kHz");
	controlFqs.getChildren().add(fqs_range);
	controlFqs.setAlignment(Pos.CENTER);
	controlFqs.getChildren().add(fGrid);
	Region spacer2 = new Region();
        VBox.setVgrow(spacer2, Priority.ALWAYS);
	Region spacer3 = new Region();
        VBox.setVgrow(spacer3, Priority.ALWAYS);
	controlFqs.getChildren().add(spacer2);
	controlFqs.getChildren().add(fqsCtl);
	controlFqs.getChildren().add(spacer3);
	
	modes.getPanes().addAll(log, fqs);
	
	modCol = new TableColumn("");
	value1Col = new TableColumn("");
	value2Col = new TableColumn("");
	modCol.setMinWidth(100);
	value1Col.setMinWidth(200);
	value2Col.setMinWidth(200);
	table.getColumns().addAll(modCol, value1Col, value2Col);
	// PropertyValueFactory looks up the mod, value1 and value2 properties or getters of each
	// TableValue by name, so these strings must match TableValue's members.
	modCol.setCellValueFactory(new PropertyValueFactory<TableValue, String>("mod"));
	value1Col.setCellValueFactory(new PropertyValueFactory<TableValue, String>("value1"));
	value2Col.setCellValueFactory(new PropertyValueFactory<TableValue, String>("value2"));
	
	tablePane.setCenter(table);
	
	
	lineChart.setId("diagram");
	lineChart1.setId("diagram1");
	chartPane.getItems().add(lineChart);
	chartPane.getItems().add(lineChart1);
	
	this.modes.setMinWidth(260);
	this.modes.setMaxWidth(260);
	modes.setExpandedPane(log);
	this.getItems().add(modes);
        
	// Charts go above, the table below.
	dataView.orientationProperty().setValue(Orientation.VERTICAL);
	this.dataView.getItems().add(chartPane);
	this.dataView.getItems().add(tablePane);
	
	this.getItems().add(dataView);
    }
    
    /**
     * The dialog is owned by the window of the scene holding modes, so the panel must be shown; a
     * cancelled dialog returns null and nothing is written.
     */
    public void save()
    {
	final FileChooser fileChooser = new FileChooser();
	
	FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
	fileChooser.getExtensionFilters().add(extFilter);
	fileChooser.setInitialFileName("*.csv");
	
	File file = fileChooser.showSaveDialog(modes.getScene().getWindow());
	if (file != null) {
	    Exporter.writeFile(tableToCSV(tblValues.getValues()), file);
	}
    }
    
    /**
     * The bundle is looked up after the default locale is changed, because getBundle without a
     * locale argument uses the default; the change is process-wide. Only the seven form labels are
     * updated.
     */
    public void changeLang(Locale locale)
    {
	Locale.setDefault(locale);
	ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
	
	lblTestTime.setText(bundle.getString("testTime"));
	lblIncrement.setText(bundle.getString("increment"));
	lblUnit.setText(bundle.getString("unit"));
	lblStartFrq.setText(bundle.getString("start_frq"));
	lblStopFrq.setText(bundle.getString("stop_frq"));
	lblFrqInc.setText(bundle.getString("inc_frq"));
	lblMeasSpeed.setText(bundle.getString("measSpeed"));
    }
    
    /**
     * The header is the current column captions, such as Time;Cp;D, while each data row ends with
     * an extra ; before the newline that the header does not have.
     */
    private String tableToCSV(ArrayList<TableValue> tab)
    {
	StringBuilder csv = new StringBuilder();
	csv.append(modCol.getText()).append(";").append(value1Col.getText()).append(";").append(value2Col.getText()).append("\n");
	for (TableValue val : tab)
	{
	    csv.append(val.getMod());
	    csv.append(";");
	    csv.append(val.getValue1());
	    csv.append(";");
	    csv.append(val.getValue2());
	    csv.append(";");
	    csv.append("\n");
	}
	return csv.toString();
    }
    
    /**
     * Called after FUNC:IMP?; func[0] and func[1] become the value headers and, joined, the key
     * createChart switches on. The axis unit is s for time or the chosen frequency unit.
     */
    private void setTableCols(String mod)
    {
	String[] func = tblValues.getFunc();
	if (mod.equals("time"))
	{
	    modCol.setText("Time");
	    tblValues.setModUnit("s");
	} else
	{
	    modCol.setText("Frequency");
	    tblValues.setModUnit(unit.getValue().toString());
	}
	value1Col.setText(func[0]);
	value2Col.setText(func[1]);
    }
    
    /**
     * FXCollections.observableList wraps the given list rather than copying it, so the table shows
     * tblValues' list directly and is rebound on every refresh; it then scrolls toward the newest
     * row.
     */
    private void setTableValuesAuto()
    {
	ObservableList<TableValue> values = FXCollections.observableList(tblValues.getValues());
	table.setItems(values);
	table.scrollTo(table.getItems().size());
    }
    
    /**
     * Resets the collected values, then rebinds the table so it shows the emptied list.
     */
    private void clearTable()
    {
	tblValues.resetValues();
	setTableValuesAuto();
    }
    
    /**
     * Needs series1 and series2 from clearChart. Points already in a series are removed from the
     * fetched list before adding, so repeated refreshes append only new ones; it runs on the
     * JavaFX thread after each loop pass.
     */
    private void initChart()
    {
	ArrayList<XYChart.Data> chartVal1 = tblValues.getChartValues1();
	chartVal1.removeAll(series1.getData());
	series1.getData().addAll(chartVal1);
	ArrayList<XYChart.Data> chartVal2 = tblValues.getChartValues2();
	chartVal2.removeAll(series2.getData());
	series2.getData().addAll(chartVal2);
    }
    
    /**
     * Creates new series instead of emptying the old ones; series1 and series2 are null until this
     * first runs, and a Start calls it only while pause is false.
     */
    private void clearChart()
    {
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
     * Names each series from the caption and a header, such as Time, Cp. The y labels are chosen
     * on the JavaFX thread from the joined headers: Cp plus D gives CpD, which yields Farad and D,
     * and a key not listed leaves the labels unchanged. The x label is the unit set by
     * setTableCols.
     */
    public void createChart(final String caption)
    {
	series1.setName(caption + value1Col.getText());
	series2.setName(caption + value2Col.getText());
	Platform.runLater(new Runnable() {
	    @Override public void run() {
		switch (value1Col.getText() + value2Col.getText()) {
		case "CpD":
			yAxis.setLabel("F (Farad)");
			yAxis1.setLabel("D");
			break;
		case "CpQ":
			yAxis.setLabel("F (Farad)");
			yAxis1.setLabel("Q");
			break;
		case "CpG":
			yAxis.setLabel("F (Farad)");
			yAxis1.setLabel("S (Siemens)");
			break;
		case "CpRp":
			yAxis.setLabel("F (Farad)");
			yAxis1.setLabel("Ω (Ohm)");
			break;
		case "CsD":
			yAxis.setLabel("F (Farad)");
			yAxis1.setLabel("D");
			break;
		case "CsQ":
			yAxis.setLabel("F (Farad)");
			yAxis1.setLabel("Q");
			break;
		case "CsRs":
			yAxis.setLabel("F (Farad)");
			yAxis1.setLabel("Ω (Ohm)");
			break;
		case "LpD":
			yAxis.setLabel("H (Henry)");
			yAxis1.setLabel("D");
			break;
		case "LpQ":
			yAxis.setLabel("H (Henry)");
			yAxis1.setLabel("Q");
			break;
		case "LpG":
			yAxis.setLabel("H (Henry)");
			yAxis1.setLabel("S (Siemens)");
			break;
		case "LpRp":
			yAxis.setLabel("H (Henry)");
			yAxis1.setLabel("Ω (Ohm)");
			break;
		case "LsD":
			yAxis.setLabel("H (Henry)");
			yAxis1.setLabel("D");
			break;
		case "LsQ":
			yAxis.setLabel("H (Henry)");
			yAxis1.setLabel("Q");
			break;
		case "LsRs":
			yAxis.setLabel("H (Henry)");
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
		case "RX":
			yAxis.setLabel("Ω (Ohm)");
			yAxis1.setLabel("Ω (Ohm)");
			break;
		case "RsQ":
			yAxis.setLabel("Ω (Ohm)");
			yAxis1.setLabel("Q");
			break;
		case "RpQ":
			yAxis.setLabel("Ω (Ohm)");
			yAxis1.setLabel("Q");
			break;
		case "GB":
			yAxis.setLabel("S (Siemens)");
			yAxis1.setLabel("S (Siemens)");
			break;
		case "YΘ°":
			yAxis.setLabel("S (Siemens)");
			yAxis1.setLabel("° (Grad)");
			break;
		case "YΘr":
			yAxis.setLabel("S (Siemens)");
			yAxis1.setLabel("r (Rad)");
			break;
		}
		xAxis.setLabel(tblValues.getModUnit());
		xAxis1.setLabel(tblValues.getModUnit());
	    }
	});
    }
    
    /**
     * Times are held in milliseconds, and startTime is the elapsed time counted for the next pass;
     * with a test time of 10 s and an increment of 2 s, passes run at 2, 4, 6, 8 and 10 s, five in
     * all.
     */
    class FetchData extends Thread {
	
	int testTime, increment;
	int startTime = 0;
	
	public FetchData(String testTime, String increment)
	{
	    this.testTime = Integer.parseInt(testTime) * 1000;
	    this.increment = Integer.parseInt(increment) * 1000;
	    // Starting at one increment instead of 0 counts the first pass; a resumed run overwrites
	    // this with the paused thread's value.
	    startTime = this.increment;
	}
	
	@Override
	public void run()
	{
	    // An interrupt during any sleep jumps past the loop and the closing commands and ends the
	    // thread; the logging Start interrupts the previous thread this way.
	    try {
		Platform.runLater(new Runnable() {
		    @Override public void run() {
			createChart("Time, ");
		    }
		});
		// Switches the trigger source for the loop; TRIG:SOUR INT is sent again on the normal way
		// out.
		spHandler.sendSerialPort("TRIG:SOUR BUS\n");
		sleep(1000);
		// Ends when the counted time passes the test time or when run is cleared; a pass that has
		// started still finishes its sleeps.
		while (startTime <= testTime && run)
		{
		    spHandler.sendSerialPort("TRIG\n");
		    sleep(200);
		    spHandler.sendSerialPort("FETC?\n");
		    startTime += increment;
		    // The two sleeps add up to one increment per pass: 200 ms between TRIG and FETC?, and
		    // the rest, such as 1800 ms for a 2 s increment, after it.
		    sleep(increment - 200);
		    // UI changes are posted to the JavaFX thread because this code runs on the worker
		    // thread.
		    Platform.runLater(new Runnable() {
			@Override public void run() {
			    setTableValuesAuto();
			    initChart();
			}
		    });
		}
		sleep(100);
		spHandler.sendSerialPort("TRIG:SOUR INT\n");
		sleep(500);
		tblValues.stopFetch();
	    } catch (InterruptedException ex) {}
	}
    }
    
    /**
     * Start, stop and increment are parsed once here, in the unit selected in the combo box, which
     * is read again each time a FREQ command is built.
     */
    class FrequSweep extends Thread {
	double startFrequ, stopFrequ, incrFrequ;
	
	public FrequSweep(String startFrq, String stopFrq, String incFrq)
	{
	    startFrequ = Double.parseDouble(startFrq);
	    stopFrequ = Double.parseDouble(stopFrq);
	    incrFrequ = Double.parseDouble(incFrq);
	}
	
	@Override
	public void run()
	{
	    try {
		// Uses English format with at most two decimals and commas removed: 1234.567 becomes
		// 1,234.57 and then 1234.57, so in Hz the command sent is FREQ 1234.57HZ.
		NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		nf.setMaximumFractionDigits(2);
		// FAST keeps multiplier 1; MED and SLOW scale the waits between TRIG and FETC? and after
		// FETC? by 3 and 5.
		int speedMult = 1;
		if (measSpeed.getValue().equals("MED"))
		{
		    spHandler.sendSerialPort("APER MED\n");
		    speedMult = 3;
		} else if(measSpeed.getValue().equals("SLOW"))
		{
		    spHandler.sendSerialPort("APER SLOW\n");
		    speedMult = 5;
		} else
		{
		    spHandler.sendSerialPort("APER FAST\n");
		}
		sleep(200);
		Platform.runLater(new Runnable() {
		    @Override public void run() {
			createChart("Frequency, ");
		    }
		});
		spHandler.sendSerialPort("TRIG:SOUR BUS\n");
		sleep(200);
		// Same start-0 rule as the Start handler, so the first point lies one increment up.
		if (startFrequ == 0)
		{
		    startFrequ = incrFrequ;
		}
		spHandler.sendSerialPort("FREQ " + nf.format(new BigDecimal(startFrequ)).replace(",", "") + unit.getValue().toString().toUpperCase() + "\n");
		sleep(1000);
		// Each pass triggers at the current frequency, fetches, and then sets the next frequency
		// only if it is still within stop; 20 to 100 Hz in steps of 20 gives five passes.
		while (startFrequ <= stopFrequ && run)
		{
		    // low frequencies need a longer settling time before fetching
		    long y = (long)(-7.5 * startFrequ + 1050) * speedMult;
		    spHandler.sendSerialPort("TRIG\n");
		    // In Hz the wait follows y while it exceeds 200*speedMult: at FAST, 20 Hz waits 900 ms
		    // and 100 Hz waits 300 ms, but from 114 Hz y is 195 or less and the 100 ms wait
		    // applies. The crossover is the same for every speed because both sides are scaled,
		    // and kHz always uses 100*speedMult.
		    if (unit.getValue().toString().equals("Hz") && y > 200*speedMult)
		    {
			sleep(y);
		    } else
		    {
			sleep(100 * speedMult);
		    }
		    spHandler.sendSerialPort("FETC?\n");
		    sleep(100 * speedMult);
		    startFrequ += incrFrequ;
		    if (startFrequ <= stopFrequ)
		    {
			spHandler.sendSerialPort("FREQ " + nf.format(new BigDecimal(startFrequ)).replace(",", "") + unit.getValue().toString().toUpperCase() + "\n");
		    }
		    // A fixed 300 ms follows the FREQ command before the refresh and the next TRIG.
		    sleep(300);
		    Platform.runLater(new Runnable() {
			@Override public void run() {
			    setTableValuesAuto();
			    initChart();
			}
		    });
		}
		spHandler.sendSerialPort("TRIG:SOUR INT\n");
		sleep(1000);
		// One more table refresh, without a chart update, comes after the trigger source is
		// restored and a 1 s wait; stopFetch follows.
		Platform.runLater(() -> setTableValuesAuto());
		tblValues.stopFetch();
	    } catch (InterruptedException ex) {}
	}
    }
}
