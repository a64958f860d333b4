/*
 * Builds a measuring-device panel: a fixed-width accordion on the left with a "Parameter" pane and
 * a "Data Logging" pane, and on the right two line charts stacked above a results table. The Set
 * button starts a SetParams thread that sends configuration commands through the shared
 * SerialPortHandler. Start checks its inputs, optionally clears table and charts, and starts a
 * FetchData thread. That thread triggers and fetches readings at the chosen increment and
 * repeatedly refreshes the table and charts on the JavaFX thread. The run and pause flags are
 * shared between the buttons and that thread, and clearChart must create the series before
 * createChart or initChart touch them.
 */
package st2523;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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

/**
 * A horizontal split whose first item is the accordion and whose second is the vertical
 * chart/table split, both added at the end of the constructor.
 */
public class ST2523 extends SplitPane{
    
    //Reference objects
    TableValues tblValues;
    /**
     * The single serial connection used by every button and both worker threads. Its
     * serialPortOpen flag gates Start and Set.
     */
    SerialPortHandler spHandler;
    
    //container objects
    Accordion modes;
    TitledPane log;
    VBox controlLog;
    
    SplitPane dataView;
    BorderPane tablePane;
    SplitPane chartPane;
    
    //tableview für Dataloging
    TableView<TableValue> table;
    
    //Für LogData Test
    Label lblTestTime;
    TextField testTime;
    Label lblIncrement;
    TextField increment;
    
    /**
     * Header texts of these columns also drive chart labels (createChart), the second-series check
     * (initChart) and the CSV header (tableToCSV).
     */
    TableColumn<TableValue, String> modCol;
    TableColumn<TableValue, String> value1Col;
    TableColumn<TableValue, String> value2Col;
    
    //Für LogData Chart Panel Axis und Charts und Series
    final NumberAxis xAxis;
    final NumberAxis yAxis;
    final NumberAxis xAxis1;
    final NumberAxis yAxis1;
    final LineChart<Number,Number> lineChart;
    final LineChart<Number,Number> lineChart1;
    /**
     * Null until clearChart first runs; each later clearChart replaces them with fresh, empty
     * series.
     */
    XYChart.Series series1;
    XYChart.Series series2;
    
    //testflags fuer die threads
    volatile boolean run = false;
    boolean series = true;
    /**
     * Read only on the JavaFX thread. Start checks it to decide whether to keep the existing data,
     * which lets Pause-then-Start resume instead of restarting.
     */
    boolean pause = false;
    
    //Für Parametrierung Test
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
    
    //HashMap für Werte der Messbereiche
    private HashMap<String, String> rangValues;
    

