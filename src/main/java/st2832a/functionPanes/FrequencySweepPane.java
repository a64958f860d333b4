/*
 * Builds a titled JavaFX control pane for a frequency sweep: unit, start, stop and increment
 * fields, speed and function choices, and Start, Pause, Stop and Clear buttons. Start checks the
 * fields against an upper limit read from the range label. It then sets the device function over
 * the serial handler, prepares the shared table and runs a FrequencySweep thread with the field
 * texts. Pause and Stop both halt that thread through setRun(false). Only Stop also resets the
 * trigger source, stops fetching in TableValues and clears the pause flag that decides whether the
 * next Start keeps the old rows. The pane starts disabled, and changeKHzRange must keep the label
 * in the form the start check parses.
 */
package st2832a.functionPanes;

import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import st2832.TableAndCharts;
import st2832.TableValues;

import st2832a.functionThreads.FrequencySweep;

import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;
import selrodor.error.noTestValues.NoTestValues;

public class FrequencySweepPane extends TitledPane {
    
    /**
     * Alias of this pane that init uses to set the title, content and disabled state.
     */
    private final FrequencySweepPane fqsPane = this;
    private final SerialPortHandler spHandler;
    private final TableValues tblValues;
    private final TableAndCharts tableAndChartsPane;
    
    // Frequency Sweep Variables
    private Label lblUnit;
    /**
     * Holds "Hz" or "kHz". The chosen text decides which limit checks apply at start, names the
     * unit of the table's frequency column and is passed to the sweep thread.
     */
    private ComboBox unit;
    private Label lblStartFrq;
    private TextField startFrq;
    private Label lblStopFrq;
    private TextField stopFrq;
    private Label lblFrqInc;
    private TextField frqInc;
    private Label lblMeasSpeed;
    private ComboBox measSpeed;
    private Label lblFunction;
    private ComboBox function;
    
    // Frequency Sweep Thread
    private FrequencySweep sweep;
    
    // Pause boolean
    private boolean pause;
    
    // Valid KHz range of the device
    private Label lblKHzRange;
    
    /**
     * The three collaborators are shared with other panes. tblValues must be set before init,
     * because init fills the function list from it.
     */
    public FrequencySweepPane(SerialPortHandler spHandler, TableValues tblValues, TableAndCharts tableAndChartsPane) {
        
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        this.tableAndChartsPane = tableAndChartsPane;
        
        init();
    }
    
