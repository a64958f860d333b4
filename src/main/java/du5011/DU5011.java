/*
 * A JavaFX split pane that drives a timed logging run over the serial port and shows the results
 * as a chart above a table. Start checks the entered seconds, puts the device into remote mode,
 * starts the TableValues reader and then a FetchData thread. That thread sends one trigger command
 * per increment and has the FX thread refresh the table and chart after each one. The run and
 * pause flags and the fetch field are shared by the buttons and that thread. A paused run keeps
 * its data and its time so the next Start can resume it.
 */
package du5011;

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

/**
 * This class provides the functionality for the DU5011 logging GUI.
 *
 */
public class DU5011 extends SplitPane {

	/**
	 * Holds the logged rows and chart points that its own reader thread fills; read here on the FX
	 * thread under its lock.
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

	Label lblTestTime, lblIncrement;
	TextField testTime, increment;

	TableColumn<TableValue, String> modCol;
	TableColumn<TableValue, String> value1Col;
	TableColumn<TableValue, String> value2Col;

	final NumberAxis xAxis;
	final NumberAxis yAxis;
	final NumberAxis xAxis1;
	final NumberAxis yAxis1;
	final LineChart<Number, Number> lineChart;
	final LineChart<Number, Number> lineChart1;
	/**
	 * Replaced by clearChart on every clear, so initChart always adds to the series currently
	 * shown.
	 */
	XYChart.Series series1;
	XYChart.Series series2;

	/**
	 * run gates the FetchData loop; pause tells the next Start to keep the data and continue the
	 * time instead of clearing.
	 */
	boolean run = false, series = true, pause = false;
	FetchData fetch; // the thread of the last logging run

	/**
	 * Constructor initiates the complete GUI
	 *
	 * @param spHandler the serial port handler instance (containing all the
	 * serial port communication)
	 * @param stm the main window class instance
	 */
	public DU5011(SerialPortHandler spHandler, SelroDor stm) {
		super();
		this.spHandler = spHandler;
		tblValues = new TableValues(spHandler);

		modes = new Accordion();
		log = new TitledPane();
		controlLog = new VBox();
		dataView = new SplitPane();
		tablePane = new BorderPane();
		chartPane = new SplitPane();

		table = new TableView();

		xAxis = new NumberAxis();
		// Without forcing zero, a resumed run starting at, say, 60 s spans only the logged times
		// rather than stretching from 0.
		xAxis.setForceZeroInRange(false);
		yAxis = new NumberAxis();
		xAxis1 = new NumberAxis();
		xAxis1.setForceZeroInRange(false);
		yAxis1 = new NumberAxis();
		lineChart = new LineChart<>(xAxis, yAxis);
		lineChart1 = new LineChart<>(xAxis1, yAxis1);

		initTableAndCharts();

		//create control TitledPanes
		initLogging();
		//add TitledPanes to accordion (modes)
		modes.getPanes().addAll(log);
		// Equal minimum and maximum widths pin the control column at 260 so the split divider only
		// resizes the data view.
		modes.setMinWidth(260);
		modes.setMaxWidth(260);
		modes.setExpandedPane(log);

		// Vertical orientation stacks the chart pane above the table.
		dataView.orientationProperty().setValue(Orientation.VERTICAL);
		dataView.getItems().add(chartPane);
		dataView.getItems().add(tablePane);

		//add accordion (modes) and data view to main splitpane 
		this.getItems().add(modes);
		this.getItems().add(dataView);
	}

