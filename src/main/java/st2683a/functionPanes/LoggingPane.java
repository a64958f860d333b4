/*
 * Builds the data-logging panel, with test time and increment spinners and Start, Pause, Stop and
 * Clear buttons. Start validates the spinners, switches TableValues out of comparator mode, starts
 * fetching and sends the bus trigger command. It then runs a new Logging thread that writes into
 * the table-and-charts pane. Pause and Stop both end the current thread's run flag. The pause flag
 * decides whether the next Start keeps the existing table and chart or clears them. Stop also
 * sends the hold trigger command and stops fetching.
 */
package st2683a.functionPanes;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import st2832.TableAndCharts;
import st2683a.TableValues;
import st2683a.functionThreads.Logging;

import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;
import selrodor.error.noTestValues.NoTestValues;

public class LoggingPane extends TitledPane {

    private final SerialPortHandler spHandler;
    private final TableValues tblValues;
    private final TableAndCharts tableAndChartsPane;
    // TitledPane for Logging
    private final LoggingPane log = this;                                           // reference to this tp   

    // log Pane items
    private Label lblTestTime;
    private Spinner testTime;
    private Label lblIncrement;
    private Spinner increment;
    private VBox controlLog;
    /**
     * The most recent Logging thread; it is null until the first valid Start, which is why Pause
     * and Stop check it before use.
     */
    private Logging fetch;
    /**
     * Set by Pause and cleared only by Stop, never by Start, so after a Pause every later Start
     * keeps the old data until Stop is pressed.
     */
    private boolean pause;
    private boolean run;

    public LoggingPane(SerialPortHandler spHandler, TableValues tblValues, TableAndCharts tableAndChartsPane) {
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        this.tableAndChartsPane = tableAndChartsPane;
        init();
    }

    private void init() {
        // GridPane for Spinners
        GridPane lGrid = new GridPane();
        lGrid.setAlignment(Pos.CENTER);
        lGrid.setStyle(
                "-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n"
        );

        controlLog = new VBox();

        log.setText("Data Logging");
        log.setContent(controlLog);

        // Test Time
        lblTestTime = new Label("Test Time:");
        Label sec = new Label("s");
        // Integer seconds from 0 to 1,000,000,000, starting at 10.
        testTime = new Spinner(0, 1000000000, 10);
        testTime.setEditable(true);
        testTime.setMaxWidth(80d);

        lGrid.add(lblTestTime, 0, 1);
        lGrid.add(testTime, 1, 1);
        lGrid.add(sec, 2, 1);

        // increment time
        lblIncrement = new Label("Time Increment:   ");
        Label sec1 = new Label("s");
        // The spinner allows 0, but Start rejects an increment of 0 through its validation check.
        increment = new Spinner(0, 1000000000, 1);
        increment.setEditable(true);
        increment.setMaxWidth(80d);

        lGrid.add(lblIncrement, 0, 3);
        lGrid.add(increment, 1, 3);
        lGrid.add(sec1, 2, 3);

        // buttons for Logging
        HBox logCtl = new HBox();
        logCtl.setAlignment(Pos.CENTER);
        logCtl.setSpacing(1);

        // Start Button
        Image start_image = new Image(this.getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);

        Button start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        start.setOnAction(
                (ActionEvent event) -> {
                    startLoggging();
                });

        // Pause button
        Image pause_image = new Image(this.getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView pause_imageView = new ImageView();
        pause_imageView.setImage(pause_image);
        Button btnPause = new Button("Pause", pause_imageView);
        btnPause.setId("CtlButton");

        btnPause.setOnAction((ActionEvent event) -> {
            // Only stops the thread's run flag; fetching and the trigger source stay as they are,
            // so a later Start continues into the same table.
            pause = true;
            if (fetch != null) {
                fetch.setRun(false);
            }
        });

        // Stop Button
        Image stop_image = new Image(this.getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        stop.setOnAction(
                (ActionEvent event) -> {
                    pause = false;
                    if (fetch != null) {
                        fetch.setRun(false);
                    }
                    // Puts the device back on hold triggering, undoing the bus trigger that Start
                    // sends.
                    spHandler.sendSerialPort("TRIG:SOUR HOLD\n");
                    tblValues.stopFetch();
                });

        // Clear Button
        Image clear_image = new Image(this.getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear", clear_imageView);
        clear.setId("CtlButton");
        clear.setOnAction(
                (ActionEvent event) -> {
                    // Clears the table and then the chart, but does not stop a running Logging
                    // thread.
                    tableAndChartsPane.clearTable();
                    tableAndChartsPane.clearChart();
                });

        logCtl.getChildren().add(start);
        logCtl.getChildren().add(btnPause);
        logCtl.getChildren().add(stop);
        logCtl.getChildren().add(clear);

        controlLog.getChildren().add(lGrid);
        // 2 Regions for correct alignment
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        Region spacer1 = new Region();
        VBox.setVgrow(spacer1, Priority.ALWAYS);

        controlLog.getChildren().add(spacer);
        controlLog.getChildren().add(logCtl);
        controlLog.getChildren().add(spacer1);
    }

    private void startLoggging() {

        // Comparator mode is switched off before validation, so it stays off even when Start is
        // refused.
        tblValues.setIsComparotorMode(false);

        // Forces the User to enter valid values before setting up the devices
        increment.getEditor().fireEvent(new ActionEvent());
        testTime.getEditor().fireEvent(new ActionEvent());

        // Example: test time 10 with increment 1 passes; increment 0 fails; test time 5 with
        // increment 10 fails. Each value is parsed from its Integer's text.
        if (spHandler.serialPortOpen
                && testTime.getValue() != null
                && increment.getValue() != null
                && ((Integer.parseInt(testTime.getValue().toString())) >= (Integer.parseInt(increment.getValue().toString())))
                && (Integer.parseInt(testTime.getValue().toString()) >= 0)
                && (Integer.parseInt(increment.getValue().toString()) > 0)) {

            if (fetch != null) {
                fetch.interrupt(); // a paused or stopped run's thread ends here, not beside the new one
            }
            if (!pause) {           // if not paused clear the table and the chart
                tableAndChartsPane.clearTable();
                tableAndChartsPane.clearChart();
            }

            tblValues.startFetch();

            // Switches the device to bus triggering; Stop sends TRIG:SOUR HOLD to undo this.
            spHandler.sendSerialPort("TRIG:SOUR BUS\n");
            // Sets the table's time column and its unit, "s", before any rows arrive from the
            // thread.
            tableAndChartsPane.setTableCols("time", "s");
            tblValues.setModInc(0, Integer.parseInt(increment.getValue().toString()));
            run = true;

            // start the logging thread
            fetch = new Logging(tableAndChartsPane, spHandler, tblValues, testTime.getValue().toString(), increment.getValue().toString());
            fetch.setRun(true);
            fetch.start();
        } else if (!spHandler.serialPortOpen) {
            new NoConnection();
        } else {
            new NoTestValues();
        }
    }

    /**
     * Relabels the two spinner labels from the bundle keys testTime and increment; a missing key
     * makes getString throw MissingResourceException.
     */
    public void changeLang() {
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        lblTestTime.setText(bundle.getString("testTime"));
        lblIncrement.setText(bundle.getString("increment"));
    }

}
