/*
 * Builds a measurement screen as a SplitPane: on one side an accordion with a parameter pane and a
 * data-logging pane, on the other a data view with two line charts above a table. The initial
 * value of each input field comes from one shared Properties object, and each edit writes the
 * whole set back to config/st2684.properties. Starting logging checks the inputs, sends command
 * strings through the SerialPortHandler, and launches a FetchData thread that triggers and fetches
 * readings at each increment. After each increment it refreshes the table and charts from
 * TableValues on the JavaFX thread. SetParams sends instrument settings on its own thread, and a
 * Service drives a progress dialog during the measurement delay. With serial measurement on, each
 * finished run is appended to a CSV file and a run counter advances until the configured count is
 * reached.
 */
package st2684a;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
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
import javafx.stage.Modality;

import org.controlsfx.dialog.ProgressDialog;

import selrodor.SelroDor;
import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;
import selrodor.error.noTestValues.NoTestValues;
import selrodor.error.noValidValues.NoValidValues;
import selrodor.tableValue.TableValue;
import selrodor.utils.Exporter;

public class ST2684A extends SplitPane{

    ST2684A self;
    /**
     * Holds the measurement rows and chart points; the FetchData thread fills it and the JavaFX
     * thread reads it to redraw.
     */
    TableValues tblValues;
    SerialPortHandler spHandler;

    Accordion modes;
    TitledPane log;
    TitledPane params;
    VBox controlLog;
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
    Label lblMeasSpeedP;
    ComboBox measSpeedP;
    Label lblAVG;
    TextField aVG;
    Label lblHV;
    TextField hV;
    Label lblRange;
    ComboBox range;
    Button set;
    Label lblCurrent;
    ComboBox current;

    TableColumn<TableValue, String> modCol;
    TableColumn<TableValue, String> value1Col;
    TableColumn<TableValue, String> value2Col;

    final NumberAxis xAxis;
    final NumberAxis yAxis;
    final NumberAxis xAxis1;
    final NumberAxis yAxis1;
    /**
     * lineChart draws series1 and lineChart1 draws series2; createChart labels their y-axes in
     * ohms and amperes.
     */
    final LineChart<Number,Number> lineChart;
    final LineChart<Number,Number> lineChart1;
    /**
     * Replaced by clearChart on each fresh start; initChart appends new points to whichever
     * instances are current, so clearChart must run before createChart or initChart uses them.
     */
    XYChart.Series series1;
    XYChart.Series series2;

    Button switchSeries;

    /**
     * Polled by the FetchData loop, which keeps measuring only while this is true; pauseLogging
     * and stopLogging clear it.
     */
    public boolean run = false;
    boolean series = true;
    /**
     * startLogging clears the table and charts only while this is false.
     */
    boolean pause = false;

    /**
     * Text of the high-voltage alert; it is set only by changeLang, so it stays null until that
     * runs.
     */
    String warning;

    private SelroDor stm;

    private Separator separator;

    private Label lblUpperLimit;
    private TextField upperLimit;
    private Label lblLowerLimit;
    private TextField lowerLimit;
    private Label lblMeasDelay;
    private TextField measDelay;
    private ChoiceBox cmbRangeUp;
    private ChoiceBox cmbRangeLow;

    public CheckBox showWarning;

    /**
     * Single store behind every input field; initial values are read from it and each listener
     * writes its key and then saves the whole set.
     */
    Properties props = new Properties();
    /**
     * Initial directory for the parameter file dialogs; starts at the user home unless the default
     * config holds a "lastpath" key.
     */
    String lastpath = System.getProperty("user.home");
    public Button btnSaveParams;
    public Button btnLoadParams;
    private Button start;
    /**
     * The FetchData thread of the most recent start; each valid start replaces it.
     */
    private FetchData fetch;
    private CheckBox chbSerialMeasurement;
    private Label lblNrOfMeas;
    private TextField txtNrOfMeas;
    private Label lblSerialMeasurement;
    private Label lblCSVFile;
    private TextField txtCSVPath;
    private Button btnCSVChoosePath;
    private HBox fileBox;
    private Label lblCurrentNr;
    private Label lblNr;
    private HBox nrBox;
    private Button btnReset;
    private Label lblNrOfMeasurements;
    /**
     * Set by saveSerialMeasResult once the last run of a series is saved; startLogging then asks
     * before starting again, and Restart clears it.
     */
    private boolean serialMeasComplete;

    /**
     * Ctor
     * Loads properties
     * Calls init functions.
     * @param spHandler
     */
    public ST2684A(SerialPortHandler spHandler, SelroDor stm) {
        this.stm = stm;
        this.spHandler = spHandler;
        self = this;
        // TableValues receives the same port handler, so both sides work on one serial connection.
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
        // With forcing of zero turned off, each axis range follows the data instead of always
        // stretching down to zero.
        xAxis.setForceZeroInRange(false);
        yAxis = new NumberAxis();
        yAxis.setForceZeroInRange(false);
        xAxis1 = new NumberAxis();
        xAxis1.setForceZeroInRange(false);
        yAxis1 = new NumberAxis();
        yAxis1.setForceZeroInRange(false);
        lineChart = new LineChart<Number,Number>(xAxis,yAxis);
        lineChart1 = new LineChart<Number,Number>(xAxis1,yAxis1);

        // The default config has to be loaded before the init methods run, because each of them
        // reads props to prefill its fields.
        loadParams("config/st2684.properties");
        if(props.containsKey("lastpath")) {
            lastpath = props.getProperty("lastpath");
        }

        // These calls fill controlParams, controlLog and the table/chart panes that are placed
        // into the layout just below.
        initParamter();
        initLogging();
        initTableAndCharts();

        modes.getPanes().addAll(params, log);
        modes.setExpandedPane(log);
        dataView.orientationProperty().setValue(Orientation.VERTICAL);
        dataView.getItems().add(chartPane);
        dataView.getItems().add(tablePane);
        this.getItems().add(modes);
        this.getItems().add(dataView);

        // Init dividerbar for logging and parameter panels.
        modes.setMinWidth(260);
        // The control accordion may grow from 260 up to 300 pixels when the divider is dragged.
        modes.setMaxWidth(300);
        modes.setPrefWidth(260);
    }