	/**
	 * initializes logging control panel (accordion TitledPane)
	 */
	private void initLogging() {
		GridPane lGrid = new GridPane();
		lGrid.setAlignment(Pos.CENTER);
		// A blank label occupies the row so the grid keeps an empty line for spacing.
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
			startLogging();
		});
		Image pause_image = new Image(getClass().getResource("/selrodor/images/pause.png").toExternalForm());
		ImageView pause_imageView = new ImageView();
		pause_imageView.setImage(pause_image);
		Button btnPause = new Button("Pause", pause_imageView);
		btnPause.setId("CtlButton");
		// Only clears run, so the FetchData loop exits at its next check and then sends the end
		// command itself, unless a new Start interrupts it first.
		btnPause.setOnAction((ActionEvent event) -> {
			pause = true;
			run = false;
		});
		Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
		ImageView stop_imageView = new ImageView();
		stop_imageView.setImage(stop_image);
		Button stop = new Button("Stop", stop_imageView);
		stop.setId("CtlButton");
		// Ends the device session at once and stops the reader; clearing pause makes the next
		// Start a fresh run.
		stop.setOnAction((ActionEvent event) -> {
			pause = false;
			run = false;
			spHandler.sendSerialPort("*END\r\n");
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

		//create spacers
		Region spacer = new Region();
		// Two growing spacers around the buttons centre them vertically in the panel.
		VBox.setVgrow(spacer, Priority.ALWAYS);
		Region spacer1 = new Region();
		VBox.setVgrow(spacer1, Priority.ALWAYS);

		controlLog.getChildren().add(spacer);
		controlLog.getChildren().add(logCtl);
		controlLog.getChildren().add(spacer1);
	}

	/**
	 * initializes data logging and saves the data to the TableValues class
	 */
	private void startLogging() {
		// Whole seconds only. A test time of "10" passes and "1.5" fails. The increment must
		// contain a nonzero digit, so "0" and "00" fail while "05" passes.
		if (spHandler.serialPortOpen
				&& !testTime.getText().isEmpty()
				&& !increment.getText().isEmpty()
				&& testTime.getText().matches("\\d+")
				&& increment.getText().matches("\\d*[1-9]\\d*")) { // whole seconds, the increment above 0
			if (fetch != null) {
				fetch.interrupt(); // a paused or stopped run's thread ends here, not in the new run
			}
			// A fresh run starts empty; a resumed run keeps its rows and plotted points.
			if (!pause) {
				clearTable();
				clearChart();
			}
			// The reader starts before the remote command. The 500 ms sleep gives the device time
			// to answer before the column headers are set.
			tblValues.startFetch();
			try {
				spHandler.sendSerialPort("*RMT\r\n");
				Thread.sleep(500);
				setTableCols("time");
			} catch (InterruptedException e) {
			}
			run = true;
			FetchData last = fetch;
			// The constructor turns the seconds into milliseconds and sets startTime to one
			// increment.
			fetch = new FetchData(testTime.getText(), increment.getText());

			// mod is the time written beside each value and grows by the increment per value. With
			// increment "2", a fresh run logs 0, 2, 4 ... while a resumed run continues from its
			// last mod.
			tblValues.setModInc(pause ? tblValues.mod : 0, Integer.parseInt(increment.getText()));
			if (pause && last != null) {
				// Without copying startTime, a resumed run would count its test time from the
				// first increment again.
				fetch.startTime = last.startTime; // a resumed run goes on from the time it paused at
			}
			pause = false;
			fetch.start();
		} else {
			if (!spHandler.serialPortOpen) {
				new NoConnection();
			} else {
				new NoTestValues();
			}
		}
	}

	/**
	 * initializes tableview and linecharts
	 */
	private void initTableAndCharts() {
		//initialize table and columns
		modCol = new TableColumn("");
		// Headers stay empty until setTableCols names them at Start.
		value1Col = new TableColumn("");
		value2Col = new TableColumn("");
		modCol.setMinWidth(100);
		value1Col.setMinWidth(200);
		value2Col.setMinWidth(200);
		table.getColumns().addAll(modCol, value1Col, value2Col);
		//link variables to columns
		modCol.setCellValueFactory(new PropertyValueFactory<>("mod"));
		value1Col.setCellValueFactory(new PropertyValueFactory<>("value1"));
		value2Col.setCellValueFactory(new PropertyValueFactory<>("value2"));

		tablePane.setCenter(table);

		lineChart.setId("diagram");
		lineChart1.setId("diagram1");
		chartPane.getItems().add(lineChart);
	}

	/**
	 * saves table to csv file displays file dialog to chose save file dialog
	 * 
	 */
	public void save() {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
		fileChooser.getExtensionFilters().add(extFilter);
		fileChooser.setInitialFileName("*.csv");
		// The pane must already be in a shown scene, because the dialog is owned by its window.
		File file = fileChooser.showSaveDialog(modes.getScene().getWindow());

		if (file != null) {
			// getValues hands over a copy, so the reader thread can keep adding while the file is
			// written.
			Exporter.writeFile(tableToCSV(tblValues.getValues()), file);
		}
	}

	/**
	 * changes some texts in this module to the selected language
	 * 
	 * @param locale the selected locale
	 */
	public void changeLang(Locale locale) {
		// Setting the JVM-wide default locale makes getBundle load the matching properties file.
		Locale.setDefault(locale);
		ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");

		lblTestTime.setText(bundle.getString("testTime"));
		lblIncrement.setText(bundle.getString("increment"));
	}

	/**
	 * exports table to CSV String representation
	 * 
	 * @param tab ArrayList containing all the values of the data logging table
	 * 
	 * @return CSV String representation of the table
	 */
	private String tableToCSV(ArrayList<TableValue> tab) {
		// Writes only two columns, time and the first value. For example, a header "Time,R"
		// followed by a row "2 s,12.5 KΩ".
		StringBuilder csv = new StringBuilder();
		//setup columns
		csv.append(modCol.getText()).append(",").append(value1Col.getText()).append("\n");
		//iterate through and add data
		tab.stream().map((val) -> {
			csv.append(val.getMod());
			return val;
		}).map((val) -> {
			csv.append(",");
			csv.append(val.getValue1());
			return val;
		}).forEach((item) -> {
			csv.append("\n");
		});
		return csv.toString();
	}

	/**
	 * updates table column texts
	 * 
	 * @param mod mod (mode) that ist measured
	 */
	private void setTableCols(String mod) {
		// Reads the signs set by setFunc: "R" for the first value and an empty second value.
		String[] func = tblValues.getFunc();
		if (mod.equals("time")) {
			modCol.setText("Time");
			// The unit is stored in a static field shared by every TableValues, and later labels
			// the x axes.
			tblValues.setModUnit("s");
		}

		value1Col.setText(func[0]);
		value2Col.setText(func[1]);
	}

	/**
	 * updates table box with recent values
	 * 
	 */
	private void setTableValuesAuto() {
		// The table shows a snapshot copy, so rows logged later appear only at the next refresh;
		// scrolling keeps the newest row in view.
		ObservableList<TableValue> values = FXCollections.observableList(tblValues.getValues());
		table.setItems(values);
		table.scrollTo(table.getItems().size());
	}

	/**
	 * removes all logged values from value table
	 * 
	 */
	private void clearTable() {
		// Also clears the serial handler's buffered replies so stale lines aren't logged into the
		// new run.
		tblValues.resetValues();
		setTableValuesAuto();
	}

	/**
	 * updates chart
	 * 
	 */
	private void initChart() {
		synchronized (tblValues) { // the fetch thread adds to the same list
			ArrayList<XYChart.Data> chartVal1 = tblValues.getChartValues1();
			// removeAll changes the shared list itself. If it holds a, b, c while the series has
			// a, b, then only c remains and is added. After each call the list holds just the
			// batch that was plotted.
			chartVal1.removeAll(series1.getData());

			series1.getData().addAll(chartVal1);
		}
	}

	/**
	 * clears chart data
	 * 
	 */
	private void clearChart() {
		// Fresh series and lists replace the charts' data, dropping every earlier point.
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
	 * sets initial name, depending on what is meaured
	 * 
	 * @param caption caption of the chart
	 */
	public void createChart(String caption) {
		// For example, "Time, " plus "R" names the first series "Time, R".
		series1.setName(caption + value1Col.getText());
		series2.setName(caption + value2Col.getText());

		Platform.runLater(() -> {
			// The key joins both value signs. With "R" and "", the key is "R", so the first axis
			// shows ohms and the second stays blank.
			switch (value1Col.getText() + value2Col.getText()) {
			case "R":
				yAxis.setLabel("Ω (" + "Ohm" + ")");
				yAxis1.setLabel("");
				break;
			case "RV":
				yAxis.setLabel("Ω (" + "Ohm" + ")");
				yAxis1.setLabel("V (" + "Volt" + ")");
				break;
			case "V":
				yAxis.setLabel("V (" + "Volt" + ")");
				yAxis1.setLabel("");
				break;
			case "RQ":
				yAxis.setLabel("Ω (" + "Ohm" + ")");
				yAxis1.setLabel("Q");
				break;
			case "LQ":
				yAxis.setLabel("H (" + "Henry" + ")");
				yAxis1.setLabel("Q");
				break;
			case "LR":
				yAxis.setLabel("H (" + "Henry" + ")");
				yAxis1.setLabel("Ω (" + "Ohm" + ")");
				break;
			case "RX":
				yAxis.setLabel("Ω (" + "Ohm" + ")");
				yAxis1.setLabel("Ω (" + "Ohm" + ")");
				break;
			case "ZΘ°":
				yAxis.setLabel("Ω (" + "Ohm" + ")");
				yAxis1.setLabel("° (" + "Grad" + ")");
				break;
			case "ZΘr":
				yAxis.setLabel("Ω (" + "Ohm" + ")");
				yAxis1.setLabel("r (" + "Rad" + ")");
				break;
			default:
				break;
			}
			xAxis.setLabel(tblValues.getModUnit());
			xAxis1.setLabel(tblValues.getModUnit());
		});
	}

	/**
	 * thread for fetching data periodically
	 * 
	 */
	class FetchData extends Thread {

		/**
		 * Elapsed milliseconds at the next trigger; copied on resume so the test time counts
		 * across pauses.
		 */
		int startTime = 0; //in ms
		int testTime; //in ms
		int increment; //in ms

		public FetchData(String testTime, String increment) {
			this.testTime = Integer.parseInt(testTime) * 1000;
			this.increment = Integer.parseInt(increment) * 1000;
			// With test time 10 s and increment 2 s, startTime runs 2000, 4000 ... 10000, giving
			// five triggers.
			startTime = this.increment;
		}

		@Override
		public void run() {
			try {
				Platform.runLater(() -> {
					createChart("Time, ");
				});

				// Waits one second after scheduling the chart captions before the first trigger.
				sleep(1000);

				while (startTime <= testTime && run) {
					spHandler.sendSerialPort("*TRG\r\n");
					// 200 ms plus increment − 200 ms makes each round one increment. The increment
					// is at least 1000 ms, so the second sleep is never negative.
					sleep(200);
					startTime += increment;
					sleep(increment - 200);
					// Each round has the FX thread refresh the table and chart, because scene
					// nodes must only be changed on that thread.
					Platform.runLater(() -> {
						setTableValuesAuto();
						initChart();
					});
				}
				// After the loop it ends the device session, then waits 500 ms so the reader can
				// collect the last replies before it stops.
				sleep(100);
				spHandler.sendSerialPort("*END\r\n");
				sleep(500);
				tblValues.stopFetch();
			} catch (InterruptedException ex) {
			}
		}
	}
}
