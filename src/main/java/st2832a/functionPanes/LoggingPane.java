/*
 * Builds a titled JavaFX pane for timed data logging, with test time and time increment fields in
 * seconds and Start, Pause, Stop and Clear buttons. Start checks the port and the fields, prepares
 * the shared table with a time column and runs a Logging thread with the raw field texts. Pause
 * and Stop both halt that thread via setRun(false). Stop also resets the trigger source, stops
 * fetching in TableValues and clears the pause flag, which decides whether the next Start wipes
 * the table.
 */
package st2832a.functionPanes;

import java.util.ResourceBundle;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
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

import st2832a.functionThreads.Logging;

import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;
import selrodor.error.noTestValues.NoTestValues;

public class LoggingPane extends TitledPane {
    
    private final SerialPortHandler spHandler;
    private final TableValues tblValues;
    private final TableAndCharts tableAndChartsPane;
    
    /**
     * Alias of this pane that init uses to set the title and content.
     */
    private final LoggingPane log = this;
    
    // Logging Variables
    private Label lblTestTime;
    private TextField testTime;
    private Label lblIncrement;
    private TextField increment;
    /**
     * Kept as a field because init first makes it the pane content and then fills it.
     */
    private VBox controlLog;
    
    // Logging Threads
    private Logging fetch;
    
    // Pause and run boolean
    private boolean pause, run;
    
    /**
     * The collaborators are shared with other panes and must be non-null before init builds the
     * buttons that use them.
     */
    public LoggingPane(SerialPortHandler spHandler, TableValues tblValues, TableAndCharts tableAndChartsPane) {
        
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        this.tableAndChartsPane = tableAndChartsPane;
        
        init();
    }
    
    private void init() {
        
        GridPane lGrid = new GridPane();
        
        lGrid.setAlignment(Pos.CENTER);
        lGrid.setStyle("-fx-padding: 10;\n" +
                "     -fx-hgap: 10;\n" +
                "     -fx-vgap: 10;\n");
        
        controlLog = new VBox();
        
        log.setText("Data Logging");
        log.setContent(controlLog);
        
        lblTestTime = new Label("Test Time:");
        // Unit labels sit in column 2 beside each field, since both values are whole seconds.
        Label sec = new Label("s");
        testTime = new TextField();
        testTime.setMaxWidth(80);
        
        lGrid.add(lblTestTime, 0, 0);
        lGrid.add(testTime, 1, 0);
        lGrid.add(sec, 2, 0);
        
        lblIncrement = new Label("Time Increment:   ");
        Label sec1 = new Label("s");
        increment = new TextField();
        increment.setMaxWidth(80);
        
        lGrid.add(lblIncrement, 0, 1);
        lGrid.add(increment, 1, 1);
        lGrid.add(sec1, 2, 1);
        
        HBox logCtl = new HBox();
        logCtl.setAlignment(Pos.CENTER);
        logCtl.setSpacing(1);
        
        // First button
        Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);
        Button start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        // Start runs the check-and-launch sequence in startLoggging.
        start.setOnAction(event -> {
            startLoggging();
        });
        
        // Second Button
        Image pause_image = new Image(getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView pause_imageView = new ImageView();
        pause_imageView.setImage(pause_image);
        Button btnPause = new Button("Pause", pause_imageView);
        btnPause.setId("CtlButton");
        // Pause only halts the thread and sets pause, so the next Start keeps the existing rows.
        btnPause.setOnAction(event -> {
            pause = true;
            if(fetch != null) {
                fetch.setRun(false);
            }
        });
        
        // Third Button
        Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        // Stop clears pause, sends TRIG:SOUR INT and stops fetching, so the next Start begins with
        // an empty table.
        stop.setOnAction(event -> {
            pause = false;
            if(fetch != null) {
                fetch.setRun(false);
            }
            spHandler.sendSerialPort("TRIG:SOUR INT\n");
            tblValues.stopFetch();
        });
        
        // Fourth Button
        Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear", clear_imageView);
        clear.setId("CtlButton");
        clear.setOnAction(event -> {
            tableAndChartsPane.clearTable();
            tableAndChartsPane.clearChart();
        });
        
        logCtl.getChildren().add(start);
        logCtl.getChildren().add(btnPause);
        logCtl.getChildren().add(stop);
        logCtl.getChildren().add(clear);
        
        
        // Set the layout
        controlLog.getChildren().add(lGrid);
        
        // Growing spacers above and below the button row keep it vertically centred.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        Region spacer1 = new Region();
        VBox.setVgrow(spacer1, Priority.ALWAYS);
        
        controlLog.getChildren().add(spacer);
        controlLog.getChildren().add(logCtl);
        controlLog.getChildren().add(spacer1);
    }
    
    private void startLoggging() {
        
        // Comparator mode is turned off in TableValues before any check runs.
        tblValues.setIsComparotorMode(false);
        
        // Passes only with an open port, a test time made of digits (0 allowed) and an increment
        // with at least one nonzero digit. So "05" passes, while "00" and "1.5" fail.
        if(spHandler.serialPortOpen == true && !testTime.getText().isEmpty() && !increment.getText().isEmpty()
                && testTime.getText().matches("\\d+") && increment.getText().matches("\\d*[1-9]\\d*")) { // whole seconds, the increment above 0
            
            if(fetch != null) {
                fetch.interrupt(); // a paused or stopped run's thread ends here, not beside the new one
            }
            // pause is reset only by Stop, so after a Pause each later Start appends to the table.
            if(pause == false) {
                tableAndChartsPane.clearTable();
                tableAndChartsPane.clearChart();
            }
            
            tblValues.startFetch();
            
            try {
                // Queries the device function, waits 500 ms, then sets a time column in seconds.
                // An interrupt during the wait skips the column setup.
                spHandler.sendSerialPort("FUNC:IMP?\n");
                Thread.sleep(500);
                
                tableAndChartsPane.setTableCols("time", "s");
            } catch(InterruptedException e) {
            }
            
            // Passes 0.0 as the first argument and the increment as the second: "5" gives
            // setModInc(0.0, 5).
            tblValues.setModInc(0.0, Integer.parseInt(increment.getText()));
            
            run = true;
            // The thread gets the unparsed texts and is flagged to run before it starts.
            fetch = new Logging(tableAndChartsPane, spHandler, tblValues, testTime.getText(), increment.getText());
            fetch.setRun(true);
            fetch.start();
        } else if(spHandler.serialPortOpen == false) {
            new NoConnection();
        } else {
            new NoTestValues();
        }
        
    }
    
    
    /**
     * Updates the two field labels from the selrodor.SelroDor bundle for the default locale. The
     * title, buttons and "s" labels keep their init text.
     */
    public void changeLang() {
        
        //Update Strings
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        lblTestTime.setText(bundle.getString("testTime"));
        lblIncrement.setText(bundle.getString("increment"));
    }
    
}
