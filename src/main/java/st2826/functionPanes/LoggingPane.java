/*
 * Builds a titled control pane that starts, pauses, stops and clears a timed data-logging run over
 * the serial port. It reads a test time and an increment, each with an "s" or "h" unit. Start
 * checks them, converts both to seconds, and clears the table and chart unless resuming after
 * Pause. It then sends a query to the device and launches a Logging thread. Pause and Stop both
 * end the current thread through setRun(false); Stop also switches the device trigger source and
 * tells the shared TableValues to stop fetching. The pause flag and the fetch field carry state
 * between button presses.
 */
package st2826.functionPanes;

import java.util.ResourceBundle;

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
import st2826.functionThreads.Logging;

import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;
import selrodor.error.noTestValues.NoTestValues;

public class LoggingPane extends TitledPane {
    private final SerialPortHandler spHandler;
    private final TableValues tblValues;
    private final TableAndCharts tableAndChartsPane;
    /**
     * Self-reference used in init to set the pane's title and content; it is the same object as
     * this.
     */
    private final LoggingPane log = this;
    private Label lblTestTime;
    private TextField testTime;
    private Label lblIncrement;
    private TextField increment;
    private VBox controlLog;
    /**
     * Current logging thread; null until the first successful Start, then replaced on each later
     * Start after the old one is interrupted.
     */
    private Logging fetch;
    /**
     * Set by Pause and cleared by Stop; Start reads it to decide whether to keep the existing
     * table rows and chart.
     */
    private boolean pause;
    /**
     * Is set to true if fetching is running.
     */
    private boolean run;
    /**
     * Unit selectors for the two fields; index 0 ("s") is selected at creation, so both have a
     * value when Start calls getValue on them.
     */
    private ComboBox timeUnitTest;
    private ComboBox timeUnitIncr;

    public LoggingPane(SerialPortHandler spHandler, TableValues tblValues, TableAndCharts tableAndChartsPane) {
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        this.tableAndChartsPane = tableAndChartsPane;
        init();
    }

    /**
     * Lays out a grid with the two input rows (label, field and unit box in columns 0 to 2), then
     * a row of four image buttons between two vertically growing spacers, so the buttons sit
     * centered in the remaining height.
     */
    private void init() {
        GridPane lGrid = new GridPane();
        lGrid.setAlignment(Pos.CENTER);
        lGrid.setStyle("-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n"
        );

        controlLog = new VBox();

        log.setText("Data Logging");
        log.setContent(controlLog);

        lblTestTime = new Label("Test Time:");

        /* Here a ComboBox for time units will be created and added*/
        timeUnitTest = new ComboBox();
        timeUnitTest.getItems().addAll("s", "h");
        timeUnitTest.getSelectionModel().select(0);

        testTime = new TextField();
        testTime.setMaxWidth(80);
        lGrid.add(lblTestTime, 0, 0);
        lGrid.add(testTime, 1, 0);
        lGrid.add(timeUnitTest, 2, 0);

        lblIncrement = new Label("Time Increment:   ");

        /* Here a ComboBox for time units will be created and added*/
        timeUnitIncr = new ComboBox();
        timeUnitIncr.getItems().addAll("s", "h");
        timeUnitIncr.getSelectionModel().select(0);

        increment = new TextField();
        increment.setMaxWidth(80);
        lGrid.add(lblIncrement, 0, 1);
        lGrid.add(increment, 1, 1);
        lGrid.add(timeUnitIncr, 2, 1);

        HBox logCtl = new HBox();

        //Start Button
        logCtl.setAlignment(Pos.CENTER);
        logCtl.setSpacing(1);
        // Icons are loaded from the classpath; getResource returns null for a missing image, so
        // construction throws at toExternalForm.
        Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);
        Button start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        start.setOnAction(event -> {
            startLoggging();
        });