    /**
     * Merges the file's keys into the existing props, so keys missing from the file keep their
     * previous values. A missing or unreadable file is only logged, and props stays as it was.
     */
    public void loadParams(String path) {
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(path))) {
            props.load(stream);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes every key in props, with an empty comment header. Each field listener calls this, so
     * a single keystroke rewrites the whole file. Write errors are only logged.
     */
    public void saveParamChanges(String path) {
        try (BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(path))) {
            props.store(out, "");
        } catch (IOException ex) {
            Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads a user-chosen parameter file into props, stores the file's folder as lastpath, and
     * persists the merged result as the new default config.
     */
    public void showLoadDialog() {
        // Loading params from file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Parameter laden");
        fileChooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter("Property File", "*.properties"));
        fileChooser.setInitialDirectory(new File(lastpath));
        File file = fileChooser.showOpenDialog(stm.getStage());
        if (file == null) {
            return;
        }
        // The loaded values are merged into props and are then also written to the default config
        // by the save below.
        loadParams(file.getAbsolutePath());
        lastpath = file.getParent();
        // lastpath is added only for this save of the default config and is removed right after.
        props.put("lastpath", lastpath);
        saveParamChanges("config/st2684.properties");
        props.remove("lastpath");
        // Reinit components
        controlLog.getChildren().clear();
        initLogging();
        controlParams.getChildren().clear();
        initParamter();
        // Rebuilt labels start with their built-in English text, so the current locale's texts are
        // applied again.
        changeLang(Locale.getDefault());
    }

    /**
     * Writes the full current property set to a user-chosen file, then remembers its folder in the
     * default config the same way showLoadDialog does.
     */
    public void showSaveDialog() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Parameter speichern");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Property File", "*.properties"));
        fileChooser.setInitialDirectory(new File(lastpath));
        fileChooser.setInitialFileName("parameter");
        File file = fileChooser.showSaveDialog(stm.getStage());
        if (file == null) {
            return;
        }
        saveParamChanges(file.getAbsolutePath());
        lastpath = file.getParent();
        props.put("lastpath", lastpath);
        saveParamChanges("config/st2684.properties");
        props.remove("lastpath");
    }

    /**
     * Inits the parameter section.
     */
    private void initParamter() {
        // Lays out the device parameters in a grid whose rows are padded by empty labels. Each
        // field is prefilled from props before its listener is attached, so prefilling does not
        // trigger a save.
        GridPane pGrid = new GridPane();
        pGrid.setAlignment(Pos.CENTER);
        pGrid.add(new Label(" "), 0, 0);
        params.setText("Parameter");
        params.setContent(controlParams);
        lblHV = new Label("High Voltage");
        lblAVG = new Label("AVG");
        aVG = new TextField();
        aVG.setMaxWidth(80);
        if(props.containsKey("aVG")) {
            aVG.setText(props.getProperty("aVG"));
        }
        aVG.textProperty().addListener((observable, oldValue, newValue) -> {
            props.put("aVG", aVG.getText());
            saveParamChanges("config/st2684.properties");
        });
        pGrid.add(lblAVG, 0, 3);
        pGrid.add(aVG, 1, 3);
        pGrid.add(new Label(" "), 0 , 4);
        lblCurrent = new Label("Current");
        current = new ComboBox();
        current.getItems().add("2");
        current.getItems().add("25");
        current.getItems().add("200");
        current.setMaxWidth(80);
        // A stored value replaces the empty selection; without the key, no current is selected.
        if(props.containsKey("current")) {
            current.setValue(props.getProperty("current"));
        }
        current.valueProperty().addListener((observable, oldValue, newValue) -> {
            props.put("current", current.getValue());
            saveParamChanges("config/st2684.properties");
        });
        pGrid.add(lblCurrent, 0, 5);
        pGrid.add(current, 1, 5);
        pGrid.add(new Label(" mA"), 2, 5);
        pGrid.add(new Label(" "), 0, 6);
        hV = new TextField();
        hV.setMaxWidth(80);
        if(props.containsKey("hV")) {
            hV.setText(props.getProperty("hV"));
        }
        hV.textProperty().addListener((observable, oldValue, newValue) -> {
            props.put("hV", hV.getText());
            saveParamChanges("config/st2684.properties");
        });
        pGrid.add(lblHV, 0, 7);
        pGrid.add(hV, 1, 7);
        pGrid.add(new Label(" V"), 2, 7);
        pGrid.add(new Label(" "), 0, 8);
        lblRange = new Label("Range ");
        range = new ComboBox();
        range.getItems().add("AUTO");
        range.getItems().add("1ma");
        range.getItems().add("100ua");
        range.getItems().add("10ua");
        range.getItems().add("10na");
        range.getItems().add("1na");
        // Defaults to AUTO, the first entry; a stored value set next takes its place.
        range.setValue(range.getItems().get(0));
        if(props.containsKey("range")) {
            range.setValue(props.getProperty("range"));
        }
        range.valueProperty().addListener((observable, oldValue, newValue) -> {
            props.put("range", range.getValue());
            saveParamChanges("config/st2684.properties");
        });
        pGrid.add(lblRange, 0, 9);
        pGrid.add(range, 1, 9);
        pGrid.add(new Label(" "), 0 , 14);
        lblMeasSpeedP = new Label("Measurement Speed:   ");
        measSpeedP = new ComboBox();
        measSpeedP.getItems().add("FAST");
        measSpeedP.getItems().add("MED");
        measSpeedP.getItems().add("SLOW");
        // Defaults to FAST unless a stored speed follows.
        measSpeedP.setValue(measSpeedP.getItems().get(0));
        if(props.containsKey("measSpeedP")) {
            measSpeedP.setValue(props.getProperty("measSpeedP"));
        }
        measSpeedP.valueProperty().addListener((observable, oldValue, newValue) -> {
            props.put("measSpeedP", measSpeedP.getValue());
            saveParamChanges("config/st2684.properties");
        });
        pGrid.add(lblMeasSpeedP, 0, 15);
        pGrid.add(measSpeedP, 1, 15);
        set = new Button("Set");
        // Passes the current field values to a SetParams thread only when the port is open. The
        // commands are sent off the JavaFX thread, so their pauses do not freeze the UI.
        set.setOnAction((ActionEvent event) -> {
            if(spHandler.serialPortOpen){
                SetParams set = new SetParams(aVG.getText(), current.getValue().toString(),
                        range.getValue().toString(),
                        measSpeedP.getValue().toString(),
                        hV.getText());
                set.start();
            } else {
                if(!spHandler.serialPortOpen) {
                    // Reached only with a closed port; NoConnection reports that.
                    new NoConnection();
                }
            }
        });
        set.setMinWidth(250);
        controlParams.setAlignment(Pos.CENTER);
        Region spacerP = new Region();
        VBox.setVgrow(spacerP, Priority.ALWAYS);
        // Two growing spacers share the free height evenly, keeping the Set button vertically
        // centered.
        Region spacerP1 = new Region();
        VBox.setVgrow(spacerP1, Priority.ALWAYS);
        controlParams.getChildren().add(pGrid);
        controlParams.getChildren().add(spacerP);
        controlParams.getChildren().add(set);
        controlParams.getChildren().add(spacerP1);
    }

    /**
     * Inits the log section.
     */
    private void initLogging() {
        // Builds the logging pane: timing fields, the y-axis limit fields, the serial-measurement
        // rows, the Start/Stop/Clear controls, parameter load/save buttons and the warning
        // checkbox.
        GridPane lGrid = new GridPane();
        lGrid.setAlignment(Pos.CENTER);
        lGrid.add(new Label(" "), 0 , 0);
        log.setText("Data Logging");
        log.setContent(controlLog);

        // Measurement delay
        lblMeasDelay = new Label("Measurement Delay  ");
        Label sec = new Label(" s");
        // "0" means no delay, which FetchData checks for to skip the wait dialog.
        measDelay = new TextField("0");
        measDelay.setMaxWidth(60);
        if(props.containsKey("measDelay")) {
            measDelay.setText(props.getProperty("measDelay"));
        }
        measDelay.textProperty().addListener((observable, oldValue, newValue) -> {
            props.put("measDelay", measDelay.getText());
            saveParamChanges("config/st2684.properties");
        });
        lGrid.add(lblMeasDelay, 0 , 1);
        lGrid.add(measDelay, 1 , 1);
        lGrid.add(sec, 2 , 1);
        lGrid.add(new Label(" "), 0 , 2);

        // Test time
        lblTestTime = new Label("Test Time:");
        sec = new Label(" s");
        // Test time and increment are whole seconds; startLogging accepts only digit strings with
        // a test time no smaller than the increment.
        testTime = new TextField("10");
        testTime.setMaxWidth(60);
        if(props.containsKey("testTime")) {
            testTime.setText(props.getProperty("testTime"));
        }
        testTime.textProperty().addListener((observable, oldValue, newValue) -> {
            props.put("testTime", testTime.getText());
            saveParamChanges("config/st2684.properties");
        });
        lGrid.add(lblTestTime, 0, 3);
        lGrid.add(testTime, 1, 3);
        lGrid.add(sec, 2 , 3);
        lGrid.add(new Label(" "), 0 , 4);

        // Time increment
        lblIncrement = new Label("Time Increment:   ");
        Label sec1 = new Label(" s");
        increment = new TextField("1");
        increment.setMaxWidth(60);
        if(props.containsKey("increment")) {
            increment.setText(props.getProperty("increment"));
        }
        increment.textProperty().addListener((observable, oldValue, newValue) -> {
            props.put("increment", increment.getText());
            saveParamChanges("config/st2684.properties");
        });
        lGrid.add(lblIncrement, 0, 5);
        lGrid.add(increment, 1, 5);
        lGrid.add(sec1, 2, 5);
        lGrid.add(new Label(" "), 0, 6);
        separator = new Separator();
        lGrid.add(separator, 0, 7, 4, 1);
        lGrid.add(new Label(" "), 0, 8);

        // Upper limit
        lblUpperLimit = new Label("Upper Limit");
        Label unit = new Label(" \u2126");
        upperLimit = new TextField("");
        upperLimit.setMaxWidth(60);
        if(props.containsKey("upperLimit")) {
            upperLimit.setText(props.getProperty("upperLimit"));
        }
        upperLimit.textProperty().addListener((observable, oldValue, newValue) -> {
            props.put("upperLimit", upperLimit.getText());
            saveParamChanges("config/st2684.properties");
        });
        // Unit prefix for the upper limit; convertLimits multiplies by 1000 for "k", by 10^6 for
        // "M" and by 10^9 for "G", and leaves " " unchanged.
        cmbRangeUp = new ChoiceBox();
        cmbRangeUp.getItems().addAll(" ", "k", "M", "G");
        cmbRangeUp.setValue(" ");
        if(props.containsKey("cmbRangeUp")) {
            cmbRangeUp.setValue(props.getProperty("cmbRangeUp"));
        }
        cmbRangeUp.valueProperty().addListener((observable, oldValue, newValue) -> {
            props.put("cmbRangeUp", cmbRangeUp.getValue());
            saveParamChanges("config/st2684.properties");
        });
        lGrid.add(lblUpperLimit, 0 , 9);
        lGrid.add(upperLimit, 1 , 9);
        lGrid.add(cmbRangeUp, 2, 9);
        lGrid.add(unit, 3, 9);
        lGrid.add(new Label(" "), 0 , 10);

        // Lower limit
        lblLowerLimit = new Label("Lower Limit");
        unit = new Label(" \u2126");
        lowerLimit = new TextField("");
        lowerLimit.setMaxWidth(60);
        if(props.containsKey("lowerLimit")) {
            lowerLimit.setText(props.getProperty("lowerLimit"));
        }
        lowerLimit.textProperty().addListener((observable, oldValue, newValue) -> {
            props.put("lowerLimit", lowerLimit.getText());
            saveParamChanges("config/st2684.properties");
        });
        // Same prefix choice as for the upper limit, applied to the lower limit.
        cmbRangeLow = new ChoiceBox();
        cmbRangeLow.getItems().addAll(" ", "k", "M", "G");
        cmbRangeLow.setValue(" ");
        if(props.containsKey("cmbRangeLow")) {
            cmbRangeLow.setValue(props.getProperty("cmbRangeLow"));
        }
        cmbRangeLow.valueProperty().addListener((observable, oldValue, newValue) -> {
            props.put("cmbRangeLow", cmbRangeLow.getValue());
            saveParamChanges("config/st2684.properties");
        });
        lGrid.add(lblLowerLimit, 0 , 11);
        lGrid.add(lowerLimit, 1 , 11);
        lGrid.add(cmbRangeLow, 2, 11);
        lGrid.add(unit, 3, 11);
        lGrid.add(new Label(" "), 0 , 12);
        separator = new Separator();
        lGrid.add(separator, 0, 13, 4, 1);

        // Serial Measurement
        lGrid.add(new Label(" "), 0 , 14);
        // First row
        lblSerialMeasurement = new Label("Serial Measurement  ");
        chbSerialMeasurement = new CheckBox();
        // Enables or disables every serial-measurement control together with the checkbox and
        // stores its state.
        chbSerialMeasurement.setOnAction((ActionEvent event) -> {
            if(chbSerialMeasurement.isSelected()) {
                lblNrOfMeas.setDisable(false);
                txtNrOfMeas.setDisable(false);
                fileBox.setDisable(false);
                lblNr.setDisable(false);
                nrBox.setDisable(false);
                btnReset.setDisable(false);
            }else {
                lblNrOfMeas.setDisable(true);
                txtNrOfMeas.setDisable(true);
                fileBox.setDisable(true);
                lblNr.setDisable(true);
                nrBox.setDisable(true);
                btnReset.setDisable(true);
            }
            props.put("serialMeasurement", String.valueOf(chbSerialMeasurement.isSelected()));
            saveParamChanges("config/st2684.properties");
        });
        lGrid.add(lblSerialMeasurement, 0 , 15);
        lGrid.add(chbSerialMeasurement, 1 , 15);
        lGrid.add(new Label(" "), 0 , 16);
        // Second row
        lblNrOfMeas = new Label("No. of Measurements  ");
        txtNrOfMeas = new TextField();
        if(props.containsKey("txtNrOfMeas")) {
        	// Prefilled before the listener is attached, because the listener writes to
        	// lblNrOfMeasurements, which is only created further down.
        	txtNrOfMeas.setText(props.getProperty("txtNrOfMeas"));
        }
        txtNrOfMeas.textProperty().addListener((observable, oldValue, newValue) -> {
            // Keeps the run-count label next to the counter in step with the entered total.
            lblNrOfMeasurements.setText(txtNrOfMeas.getText());
            props.put("txtNrOfMeas", txtNrOfMeas.getText());
            saveParamChanges("config/st2684.properties");
        });
        txtNrOfMeas.setMaxWidth(60);
        lGrid.add(lblNrOfMeas, 0 , 17);
        lGrid.add(txtNrOfMeas, 1 , 17);
        lGrid.add(new Label(" "), 0 , 18);
        // Third row
        fileBox = new HBox();
        fileBox.setAlignment(Pos.CENTER_LEFT);
        lGrid.add(fileBox, 0, 19, 4, 1);
        lblCSVFile = new Label("File");
        txtCSVPath = new TextField();
        if (props.containsKey("txtCSVPath")) {
            txtCSVPath.setText(props.getProperty("txtCSVPath"));
        }
        txtCSVPath.textProperty().addListener((observable, oldValue, newValue) -> {
            props.put("txtCSVPath", txtCSVPath.getText());
            saveParamChanges("config/st2684.properties");
        });
        txtCSVPath.setMaxWidth(134);
        btnCSVChoosePath = new Button("...");
        btnCSVChoosePath.setOnAction((event) -> {
            // A cancelled dialog returns an empty string, which clears the stored path.
            txtCSVPath.setText(chooseSerialMeasFilePath());
        });
        Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);
        fileBox.getChildren().addAll(lblCSVFile, spacer2, txtCSVPath, btnCSVChoosePath);
        lGrid.add(new Label(" "), 0 , 20);
        // Fourth row
        nrBox = new HBox();
        nrBox.setAlignment(Pos.CENTER_LEFT);
        lblNr = new Label("No.");
        lblCurrentNr = new Label("1");
        Label lblNrSeparator = new Label("/");
        lblNrOfMeasurements = new Label(txtNrOfMeas.getText());
        btnReset = new Button("Restart");
        // Restarts the counter at 1 and clears the completion flag; the CSV path is left as it is.
        btnReset.setOnAction((event) -> {
            serialMeasComplete = false;
            lblCurrentNr.setText("1");
        });
        nrBox.getChildren().addAll(lblCurrentNr, lblNrSeparator, lblNrOfMeasurements);
        lGrid.add(lblNr, 0 , 21);
        lGrid.add(nrBox, 1 , 21, 2, 1);
        lGrid.add(btnReset, 3, 21);

        // Each fire toggles the box and runs its handler, so two fires end in the stored state
        // with the handler run for that state. For a stored "true": set true, first fire gives
        // false and disables, second gives true and enables. Without the key, the dependent
        // controls stay enabled.
        if(props.containsKey("serialMeasurement")) {
            chbSerialMeasurement.setSelected(Boolean.parseBoolean(props.getProperty("serialMeasurement")));
            chbSerialMeasurement.fire();
            chbSerialMeasurement.fire();
        }

        // Control
        HBox logCtl = new HBox();
        logCtl.setAlignment(Pos.CENTER);
        logCtl.setSpacing(1);
        // Button icons are loaded from the classpath under /selrodor/images.
        Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);
        start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        // As default button, Start also reacts to the Enter key.
        start.setDefaultButton(true);
        start.setOnAction((ActionEvent event) -> {
            startLogging();
        });
        Image pause_image = new Image(getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView pause_imageView = new ImageView();
        pause_imageView.setImage(pause_image);
        Button btnPause = new Button("Pause", pause_imageView);
        btnPause.setId("CtlButton");
        btnPause.setOnAction((ActionEvent event) -> {
            pauseLogging();
        });
        Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        stop.setOnAction((ActionEvent event) -> {
            stopLogging();
        });
        Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear", clear_imageView);
        clear.setId("CtlButton");
        clear.setOnAction((ActionEvent event) -> {
            // Clear empties both the stored values and the charts.
            clearTable();
            clearChart();
        });

        logCtl.getChildren().add(this.start);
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
        HBox loadAndSave = new HBox();
        btnSaveParams = new Button("Parameter Speichern");
        btnSaveParams.setOnAction((ActionEvent event) -> {
            showSaveDialog();
        });
        btnLoadParams = new Button("Parameter Laden");
        btnLoadParams.setOnAction((ActionEvent event) -> {
            showLoadDialog();
        });
        loadAndSave.getChildren().addAll(btnLoadParams, btnSaveParams);
        loadAndSave.setSpacing(5);
        loadAndSave.setAlignment(Pos.CENTER);
        controlLog.getChildren().add(loadAndSave);
        // When ticked, startLogging shows the high-voltage alert before each start.
        showWarning = new CheckBox("Show warning");
        showWarning.setStyle("-fx-padding: 5px;");
        if(props.containsKey("showWarning")) {
            showWarning.setSelected(Boolean.parseBoolean(props.getProperty("showWarning")));
        }
        showWarning.setOnAction((ActionEvent event) -> {
            props.put("showWarning", String.valueOf(showWarning.isSelected()));
            saveParamChanges("config/st2684.properties");
        });
        controlLog.getChildren().add(showWarning);
        controlLog.setSpacing(5);
    }

    /**
     * Inits the table and the charts for data visualization
     */
    private void initTableAndCharts() {
        // Table
        modCol = new TableColumn("");
        value1Col = new TableColumn("");
        value2Col = new TableColumn("");
        modCol.setMinWidth(100);
        value1Col.setMinWidth(200);
        value2Col.setMinWidth(200);
        table.getColumns().addAll(modCol, value1Col, value2Col);
        // Each PropertyValueFactory looks up the named property on TableValue ("mod", "value1",
        // "value2") to fill its column.
        modCol.setCellValueFactory(new PropertyValueFactory<TableValue, String>("mod"));
        value1Col.setCellValueFactory(new PropertyValueFactory<TableValue, String>("value1"));
        value2Col.setCellValueFactory(new PropertyValueFactory<TableValue, String>("value2"));
        tablePane.setCenter(table);

        // Charts
        lineChart.setId("diagram");
        ContextMenu lineChartContextMenu = initChartContextMenu(lineChart);
        // Only a secondary-button click opens the export menu, at the pointer's screen position.
        lineChart.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent event) -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                lineChartContextMenu.show(lineChart, event.getScreenX(), event.getScreenY());
            }
        });
        lineChart1.setId("diagram1");
        ContextMenu lineChart1ContextMenu = initChartContextMenu(lineChart1);
        lineChart1.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent event) -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                lineChart1ContextMenu.show(lineChart1, event.getScreenX(), event.getScreenY());
            }
        });
        chartPane.getItems().add(lineChart);
        chartPane.getItems().add(lineChart1);
    }

    /**
     * Builds a one-entry context menu whose action exports the given chart to PNG through
     * Exporter, using the main stage as dialog owner.
     */
    private ContextMenu initChartContextMenu(LineChart chart) {
        ContextMenu diagrammContextMenu = new ContextMenu();
        MenuItem cmItem = new MenuItem("Export to .PNG");
        cmItem.setOnAction((ActionEvent event) -> Exporter.exportToPNG(chart,stm.getStage()));
        diagrammContextMenu.getItems().addAll(cmItem);
        return diagrammContextMenu;
        }

    /**
     * Method to start data logging.
     *
     * Checks if serial port is open, test input and sets according parameters.
     */
    private void startLogging() {
        // Check if serial measurement is complete
        if(chbSerialMeasurement.isSelected() && serialMeasComplete) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Serial Measurement");
            alert.setHeaderText("Defined serial measurement is completed.");
            alert.setContentText("Do you want to reset the serial measurement?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK){
                btnReset.fire();
                btnCSVChoosePath.fire();
            }else {
                return;
            }
        }
        // If warning box is ticket display warning and start experiment after acknowledging the dialog.
        if(showWarning.isSelected()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Warning ");
            alert.setHeaderText("High Voltage!");
            alert.setContentText(warning);
            alert.showAndWait();
        }

        // Starts only when the port is open and both timing fields are pure digit strings with
        // increment above 0 and test time at least the increment. For example 10 and 1 pass, while
        // "1,5" fails the pattern and leads to NoValidValues.
        if(spHandler.serialPortOpen &&
                !testTime.getText().isEmpty() &&
                !increment.getText().isEmpty() &&
                testTime.getText().matches("\\d+") && increment.getText().matches("\\d+") &&
                Integer.parseInt(testTime.getText()) >= Integer.parseInt(increment.getText()) &&
                Integer.parseInt(testTime.getText()) >= 0 &&
                Integer.parseInt(increment.getText()) > 0) {
            // Start stays disabled until stopLogging or the end of FetchData enables it again.
            start.setDisable(true);
            if(!pause) {
                clearTable();
                clearChart();
            }
            // Convert limits
            double uppLim = convertLimits(upperLimit.getText(), cmbRangeUp.getValue().toString().replaceAll(",", "."));
            double lowLim = convertLimits(lowerLimit.getText(), cmbRangeLow.getValue().toString().replaceAll(",", "."));
            // Implement user limits
            if(uppLim !=0 && lowLim != 0) {
                yAxis.setUpperBound(uppLim);
                yAxis.setLowerBound(lowLim);
                yAxis.setTickUnit((uppLim-lowLim)/10);
                yAxis.setAutoRanging(false);
            }else {
                yAxis.setAutoRanging(true);
            }
            tblValues.startFetch();
            try {
                // Resets the handler's values and sends the trigger-source command. It then waits
                // 500 ms before naming the columns; an interrupt during that wait is ignored and
                // startup goes on.
                spHandler.resetValues();
                spHandler.sendSerialPort("TRIG:SOUR BUS\n");
                Thread.sleep(500);
                setTableCols("time");
            } catch (InterruptedException e) {
            }
            // run must be true before the thread starts, since the FetchData loop ends as soon as
            // it sees false.
            run = true;
            fetch = new FetchData(testTime.getText().replaceAll(",", "."), increment.getText().replaceAll(",", "."), measDelay.getText().replaceAll(",","."));
            // Gives TableValues a start value of 0.00, the increment in seconds, both limits and
            // this screen.
            tblValues.setModIncAndLimit(0.00, Integer.parseInt(increment.getText()), uppLim, lowLim , this);
            fetch.start();
        } else if(!spHandler.serialPortOpen) {
            new NoConnection();
        } else if(!testTime.getText().isEmpty() && !increment.getText().isEmpty()) {
            new NoValidValues();
        } else {
            new NoTestValues();
        }
    }

    /**
     * Pauses logging.
     */
    private void pauseLogging() {
        // Clearing run ends the FetchData loop after its current step; the HTOU OFF command is
        // sent at once.
        pause = true;
        run = false;
        spHandler.sendSerialPort("HTOU OFF\n");
    }

    /**
     * Stops logging and renables logging button.
     */
    public void stopLogging() {
        // Clears both flags, gives the fetch loop 100 ms to see them, stops fetching, sends HTOU
        // OFF and waits another 200 ms. The sleeps block the calling thread, including the JavaFX
        // thread when the Stop button calls this.
        try{
            pause = false;
            run = false;
            Thread.sleep(100);
            tblValues.stopFetch();
            spHandler.sendSerialPort("HTOU OFF\n");
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            Logger.getLogger(ST2684A.class.getName()).log(Level.SEVERE, null, ex);
        }
        // runAndWait lets this re-enable Start whether it is called from the JavaFX thread or from
        // FetchData.
        runAndWait(() -> start.setDisable(false));
    }

    /**
     * Opens dialog to choose a file and returns the absoulte path of the selected file.
     * @return String - Path
     */
    private String chooseSerialMeasFilePath() {
        // Uses the window of the accordion's scene as dialog owner. Returns the chosen absolute
        // path, or an empty string on cancel.
        FileChooser fileChooser = new FileChooser();
        //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);

        fileChooser.setInitialFileName("*.csv");
        //Show save file dialog
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow());

        if(file != null){
            return file.getAbsolutePath();
        }
        return "";
    }

    /**
     * Opens dialog to save logging results in csv file.
     */
    public void save() {

        // Writes the current table as CSV, with the column titles as header, through Exporter.
        // Nothing happens when the dialog is cancelled.
        FileChooser fileChooser = new FileChooser();
        //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);

        fileChooser.setInitialFileName("*.csv");
        //Show save file dialog
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow());

        if(file != null){
            Exporter.writeFile(tableToCSV(tblValues.getValues()), file );
        }

    }

    /**
     * Change current language
     * Calls are needed to update all labels supporting multiple languages.
     * @param locale Locale to use application in
     */
    public void changeLang(Locale locale){
        // Sets the JVM default locale and reads each text from the "selrodor.SelroDor" bundle for
        // that locale; a missing key throws MissingResourceException. It also sets the warning
        // text used by the high-voltage alert.
        Locale.setDefault(locale);
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        warning = bundle.getString("warning");
        lblTestTime.setText(bundle.getString("testTime"));
        lblIncrement.setText(bundle.getString("increment"));
        lblMeasSpeedP.setText(bundle.getString("measSpeed"));
        lblHV.setText(bundle.getString("volt"));
        set.setText(bundle.getString("set"));
        lblCurrent.setText(bundle.getString("current"));
        lblMeasDelay.setText(bundle.getString("measDelay"));
        lblUpperLimit.setText(bundle.getString("upperLimit"));
        lblLowerLimit.setText(bundle.getString("lowerLimit"));
        btnLoadParams.setText(bundle.getString("btnLoadParams"));
        btnSaveParams.setText(bundle.getString("btnSaveParams"));
        showWarning.setText(bundle.getString("showWarning"));
        lblNrOfMeas.setText(bundle.getString("nrOfMeasurements"));
        lblSerialMeasurement.setText(bundle.getString("serialMeasurement"));
        lblNr.setText(bundle.getString("no"));
        lblCSVFile.setText(bundle.getString("file"));
    }

    /**
     * Converts a given table to csv format.
     * @param tab given table
     * @return String - csv table
     */
    private String tableToCSV(ArrayList<TableValue> tab) {
        // Starts with a header line of the three column titles. Each row then adds mod, value1 and
        // value2 separated by commas and a newline; the mapping steps run one row at a time,
        // driven by forEach. A row with mod 1 and values a and b gives "1,a,b".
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
        }).forEach((val) -> {
            csv.append("\n");
        });
        return csv.toString();
        }

    /**
     * Set table cols and unit regarding to selected operation modes
     * @param mod current mod.
     */
    private void setTableCols(String mod) {
        // func supplies the two measured-quantity names used as value headers. Only the "time"
        // mode also sets the first header to Time and the mode unit to seconds.
        String []func = tblValues.getFunc();
        // if mod == time specific settings
        if(mod.equals("time")) {
            modCol.setText("Time");
            tblValues.setModUnit("s");
        }
        value1Col.setText(func[0]);
        value2Col.setText(func[1]);;
    }

    /**
     * Set table measurement values visible in gui.
     * Always set table to automatic scrolling.
     */
    private void setTableValuesAuto() {
        // Shows the current value list in the table and scrolls to its end so the newest rows stay
        // in view.
        ObservableList<TableValue> values = FXCollections.observableList(tblValues.getValues());
        table.setItems(values);
        table.scrollTo(table.getItems().size());
    }

    /**
     * Removes all measurement values from table.
     * Removes all values stored in tableValues.
     */
    private void clearTable() {
        // Empties TableValues first, so the table is then rebound to an empty list.
        tblValues.resetValues();
        setTableValuesAuto();
    }

    /**
     * Adds the new measurement values from tableValues to both data series.
     */
    private void initChart() {
        // Fetches all chart points, drops those the series already holds and appends the rest.
        // Calling this after each increment therefore adds only the new points.
        ArrayList<XYChart.Data> chartVal1 = tblValues.getChartValues1();
        chartVal1.removeAll(series1.getData());
        series1.getData().addAll(chartVal1);
        ArrayList<XYChart.Data> chartVal2 = tblValues.getChartValues2();
        chartVal2.removeAll(series2.getData());
        series2.getData().addAll(chartVal2);
    }

    /**
     * Clears both data series.
     */
    private void clearChart() {
        // Gives each chart a fresh one-series data list, dropping all old points; series1 and
        // series2 then point at the new series.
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
     * Creates a chart by setting required caption and labels.
     *
     * Steps:
     *
     * 1. set caption for data series
     * 2. set labels for x- &y-axes in runLater() to avoid errors when editing gui components from nonGUI thread.
     * @param caption caption for data series
     */
    public void createChart(String caption) {
        // Series names join the caption with the column headers, so "Time, " plus a header names
        // each series. Axis labels are set in runLater, so this can be called from any thread.
        series1.setName(caption+value1Col.getText());
        series2.setName(caption+value2Col.getText());
        Platform.runLater(() -> {
            yAxis.setLabel("\u03a9 ("+"Ohm"+")");
            yAxis1.setLabel("A ("+"Ampere"+")");
            xAxis.setLabel(tblValues.getModUnit());
            xAxis1.setLabel(tblValues.getModUnit());
        });
    }

    /**
     * Saves current measurement data to defined csv file.
     * Loops until the data is saved, asking for a new file if writing fails.
     */
    private void saveSerialMeasResult() {
        // Appends to the file at the CSV path a header line with the run number, then the table
        // CSV, then a ",," line that separates runs. If writing fails, the path chooser opens and
        // the write is retried until it succeeds.
        boolean tryIt = true;
        // Add measurement number to header
        String csv = "Measurement No. ," + lblCurrentNr.getText() + ",\n";
        // Add measurement data
        csv = csv + tableToCSV(tblValues.getValues()) + ",,\n";
        while (tryIt) {
            // The second FileWriter argument opens the file in append mode, so all runs of a
            // series collect in one file.
            try (FileWriter pw = new FileWriter(txtCSVPath.getText(), true)) {
                pw.write(csv);
                pw.flush();
                tryIt = false;
            } catch (IOException ex) {
                btnCSVChoosePath.fire();
            }
        }
        // Advances the counter or marks the series complete: at run 3 of 3, 4 > 3 sets the flag
        // and the label stays 3; at run 2 of 3 the label becomes 3.
        if (Integer.parseInt(lblCurrentNr.getText()) + 1 > Integer.parseInt(lblNrOfMeasurements.getText())) {
            serialMeasComplete = true;
        } else {
            lblCurrentNr.setText("" + (Integer.parseInt(lblCurrentNr.getText()) + 1));
        }
    }

    /**
     * Converts user given value limits for the y axis to ohm.
     *
     * @param value user given value limit
     * @param header header/unit of the given value limit
     * @return given value limit converted to Ohm
     */
    private double convertLimits(String value, String header) {
        // Returns 0 for an empty value, which startLogging treats as no limit. Otherwise a comma
        // decimal is accepted and the prefix multiplier applied: "1,5" with "M" gives 1500000.0. A
        // non-numeric value makes parseDouble throw NumberFormatException.
        double res = 0;

        // If no limits set by user
        if(value.equals("")) {
            return res;
        }
        res = Double.parseDouble(value.replaceAll(",", "."));
        switch (header) {
            case "k":
                res = res *1000;
                break;
            case "M":
                res = res * 1000000;
                break;
            case "G":
                res = res * 1000000000;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Waits for the given runnable to run.
     * @param action to run.
     */
    public static void runAndWait(Runnable action) {
        // Runs the action on the JavaFX thread and blocks the caller until it has finished. A null
        // action throws at once.
        if (action == null)
            throw new NullPointerException("action");

        // run synchronously on JavaFX thread
        if (Platform.isFxApplicationThread()) {
            // Running directly here is required: on the JavaFX thread, queuing and then waiting
            // would block the very thread that has to run the action.
            action.run();
            return;
        }
        // queue on JavaFX thread and wait for completion
        final CountDownLatch doneLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                action.run();
            } finally {
                // Counting down in finally releases the waiting caller even if the action throws.
                doneLatch.countDown();
            }
        });
        try {
            // An interrupt while waiting is swallowed, and the caller goes on before the action
            // may have finished.
            doneLatch.await();
        } catch (InterruptedException e) {
            // ignore exception
        }
    }

    /**
     * Thread to read out measurement values in the defined time increment until the test time is over.
     * If serial measurement is selected, the result is saved afterwards.
     */
    class FetchData extends Thread {

        /**
         * All times are held in milliseconds; startTime is the elapsed measuring time, advanced by
         * one increment per loop pass.
         */
        int startTime = 0;
        int testTime;
        int increment;
        int delay;

        public FetchData(String testTime, String increment, String delay) {
            // Keeps fractions: "2.5" becomes 2500 ms.
            this.testTime = (int) (Double.parseDouble(testTime.replaceAll(",", ".")) * 1000);
            // The increment is cut to whole seconds before scaling: "1.8" becomes 1000 ms.
            this.increment = (((int) Double.parseDouble(increment.replaceAll(",", "."))) * 1000);
            startTime = 0;
            // The cast binds before the multiplication, so "2.7" becomes 2 * 1000 = 2000 ms; an
            // empty string gives 0.
            this.delay = delay.isEmpty() ? 0 : (int) Double.parseDouble(delay.replaceAll(",", ".")) * 1000;
        }

        @Override
        public void run() {
            try {
                // Names the series and axes on the JavaFX thread before the first point arrives.
                Platform.runLater(() -> {
                    createChart("Time, ");
                });
                spHandler.sendSerialPort("TRIG:SOUR BUS\n");
                sleep(200);
                // A delay of "" or "0" skips straight to measuring.
                if (measDelay.getText().equals("") || measDelay.getText().equals("0")) {
                } else {
                    runAndWait(() -> {
                        // Any locale tag other than "en" gets the German dialog texts; both
                        // branches bind the dialog to the delay service.
                        if (!Locale.getDefault().toLanguageTag().equals("en")) {
                            ProgressDialog progDiag = new ProgressDialog(service);
                            progDiag.setTitle("Warte");
                            progDiag.initOwner(stm.getStage());
                            progDiag.setHeaderText("Warte für " + measDelay.getText() + " s...");
                            progDiag.initModality(Modality.WINDOW_MODAL);
                        } else {
                            ProgressDialog progDiag = new ProgressDialog(service);
                            progDiag.setTitle("Wait");
                            progDiag.initOwner(stm.getStage());
                            progDiag.setHeaderText("Wait for " + measDelay.getText() + " s...");
                            progDiag.initModality(Modality.WINDOW_MODAL);
                        }
                        // A Service can only be started from its READY state, so one that already
                        // succeeded from an earlier delay has to be restarted.
                        if (service.getState() == Worker.State.SUCCEEDED) {
                            service.restart();
                        } else {
                            service.start();
                        }
                    });
                    // The dialog only shows progress; this thread does the waiting itself, for the
                    // whole seconds computed in the constructor.
                    sleep(delay);
                }
                spHandler.sendSerialPort("HTOU ON\n");
                sleep(1000);
                // Each pass sends TRIG ON, waits 300 ms, sends FETC? and sleeps for the rest of
                // the increment, so one pass lasts about one increment. With 10000 ms test time
                // and 1000 ms increment, startTime takes the values 0 through 10000, which gives
                // 11 passes.
                while (startTime <= testTime && run) {
                    spHandler.sendSerialPort("TRIG ON\n");
                    sleep(300);
                    spHandler.sendSerialPort("FETC?\n");
                    startTime += this.increment;
                    // The increment is at least 1000 ms after startLogging's checks, so this sleep
                    // lasts at least 700 ms.
                    sleep(this.increment - 300);
                    // The table and charts are refreshed on the JavaFX thread after each pass,
                    // from what TableValues holds at that moment.
                    Platform.runLater(() -> {
                        setTableValuesAuto();
                        initChart();
                    });
                }
                sleep(100);

                // On a normal end, stops the device and fetching, re-enables Start and, in serial
                // mode, saves the run on the JavaFX thread.
                stopLogging();
                tblValues.stopFetch();
                Platform.runLater(() -> {
                    start.setDisable(false);
                });
                if (chbSerialMeasurement.isSelected()) {
                    Platform.runLater(() -> {
                        saveSerialMeasResult();
                    });
                }
            } catch (InterruptedException e) {
            } finally {
                // Runs after a normal end as well as after an interrupt, so fetching and HTOU OFF
                // are always repeated here.
                stopLogging();
                tblValues.stopFetch();
            }
        }
    }

        /**
         * Task to display measurement delay in progress bar.
         */
        Service<Void> service = new Service<Void>() {
            // Each run builds a task that reads the delay field again, in whole seconds, and
            // counts up once per second. For "3" it reports 1 s, 2 s and 3 s, then "done.". The
            // truncation matches FetchData, so "2.5" counts two seconds while FetchData waits 2000
            // ms.
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws InterruptedException {
                        int delay = (int) Double.parseDouble(measDelay.getText().replaceAll(",", "."));
                        updateMessage(". . .");
                        updateProgress(0, delay);
                        for (int i = 0; i < delay; i++) {
                            Thread.sleep(1000);
                            updateProgress(i + 1, delay);
                            updateMessage((i + 1) + " " + "s");
                        }
                        updateMessage("done.");
                        return null;
                    }
                };
            }
        };

        /**
         * Thread that sets all given parameters to the measurement device
         */
        class SetParams extends Thread {

        /**
         * Values are stored with commas turned into dots, ready to be put into the commands.
         */
        String avg;
        String current;
        String range;
        String speed;
        String volt;

        public SetParams(String avg, String current, String range, String speed, String volt) {
            this.avg = avg.replaceAll(",", ".");
            this.current = current.replaceAll(",", ".");
            this.range = range.replaceAll(",", ".");
            this.speed = speed.replaceAll(",", ".");
            this.volt = volt.replaceAll(",", ".");
        }

        @Override
        public void run() {
            // Sends the speed, averaging, current, range and voltage commands in that order, 500
            // ms apart. An interrupt ends the thread and skips the commands not yet sent.
            try {
                spHandler.sendSerialPort("MSET:SPEE " + speed + "\n");
                sleep(500);
                spHandler.sendSerialPort("MSET: AVER " + avg + "\n");
                sleep(500);
                spHandler.sendSerialPort("MSET: HTCU " + current + "\n");
                sleep(500);
                spHandler.sendSerialPort("MSET:RANG " + range + "\n");
                sleep(500);
                spHandler.sendSerialPort("MSET:HTVO " + volt + "\n");
            } catch (InterruptedException e) {
            }
        }
    }
}