    public ST2523(SerialPortHandler spHandler, SelroDor stm) {
        //Init reference objects
        this.spHandler = spHandler;
        // Holds the measured rows and chart points that the table, charts and CSV export read.
        tblValues = new TableValues(spHandler);
        
        //Init container objects
        modes = new Accordion();
        log = new TitledPane();
        params = new TitledPane();
        controlLog = new VBox();
        controlParams = new VBox();
        dataView = new SplitPane();
        tablePane = new BorderPane();
        chartPane = new SplitPane();
        
        //Init Tableview und Chartpane objects
        table = new TableView();
        xAxis = new NumberAxis ();
        // Without this the time axes would always stretch down to 0, even when the visible points
        // start later.
        xAxis.setForceZeroInRange(false);
        yAxis = new NumberAxis();
        xAxis1 = new NumberAxis ();
        xAxis1.setForceZeroInRange(false);
        yAxis1 = new NumberAxis();
        lineChart = new LineChart(xAxis,yAxis);      
        lineChart1 = new LineChart(xAxis1, yAxis1);
        
        
        //Grid Pane für Modes-Container Controlbuttons bei Test
        GridPane lGrid = new GridPane();
        lGrid.setAlignment(Pos.CENTER);
        lGrid.setStyle("-fx-padding: 10;\n" +
                       "     -fx-hgap: 10;\n" +
                       "     -fx-vgap: 10;\n");
        log.setText("Data Logging");
        log.setContent(controlLog);
        lblTestTime = new Label("Test Time:");
        Label sec = new Label("s"); //keine doppelte Benutzung
        testTime = new TextField();
        testTime.setMaxWidth(80);
        lGrid.add(lblTestTime, 0, 1);
        lGrid.add(testTime, 1, 1);
        lGrid.add(sec, 2, 1);
        lGrid.add(new Label(" "), 0, 2);
        lblIncrement = new Label("Time Increment:   ");
        Label sec1 = new Label("s"); //keine doppelte Benutzung
        increment = new TextField();
        increment.setMaxWidth(80);
        lGrid.add(lblIncrement, 0, 3);
        lGrid.add(increment,1, 3);
        lGrid.add(sec1,2, 3);
        
        
        HBox logCtl = new HBox();
        logCtl.setAlignment(Pos.CENTER);
        logCtl.setSpacing(1.0);
        
        //Controlbuttons start, pause, stop, clear
        Image start_image = new Image(getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView();
        start_imageView.setImage(start_image);
        Button start = new Button("Start", start_imageView);
        start.setId("CtlButton");
        start.setOnAction((event) -> {
            // All three must hold to start logging. A closed port shows NoConnection; otherwise an
            // empty test time or increment shows NoTestValues.
            if(spHandler.serialPortOpen && !testTime.getText().isEmpty() && !increment.getText().isEmpty())
            {
                // After Pause the old data stays and new points are appended; any other start
                // wipes table and chart, which also creates series1/series2 for the first time.
                if(!pause)
                {
                    clearTable();
                     clearChart();
                }
                tblValues.startFetch();
                try {
                    //Funktion abfragen, um die Tabellenspalten zu bestimmen
                    spHandler.sendSerialPort("FUNC:IMP?\n");
                    // The device is asked for its function before setTableCols reads it from
                    // tblValues. This wait runs on the JavaFX thread, so the window stalls for
                    // half a second.
                    Thread.sleep(500);
                    setTableCols("time");
                } catch (InterruptedException ex) { }                
                // Set before the thread starts, because FetchData's loop only runs while this is
                // true.
                run = true;
                FetchData fetch = new FetchData(testTime.getText(),increment.getText());
                // A comma is accepted as decimal separator, e.g. "0,5" becomes 0.5. A non-number
                // throws here, after run is set and fetching has begun.
                tblValues.setModInc(0, Double.parseDouble(increment.getText().replace(",", ".")));
                fetch.start();
            }
            else if(!spHandler.serialPortOpen){
                //use of NoConnection Exception
                new NoConnection();
            }
            else
            {
                //use of NoTestValues Exception
                new NoTestValues();
            }
        });
        
        Image pause_image = new Image(getClass().getResource("/selrodor/images/pause.png").toExternalForm());
        ImageView pause_imageView = new ImageView();
        pause_imageView.setImage(pause_image);
        Button btnPause = new Button ("Pause", pause_imageView);
        btnPause.setId("CtlButton");
        btnPause.setOnAction((event) -> {
            // Clearing run ends the FetchData loop at its next check; that thread then switches
            // the device back to the internal trigger and stops fetching itself.
            pause = true;
            run = false;
        });
        
        Image stop_image = new Image(getClass().getResource("/selrodor/images/stop.png").toExternalForm());
        ImageView stop_imageView = new ImageView();
        stop_imageView.setImage(stop_image);
        Button stop = new Button("Stop", stop_imageView);
        stop.setId("CtlButton");
        stop.setOnAction((event) -> {
            // Clearing pause makes the next Start begin afresh. The internal trigger and stopFetch
            // are sent immediately here, and again by the worker thread when its loop ends.
            run = false;
            pause = false;
            //using Internal Trigger
            spHandler.sendSerialPort("TRIG:SOUR INT\n");
            tblValues.stopFetch();
        });
        
        //Clear button
        Image clear_image = new Image(getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button clear = new Button("Clear",clear_imageView);
        clear.setId("CtlButton");
        clear.setOnAction((event) -> {
            // Clears both views without touching the run flag, so a running test keeps adding
            // points to the new series.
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
        
        //positionieren der Button und des GridPane
        controlLog.getChildren().add(spacer);
        controlLog.getChildren().add(logCtl);
        controlLog.getChildren().add(spacer1);
        
        //Init Range Werte
        initResRangeValues();
                
        //Parameter start, set
        initParameter();
        
        //Zusammenfügen für Log und Parameter
        modes.getPanes().addAll(params, log);
        
        //TableView einrichten        
        modCol = new TableColumn("");
        value1Col = new TableColumn("");
        value2Col = new TableColumn("");
        
        modCol.setMinWidth(100);
        value1Col.setMinWidth(200);
        value2Col.setMinWidth(200);
        
        
        table.getColumns().addAll(modCol,value1Col,value2Col);
        
        // Each column reads its cell from the TableValue property or getter with the given name:
        // mod, value1 or value2.
        modCol.setCellValueFactory(new PropertyValueFactory("mod"));
        value1Col.setCellValueFactory(new PropertyValueFactory("value1"));
        value2Col.setCellValueFactory(new PropertyValueFactory("value2"));
        
        tablePane.setCenter(table);
        
        lineChart.setId("diagram");
        lineChart1.setId("diagram1");
        
        chartPane.getItems().add(lineChart);
        chartPane.getItems().add(lineChart1);
        
        //Breite des Accordion festlegen
        modes.setMinWidth(260.0); //minimale Breite des Accordionpanes
        // Equal min and max widths keep the accordion at 260 px while the split divider moves.
        modes.setMaxWidth(260.0); //maximale Breite des Accordionpanes
        
       
        // Data Logging is the pane shown open at startup; Parameter sits above it but stays
        // collapsed.
        modes.setExpandedPane(log);

        //Accordion zum SplitPane hinzufügen
        getItems().add(modes);
        
        // The vertical split places the charts above the table.
        dataView.orientationProperty().setValue(Orientation.VERTICAL);
        dataView.getItems().add(chartPane);
        dataView.getItems().add(tablePane);
        
        //SplitPane hinzufügen
        getItems().add(dataView);
    }

    /**
     * Parameter Panel initialisieren
     */
    private void initParameter() {
        
        //Grid Pane für Modes-Container Controlbuttons bei Paramter
        GridPane pGrid = new GridPane();
        pGrid.setAlignment(Pos.CENTER);
        pGrid.setStyle("-fx-padding: 10;\n" +
                       "     -fx-hgap: 10;\n" +
                       "     -fx-vgap: 10;\n");
        params.setText("Parameter");
        params.setContent(controlParams);
        lblFunction_params = new Label("Function");
        // These labels are lowercased and sent as the function argument, e.g. "RV" becomes
        // "FUNC:IMP rv".
        function_params = new ComboBox();
        function_params.getItems().add("R");
        function_params.getItems().add("RV");
        function_params.getItems().add("V");
        function_params.getItems().add("RQ");
        function_params.getItems().add("LQ");
        function_params.getItems().add("LR");
        function_params.getItems().add("RX");
        function_params.getItems().add("ZTD");
        function_params.getItems().add("ZTR");
        function_params.setValue(function_params.getItems().get(0));
        function_params.setMaxWidth(80);
        pGrid.add(lblFunction_params, 0, 0);
        pGrid.add(function_params, 1, 0);
        
        lblRangeR_params = new Label("Range(R)");
        rangeR_params = new ComboBox();
        rangeR_params.getItems().add("AUTO");
        // Every label here must equal a key in rangValues, or the lookup in the Set handler yields
        // null.
        rangeR_params.getItems().add("30 mΩ");
        rangeR_params.getItems().add("300 mΩ");
        rangeR_params.getItems().add("3 Ω");
        rangeR_params.getItems().add("30 Ω");
        rangeR_params.getItems().add("300 Ω");
        rangeR_params.getItems().add("3 kΩ");
        rangeR_params.setValue(rangeR_params.getItems().get(0));
        rangeR_params.setMaxWidth(80);
        pGrid.add(lblRangeR_params, 0, 1);
        pGrid.add(rangeR_params, 1, 1);
        
        lblRangeV_params = new Label("Range(V)");
        rangeV_params = new ComboBox();
        rangeV_params.getItems().add("AUTO");
        rangeV_params.getItems().add("6 V");
        rangeV_params.getItems().add("60 V");
        rangeV_params.setValue(rangeV_params.getItems().get(0));
        rangeV_params.setMaxWidth(80);
        pGrid.add(lblRangeV_params, 0, 2);
        pGrid.add(rangeV_params, 1, 2);
        
        lblMeasSpeed_params = new Label("Measur. Speed");
        measSpeed_params = new ComboBox();
        measSpeed_params.getItems().add("FAST");
        measSpeed_params.getItems().add("MED");
        measSpeed_params.getItems().add("SLOW1");
        measSpeed_params.setValue(measSpeed_params.getItems().get(0));
        measSpeed_params.setMaxWidth(80);
        pGrid.add(lblMeasSpeed_params, 0, 3);
        pGrid.add(measSpeed_params, 1, 3);
        
        set = new Button("Set");
        set.setOnAction((event) -> {
            if(spHandler.serialPortOpen){
                // The visible range labels are translated to device values through rangValues,
                // e.g. "300 Ω" becomes "4". The commands go out on a separate thread so their
                // pauses do not block the window.
                SetParams setter = new SetParams(function_params.getValue().toString().toLowerCase(), 
                        rangValues.get(rangeR_params.getValue().toString()), rangValues.get(rangeV_params.getValue().toString()),
                        measSpeed_params.getValue().toString());
                setter.start();
            }
            else if(!spHandler.serialPortOpen){
                //use of NoConnection Exception
                new NoConnection();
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
     * Exports the logged values as CSV to a file picked in a save dialog owned by this panel's
     * window. Cancelling the dialog returns null and nothing is written.
     */
    public void save()
    {
        FileChooser fileChooser = new FileChooser();
        //Set extension filter and initially choosen file 
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        // Only the suggested file name; the extension filter above restricts the listed files to
        // *.csv.
        fileChooser.setInitialFileName("*.csv");        
        
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow());
        if(file != null)
        {
            Exporter.writeFile(tableToCSV(tblValues.getValues()), file);
        }
    }
    
    /**
     * Makes the locale the JVM default and then loads the "selrodor.SelroDor" bundle for it. Only
     * the test-time and increment labels are relabelled.
     */
    public void changeLang(Locale locale){
        Locale.setDefault(locale);
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        lblTestTime.setText(bundle.getString("testTime"));
        lblIncrement.setText(bundle.getString("increment"));
        
    }

    
    //konvertiert die Tabellenwerte zu CSV
    private String tableToCSV(ArrayList<TableValue> tab){
      // The header row uses the time column title and both y-axis labels, so it reflects the last
      // createChart call.
      StringBuilder csv = new StringBuilder();
     
      csv.append(modCol.getText()).append(",").append(yAxis.getLabel().toString()).append(",")
              .append(yAxis1.getLabel().toString()).append("\n");
      
      //Messwerte werden aus den Chart-Series gelesen
      for(int i = 0; i< tblValues.data.size(); i++){
          // Row i pairs the i-th table entry with the i-th point of series1, so series1 must hold
          // at least as many points as tblValues.data.
          TableValue val = tblValues.data.get(i);
          csv.append(val.getMod());
          csv.append(",");
          // XYChart.Data.toString() has the form "Data[x,y,extra]", so element 1 of the comma
          // split is the y value. For example, "Data[2.0,12.5,null]" yields "12.5".
          csv.append(series1.getData().get(i).toString().split(",")[1]);
          csv.append(",");
          //zweite Series ist bei Funktionen mit nur einer Messgröße leer
          if(i < series2.getData().size()){
              // For rows beyond series2's size the field is left empty, so the line still ends in
              // a comma, e.g. "2,12.5,".
              csv.append(series2.getData().get(i).toString().split(",")[1]);
          }
          csv.append("\n");
          
      }
      
      return csv.toString();
   }
    
    
    
    /**
     * Only "time" sets the first column title, to "Time", and the mod unit to "s". The two value
     * headers come from the device function, which must supply at least two entries.
     */
    private void setTableCols(String mod)
    {
        String [] func = tblValues.getFunc();
        if(mod.equals("time"))
        {
            modCol.setText("Time");
             tblValues.setModUnit("s");
        }
        
        value1Col.setText(func[0]);
        value2Col.setText(func[1]);
        
    }
    
    //aktualisiert den TableView mit den aktuellen Werten
    private void setTableValuesAuto()
    {
        // The list is wrapped rather than copied, so the table shows the current contents of
        // tblValues' list. The table then scrolls to the end so the newest row stays in view.
        ObservableList<TableValue> values = FXCollections.observableList(tblValues.getValues());
        table.setItems(values);
        table.scrollTo(table.getItems().size()); 
    }
    
    //leert Tabelle
    private void clearTable()
    {
        // The items are set again after the reset so the table shows the now-empty list.
        tblValues.resetValues();
        setTableValuesAuto();
    }
    
    /**
     * Appends only new chart points: points already in each series are removed from the fetched
     * list before the rest is added. It is called after every fetch cycle.
     */
    private void initChart()
    {
        ArrayList<XYChart.Data> chartVal1 = tblValues.getChartValues1();
        chartVal1.removeAll(series1.getData());
        series1.getData().addAll(chartVal1);
        //zweite Series nur, wenn eine zweite Messgröße vorhanden ist
        if(!value2Col.getText().equals(""))
        {
            // An empty second header means the function has a single measured quantity, so series2
            // stays empty.
            ArrayList<XYChart.Data> chartVal2 = tblValues.getChartValues2();
            chartVal2.removeAll(series2.getData());
            series2.getData().addAll(chartVal2);
        }
    }
    
    /**
     * Creates fresh series and gives each chart a new one-element list. Replacing the data lists,
     * rather than clearing the old series, also detaches any points a previous run left in them.
     */
    private void clearChart()
    {
        series1 =  new XYChart.Series();
        series2 =  new XYChart.Series();
        
        ObservableList<XYChart.Series<Number,Number>> ser1 = FXCollections.observableArrayList();
        ser1.add(series1);
        
        ObservableList<XYChart.Series<Number,Number>> ser2 = FXCollections.observableArrayList();
        ser2.add(series2);
        
        lineChart.setData(ser1);
        lineChart1.setData(ser2);
    }
    
    /**
     * Called by FetchData on the JavaFX thread. It names the series "caption + column header",
     * e.g. "Time, R", and picks y-axis labels from the headers.
     */
    public void createChart(String caption)
    {
        //Namen der Series und Achsenbeschriftung setzen
        series1.setName(caption + value1Col.getText());
        series2.setName(caption + value2Col.getText());
        // The key is the two value headers joined, e.g. "R" and "V" give "RV". Headers with no
        // matching case leave the y-axis labels as they were.
        switch(value1Col.getText()+value2Col.getText())
            {
                case "R":
                    Platform.runLater(() -> {
                        yAxis.setLabel("Ω (Ohm)");
                        yAxis1.setLabel("");
                    });
                    break;
                case "RV":
                    Platform.runLater(() -> {
                        yAxis.setLabel("Ω (Ohm)");
                        yAxis1.setLabel("V (Volt)");
                    });
                    break;
                case "V":
                    Platform.runLater(() -> {
                        yAxis.setLabel("V (Volt)");
                        yAxis1.setLabel("");
                    });
                    break;
                case "RQ":
                    Platform.runLater(() -> {
                        yAxis.setLabel("Ω (Ohm)");
                        yAxis1.setLabel("Q");
                    });
                    break;
                case "LQ":
                    Platform.runLater(() -> {
                        yAxis.setLabel("H (Henry)");
                        yAxis1.setLabel("Q");
                    });
                    break;
                case "LR":
                    Platform.runLater(() -> {
                        yAxis.setLabel("H (Henry)");
                         yAxis1.setLabel("Ω (Ohm)");
                    });
                    break;
                case "RX":
                    Platform.runLater(() -> {
                        yAxis.setLabel("Ω (Ohm)");
                        yAxis1.setLabel("Ω (Ohm)");
                        
                    });
                    break;
                // These keys are column headers from tblValues, not the ZTD/ZTR choices in the
                // parameter box.
                case "ZΘ°":
                    Platform.runLater(() -> {
                        yAxis.setLabel("Ω (Ohm)");
                        yAxis1.setLabel("° (Grad)");
                    });
                    break;
                case "ZΘr":
                    Platform.runLater(() -> {
                        yAxis.setLabel("Ω (Ohm)");
                        yAxis1.setLabel("r (Rad)");
                    });
                    break;
                case "CD":
                    Platform.runLater(() -> {
                        yAxis.setLabel("V (Volt)");
                        yAxis1.setLabel("");
                    });
                    break;
            }
        // Both x axes show the mod unit, which setTableCols sets to "s" for time logging.
        xAxis.setLabel(tblValues.getModUnit());
        xAxis1.setLabel(tblValues.getModUnit());
    }
    
     //Zuordnung der angezeigten Messbereiche zu den Gerätewerten
     private void initResRangeValues() {
        // One map serves both range boxes, since their labels never collide. AUTO passes through
        // unchanged; the others map to the device's numeric range values.
        rangValues = new HashMap<> ();
        rangValues.put("AUTO", "AUTO");
        rangValues.put("30 mΩ", "0");
        rangValues.put("300 mΩ", "1");
        rangValues.put("3 Ω", "2");
        rangValues.put("30 Ω", "3");
        rangValues.put("300 Ω", "4");
        rangValues.put("3 kΩ", "5");
        // The voltage values run opposite to the label order: 6 V maps to "1" and 60 V to "0".
        rangValues.put("6 V", "1");
        rangValues.put("60 V", "0");
    }
     
     
      //Klasse für Setzen der Parameter in eigenem Thread
    class SetParams extends Thread{
        
        String func;
        String rangeR;
        String rangeV;
        String speed;
        
        /**
         * rangeR and rangeV are device values from rangValues, and func is already lowercased. A
         * null range from an unmatched label would fail at its equals check in run.
         */
        public SetParams(String func, String rangeR, String rangeV, String speed){
           this.func = func;
           this.rangeR = rangeR;
           this.rangeV = rangeV;
           this.speed = speed;
        }
        
        @Override
        public void run ()
        {
            try {
                // The function is sent first with a 500 ms pause, then the resistance range, a 100
                // ms pause, the voltage range, a 500 ms pause and the speed. The pauses space out
                // the commands on the serial line.
                spHandler.sendSerialPort("FUNC:IMP "+func+"\n");
                sleep(500);
                // "AUTO" switches on auto-ranging; any other value selects a fixed range, e.g.
                // "FUNC:IMP:RANG 2" for 3 Ω.
                if(rangeR.equals("AUTO")){
                    spHandler.sendSerialPort("FUNC:IMP:RANG:AUTO ON"+"\n");
                }
                else{
                    spHandler.sendSerialPort("FUNC:IMP:RANG "+rangeR+"\n");
                }
                sleep(100);
                // Same choice for the voltage range, e.g. "FUNC:VDC:RANG 0" for 60 V.
                if(rangeV.equals("AUTO")){
                    spHandler.sendSerialPort("FUNC:VDC:RANG:AUTO ON"+"\n");
                }
                else{
                    spHandler.sendSerialPort("FUNC:VDC:RANG "+rangeV+"\n");
                }
                sleep(500);
                // The speed label goes out unchanged, e.g. "APER MED".
                spHandler.sendSerialPort("APER "+speed+"\n");  
            } catch (InterruptedException ex) { }
        }
    }
    
    /**
     * Runs one logging session off the JavaFX thread. It switches the device to bus triggering,
     * triggers and fetches once per increment until the test time is used up or run is cleared,
     * and then restores the internal trigger.
     */
    class FetchData extends Thread{
        
        /**
         * Counts elapsed test time in milliseconds, advanced by the increment per cycle rather
         * than measured by a clock.
         */
        double startTime = 0;
        double testTime, increment;
        public FetchData(String testTime, String increment){
            //Werte in Millisekunden
            this.testTime = Double.parseDouble(testTime.replace(",", ".")) * 1000;
          
            // Both inputs are converted from seconds to milliseconds, e.g. "1,5" becomes 1500.0.
            this.increment = Double.parseDouble(increment.replace(",", ".")) * 1000;
            //setzt die Startzeit zurück
            this.startTime = 0;
        }
        
        
        @Override
        public void run ()
         {
            try {
                // Series names and axis labels must be set on the JavaFX thread, so the call is
                // queued there.
                Platform.runLater(() -> {
                    //erstellt Name der Series
                    createChart("Time, ");
                });
                
                //using Bus Trigger
                spHandler.sendSerialPort("TRIG:SOUR BUS\n");
                // Bus triggering means a reading is taken only on each TRIG sent below; the
                // one-second wait comes before the first trigger.
                sleep(1000);
                //Schleife läuft bis die Testzeit erreicht ist oder run = false gesetzt wird
                while(startTime <= testTime && run){
                    // Each cycle triggers a reading, waits 200 ms, then asks for the result.
                    spHandler.sendSerialPort("TRIG\n");
                    sleep(200);
                    spHandler.sendSerialPort("FETC?\n");

                    // The loop condition is <=, so with a 10 s test and a 1 s increment startTime
                    // takes 0, 1000, …, 10000 and 11 readings are taken.
                    startTime += increment;

                    // The 200 ms already spent after TRIG is subtracted, so a 1000 ms increment
                    // gives about 1000 ms per cycle. Increments of 200 ms or less still wait 200
                    // ms, giving about 400 ms per cycle.
                    if(increment > 200)
                    {
                        sleep((int) increment - 200);
                    }
                    else{
                        sleep(200);
                    }
                    // Table and chart updates are queued to the JavaFX thread, since this worker
                    // may not touch the scene graph.
                    Platform.runLater(() -> {
                        setTableValuesAuto();
                        initChart();
                    });
                }
                sleep(100);
                // Runs whether the loop ended by time, Pause or Stop, returning the device to its
                // internal trigger.
                spHandler.sendSerialPort("TRIG:SOUR INT"+"\n");
                sleep(500);
                // Fetching stops last, after a 500 ms pause, so the final answers can still be
                // taken in.
                tblValues.stopFetch();
            } catch (InterruptedException ex) { }
        }
    }
}