        //Pause Button
        Image pause_image = new Image(getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView pause_imageView = new ImageView();
        pause_imageView.setImage(pause_image);
        Button btnPause = new Button("Pause", pause_imageView);
        btnPause.setId("CtlButton");
        btnPause.setOnAction(event -> {
            // The thread object is kept and the run is marked paused, so the next Start continues
            // into the current table instead of clearing it.
            pause = true;
            /*
             * Stops fetching.
             */
            if (fetch != null) {
                fetch.setRun(false);
            }
        });

        //Stop Button
        Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        stop.setOnAction(event -> {
            // Clearing pause here makes the next Start begin with an empty table and chart.
            pause = false;
            /*
             * Stops fetching.
             */
            if (fetch != null) {
                fetch.setRun(false);
            }
            // Stop also interim mode

            spHandler.sendSerialPort("TRIG:SOUR INT\n");

            // Tells the shared TableValues that fetching has ended, the counterpart of startFetch
            // in startLoggging.
            tblValues.stopFetch();
        });

        // Clear Button
        Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear", clear_imageView);
        clear.setId("CtlButton");
        clear.setOnAction(event -> {
            // Only empties the display; pause and the logging thread, if any, are left as they
            // are.
            tableAndChartsPane.clearTable();
            tableAndChartsPane.clearChart();
        });

        logCtl.getChildren().add(start);
        logCtl.getChildren().add(btnPause);
        logCtl.getChildren().add(stop);
        logCtl.getChildren().add(clear);

        controlLog.getChildren().add(lGrid);

        //Spacer for centered alignment
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        Region spacer1 = new Region();
        VBox.setVgrow(spacer1, Priority.ALWAYS);

        controlLog.getChildren().add(spacer);
        controlLog.getChildren().add(logCtl);
        controlLog.getChildren().add(spacer1);

    }

    /**
     * Starts logging in interims.
     */
    private void startLoggging() {
        // Comparator mode is switched off first, so this happens even when the checks below reject
        // the input.
        tblValues.setIsComparotorMode(false);

        // Empty fields and text that is no number can't be parsed, report them before parsing
        if (testTime.getText().isEmpty() || increment.getText().isEmpty()
                || !(testTime.getText() + " " + increment.getText()).matches("\\d*\\.?\\d+ \\d*\\.?\\d+")) {
            // The joined text must be two unsigned decimals separated by one space: "10 0.5"
            // passes, while "1e3 2" or "-5 1" fails. On failure, a closed port is reported first;
            // otherwise missing test values are reported.
            if (!spHandler.serialPortOpen) {
                new NoConnection();
            } else {
                new NoTestValues();
            }
            return;
        }

        // Increment, scaled by 3600 when given in "h"
        double incr = Double.parseDouble(increment.getText());
        // Example: an increment of 0.5 with "h" becomes 1800 seconds.
        if (timeUnitIncr.getValue().toString().equals("h")) {
            incr *= 3600;
        }

        // Test time, scaled the same way
        double testT = Double.parseDouble(testTime.getText());
        if (timeUnitTest.getValue().toString().equals("h")) {
            testT *= 3600;
        }
        // Both values are now in seconds. A 2 s increment against 0.001 h (3.6 s) passes, while 10
        // s against 0.001 h is rejected with an information dialog built from the resource bundle;
        // equal values pass.
        if (incr > testT) {
            ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(bundle.getString("invalidParamter"));
            alert.setHeaderText(bundle.getString("invalidParamterMessage"));
            alert.setContentText(bundle.getString("loggingIncTimeMessage"));
            alert.showAndWait();

            return;
        }
        // Only valid numbers reach this point, so the open port alone decides between starting a
        // run and the connection error in the else branch.
        if (spHandler.serialPortOpen && !testTime.getText().isEmpty() && !increment.getText().isEmpty()) {
            if (fetch != null) {
                fetch.interrupt(); // a paused or stopped run's thread ends here, not beside the new one
            }
            /*
             * The table will be cleared only if this isn't 
             * a pause restart. After pause fetching goes on in 
             * the current table.
             */
            if (!pause) {
                tableAndChartsPane.clearTable();
                tableAndChartsPane.clearChart();
            }
            // Marks fetching as active in TableValues before the device query is sent.
            tblValues.startFetch();

            try {
                /* Command for continous time log values to obtain the
                 * measured time from device.
                 */
                spHandler.sendSerialPort("FUNC:IMP?\n");
                // Waits half a second after the query before renaming the time column; an
                // interrupt skips the rename and the start carries on.
                Thread.sleep(500);

                /* Set the name of time column */
                tableAndChartsPane.setTableCols("time", "s");
            } catch (InterruptedException e) {
            }

            // Passes TableValues a zero first argument and the increment in seconds, e.g. 1800.0
            // for 0.5 h.
            tblValues.setModInc(0.0, incr);
            run = true;
            // The thread receives the raw field texts and unit strings, not the seconds values
            // computed above.
            fetch = new Logging(tableAndChartsPane, spHandler, tblValues,
                    testTime.getText(), increment.getText(),
                    timeUnitTest.getValue().toString(),
                    timeUnitIncr.getValue().toString());
            // The run flag is set before start, so it is already true when the thread begins.
            fetch.setRun(true);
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
     * When the language changes the content of this pane should be translated.
     */
    public void changeLang() {
        // Only the two field labels are translated; the title and the button texts keep the text
        // set in init.
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        lblTestTime.setText(bundle.getString("testTime"));
        lblIncrement.setText(bundle.getString("increment"));
    }

}