    private void init() {
        
        GridPane fGrid = new GridPane();
        
        fGrid.setAlignment(Pos.CENTER);
        fGrid.setStyle("-fx-padding: 10;\n" +
                "     -fx-hgap: 10;\n" +
                "     -fx-vgap: 10;\n");
        
        VBox controlFqs = new VBox();
        
        fqsPane.setText("Frequency Sweep");
        fqsPane.setContent(controlFqs);
        
        // Define Labels and TextFields
        lblUnit = new Label("Unit:");
        unit = new ComboBox();
        unit.getItems().add("Hz");
        unit.getItems().add("kHz");
        // Preselects kHz, index 1, so by default the stop value is checked against the kHz upper
        // limit.
        unit.setValue(unit.getItems().get(1));
        unit.setMaxWidth(80);
        fGrid.add(lblUnit, 0, 0);
        fGrid.add(unit, 1, 0);
        
        lblStartFrq = new Label("Start Frequency:");
        startFrq = new TextField();
        startFrq.setMaxWidth(80);
        fGrid.add(lblStartFrq, 0, 1);
        fGrid.add(startFrq, 1, 1);
        
        lblStopFrq = new Label("Stop Frequency:");
        stopFrq = new TextField();
        fGrid.add(lblStopFrq, 0, 2);
        fGrid.add(stopFrq, 1, 2);
        stopFrq.setMaxWidth(80);
        
        lblFrqInc = new Label("Frequency Increment:   ");
        frqInc = new TextField();
        frqInc.setMaxWidth(80);
        fGrid.add(lblFrqInc, 0, 3);
        fGrid.add(frqInc, 1, 3);
        
        lblMeasSpeed = new Label("Measurement speed: ");
        measSpeed = new ComboBox();
        measSpeed.getItems().add("FAST");
        measSpeed.getItems().add("MED");
        measSpeed.getItems().add("SLOW");
        measSpeed.setValue(measSpeed.getItems().get(0));
        measSpeed.setMaxWidth(80);
        
        fGrid.add(lblMeasSpeed, 0, 4);
        fGrid.add(measSpeed, 1, 4);
        
        lblFunction = new Label("Function: ");
        function = new ComboBox();
        // Get function names
        function.setItems(FXCollections.observableArrayList(tblValues.getFunctions()));
        // Selects the first function name; an empty list from getFunctions would make get(0) throw
        // here.
        function.setValue(function.getItems().get(0));
        function.setMaxWidth(80);
        fGrid.add(lblFunction, 0, 5);
        fGrid.add(function, 1, 5);
        
        // Add control buttons
        HBox fqsCtl = new HBox();
        fqsCtl.setAlignment(Pos.CENTER);
        fqsCtl.setSpacing(1);
        
        // First button
        Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView fqs_start_imageView = new ImageView(start_image);
        Button fqs_start = new Button("Start", fqs_start_imageView);
        fqs_start.setId("CtlButton");
        // Start runs the whole check-and-launch sequence in startFrqSweep.
        fqs_start.setOnAction(event -> {
            startFrqSweep();
        });
        
        // Second Button
        Image pause_image = new Image(getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView fqs_pause_imageView = new ImageView(pause_image);
        Button fqs_pause = new Button("Pause", fqs_pause_imageView);
        fqs_pause.setId("CtlButton");
        // Pause only halts the thread and sets pause, so the next Start keeps the rows already in
        // the table and chart.
        fqs_pause.setOnAction(event -> {
            pause = true;
            if(sweep != null) {
                sweep.setRun(false);
            }
        });
        
        // Third Button
        Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView fqs_stop_imageView = new ImageView(stop_image);
        Button fqs_stop = new Button("Stop", fqs_stop_imageView);
        fqs_stop.setId("CtlButton");
        // Stop clears pause, so the next Start begins with an empty table. It also sends TRIG:SOUR
        // INT to the device and tells TableValues to stop fetching.
        fqs_stop.setOnAction(event -> {
            pause = false;
            if(sweep != null) {
                sweep.setRun(false);
            }
            spHandler.sendSerialPort("TRIG:SOUR INT\n");
            tblValues.stopFetch();
            
        });
        
        // Fourth Button
        Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView fqs_clear_imageView = new ImageView(clear_image);
        Button fqs_clear = new Button("Clear", fqs_clear_imageView);
        fqs_clear.setId("CtlButton");
        fqs_clear.setOnAction(event -> {
            tableAndChartsPane.clearTable();
            tableAndChartsPane.clearChart();
        });
        
        fqsCtl.getChildren().add(fqs_start);
        fqsCtl.getChildren().add(fqs_pause);
        fqsCtl.getChildren().add(fqs_stop);
        fqsCtl.getChildren().add(fqs_clear);
        
        // Default range text. startFrqSweep reads the limit from character 5 onward, here "200",
        // giving a 200 kHz limit.
        lblKHzRange = new Label("20Hz-200kHz");
        controlFqs.getChildren().add(lblKHzRange);
        controlFqs.setAlignment(Pos.CENTER);
        controlFqs.getChildren().add(fGrid);
        
        // Two growing spacers around the button row keep it in the vertical middle of the free
        // space.
        Region spacer2 = new Region();
        VBox.setVgrow(spacer2, Priority.ALWAYS);
        Region spacer3 = new Region();
        VBox.setVgrow(spacer3, Priority.ALWAYS);
        
        controlFqs.getChildren().add(spacer2);
        controlFqs.getChildren().add(fqsCtl);
        controlFqs.getChildren().add(spacer3);
        
        // Replaces the title set earlier; the pane stays disabled until other code enables it.
        fqsPane.setText("Frequency Sweep (ST®Meter Plus)");
        fqsPane.setDisable(true);
    }
    
    // Starting the frequency sweep
    private void startFrqSweep() {
        
        // Leaves comparator mode in TableValues as soon as Start is pressed, whatever the checks
        // below decide.
        tblValues.setIsComparotorMode(false);
        
        // Get the upper frequency limit of the device from the range label
        int upperFrqRange;
        // For "20Hz-200kHz", substring(6) is "00kHz", so the else branch parses "200". For
        // "20Hz-1MHz", substring(6) is "MHz", so "1" times 1000 gives 1000.
        if(lblKHzRange.getText().substring(6).equals("MHz")) {
            upperFrqRange = Integer.parseInt(lblKHzRange.getText().substring(5, 6)) * 1000;
        } else {
            upperFrqRange = Integer.parseInt(lblKHzRange.getText().substring(5, 8));
        }
        
        // Settings start, stop, increment frequency and  check for invalid parameters
        if(!startFrq.getText().isEmpty() && !stopFrq.getText().isEmpty() && !frqInc.getText().isEmpty()
                && (startFrq.getText() + " " + stopFrq.getText() + " " + frqInc.getText()).matches("\\d*\\.?\\d+ \\d*\\.?\\d+ \\d*\\.?\\d+")) { // numbers
            // The regex above only lets plain decimals through, such as "1", "0.5" or ".5", so
            // parseDouble cannot fail here. The input is rejected when stop exceeds the limit in
            // kHz, when start is under 20 in Hz, or when stop is below the increment. For example,
            // kHz with stop 250 and a limit of 200 shows the alert.
            if(!(Double.parseDouble(startFrq.getText()) < 0 ||
                    Double.parseDouble(stopFrq.getText()) > upperFrqRange && unit.getValue().toString().equals("kHz") ||
                    Double.parseDouble(startFrq.getText()) < 20 && unit.getValue().toString().equals("Hz") ||
                    Double.parseDouble(stopFrq.getText()) < Double.parseDouble(frqInc.getText()))) {
                
                // Nothing is sent and no thread is started without an open port.
                if(spHandler.serialPortOpen == true) {
                    
                    if(sweep != null) {
                        sweep.interrupt(); // a paused or stopped sweep's thread ends here, not beside the new one
                    }
                    // pause is reset only by Stop, so after a Pause every later Start appends rows
                    // instead of clearing them.
                    if(pause == false) {
                        tableAndChartsPane.clearTable();
                        tableAndChartsPane.clearChart();
                    }
                    
                    // Fetching is switched on in TableValues before any command goes to the
                    // device.
                    tblValues.startFetch();
                    
                    try {
                        // Sends the device form of the chosen function, then queries it back, with
                        // 500 ms waits for the device. An interrupt during either wait skips the
                        // table column setup.
                        spHandler.sendSerialPort("FUNC:IMP " + tblValues.getRealFunctionString(function.getValue().toString()) + "\n");
                        Thread.sleep(500);
                        spHandler.sendSerialPort("FUNC:IMP?\n");
                        Thread.sleep(500);
                        
                        tableAndChartsPane.setTableCols("frq", unit.getValue().toString());
                        
                    } catch(InterruptedException e) {
                    }
                    
                    // With start 0, the increment fills both arguments: start 0 and inc 5 give
                    // setModInc(5, 5). Otherwise, start 2 and inc 5 give setModInc(2, 5).
                    if(Double.parseDouble(startFrq.getText()) == 0) {
                        tblValues.setModInc(Double.parseDouble(frqInc.getText()), Double.parseDouble(frqInc.getText()));
                    } else {
                        tblValues.setModInc(Double.parseDouble(startFrq.getText()), Double.parseDouble(frqInc.getText()));
                    }
                    
                    // Starting the frequency sweep  thread
                    sweep = new FrequencySweep(tableAndChartsPane, spHandler, tblValues, startFrq.getText(), stopFrq.getText(),
                            frqInc.getText(), measSpeed.getValue().toString(), unit.getValue().toString());
                    // The run flag is set before start so the thread sees it true from its first
                    // step. The field texts are passed unparsed.
                    sweep.setRun(true);
                    sweep.start();
                } else if(spHandler.serialPortOpen == false) {
                    
                    // NoConnection is created only for what its constructor does; the object is
                    // not kept.
                    new NoConnection();
                }
                
            } else {
                
                // Inform user about invalid parameters
                ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
                // The alert texts come from the bundle, and the content ends with the current
                // range label, for example "20Hz-200kHz.".
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(bundle.getString("invalidParamter"));
                alert.setHeaderText(bundle.getString("invalidParamterMessage"));
                alert.setContentText(bundle.getString("deviceFrqRangeMessage") + lblKHzRange.getText() + ".");
                alert.showAndWait();
            }
            
        } else {
            // Inform user about missing test values
            new NoTestValues();
        }
        
    }
    
    /**
     * Replaces the six field labels with texts from the selrodor.SelroDor bundle for the default
     * locale. The title and button texts keep their init values.
     */
    public void changeLang() {
        
        //Update Strings
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        lblUnit.setText(bundle.getString("unit"));
        lblStartFrq.setText(bundle.getString("start_frq"));
        lblStopFrq.setText(bundle.getString("stop_frq"));
        lblFrqInc.setText(bundle.getString("inc_frq"));
        lblMeasSpeed.setText(bundle.getString("measSpeed"));
        lblFunction.setText(bundle.getString("func"));
    }
    
    /**
     * The text must keep the form startFrqSweep parses: from index 5, either three digits then
     * "kHz" or one digit then "MHz".
     */
    public void changeKHzRange(String kHzRange) {
        
        lblKHzRange.setText(kHzRange);
    }
    
    /**
     * Returns the selected unit text, "Hz" or "kHz".
     */
    public String getUnit() {
        
        return unit.getValue().toString();
    }
}
