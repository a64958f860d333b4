/*
 * Shows measurement results as two line charts side by side above a three-column table. Both
 * charts and the table read their data from the shared `TableValues`. `clearChart` must run before
 * `initChart`, `createChart` or the series getters, because it creates `series1` and `series2`,
 * which start as null. `setTableCols` sets the column headers from the selected function pair.
 * `createChart` then maps that pair to y-axis unit labels, and the export header getters read
 * those labels back.
 */
package st2832;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import selrodor.SelroDor;
import selrodor.tableValue.TableValue;
import selrodor.utils.Exporter;

public class TableAndCharts extends SplitPane {
    
    private final TableValues tblVal;
    private final SelroDor stm;
    private BorderPane tablePane;
    private SplitPane chartPane;
    private TableView<TableValue> table;
    private NumberAxis xAxis, yAxis, yAxis1, xAxis1;
    private LineChart<Number, Number> lineChart,lineChart1;
    private TableColumn<TableValue, String> modCol;
    private TableColumn<TableValue, String> value1Col;
    private TableColumn<TableValue, String> value2Col;
    private XYChart.Series series1;
    private XYChart.Series series2;
    
    public TableAndCharts(TableValues tblValues, SelroDor stm) {
        this.tblVal = tblValues;
        this.stm = stm;
        
        init();
    }
    
    private void init() {
        orientationProperty().setValue(Orientation.VERTICAL);
        tablePane = new BorderPane();
        chartPane = new SplitPane();
        table = new TableView();
        
        xAxis = new NumberAxis();
        // `setForceZeroInRange(false)` lets the x axis fit the swept range instead of stretching
        // down to 0.
        xAxis.setForceZeroInRange(false);
        yAxis = new NumberAxis();
        xAxis1 = new NumberAxis();
        xAxis1.setForceZeroInRange(false);
        yAxis1 = new NumberAxis();
        
        lineChart = new LineChart<>(xAxis, yAxis);
        lineChart1 = new LineChart<>(xAxis1, yAxis1);
        
        modCol = new TableColumn("");
        value1Col = new TableColumn("");
        value2Col = new TableColumn("");
        
        modCol.setMinWidth(100);
        value1Col.setMinWidth(200);
        value2Col.setMinWidth(200);
        
        table.getColumns().addAll(modCol,value1Col,value2Col);
        
        modCol.setCellValueFactory(new PropertyValueFactory("mod"));
        value1Col.setCellValueFactory(new PropertyValueFactory("value1"));
        value2Col.setCellValueFactory(new PropertyValueFactory("value2"));
        
        tablePane.setCenter(table);
        
        lineChart.setId("diagram");
        ContextMenu lineChartContextMenu = initChartContextMenu(lineChart);
        // A right click opens the chart's own PNG export menu at the pointer's screen position.
        lineChart.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.SECONDARY)
                lineChartContextMenu.show(lineChart, e.getScreenX(), e.getScreenY());
        });
        
        lineChart1.setId("diagram1");
        ContextMenu lineChart1ContextMenu = initChartContextMenu(lineChart1);
        lineChart1.addEventHandler(MouseEvent.MOUSE_CLICKED, e-> {
            if (e.getButton() == MouseButton.SECONDARY)
                lineChart1ContextMenu.show(lineChart1, e.getScreenX(), e.getScreenY());
        });
        
        chartPane.getItems().add(lineChart);
        chartPane.getItems().add(lineChart1);
        getItems().addAll(chartPane,tablePane);
    }
    
    /**
     * Each chart gets its own menu, whose single item exports that chart as a PNG, with the
     * application stage as the dialog owner.
     */
    private ContextMenu initChartContextMenu(LineChart chart) {
        ContextMenu diagrammContextMenu = new ContextMenu();
        MenuItem cmItem = new MenuItem("Export to .PNG");

        cmItem.setOnAction((e) -> {
            Exporter.exportToPNG(chart,stm.getStage());
        });

        diagrammContextMenu.getItems().addAll(cmItem);

        return diagrammContextMenu;
    }
    
    /**
     * `mod` "time" sets the first header to Time and the unit to seconds. Any other value is
     * treated as a frequency sweep with the given unit. `func` must have at least two entries;
     * they become the two value column headers.
     */
    public void setTableCols(String mod, String unit) {
        String func[] = tblVal.getFunc();
        
        if(mod.equals("time")) {
            modCol.setText("Time");
            tblVal.setModUnit("s");
        } else {
            modCol.setText("Frequency");
            tblVal.setModUnit(unit);
        }
        value1Col.setText(func[0]);
        value2Col.setText(func[1]);
    }
    
    /**
     * `FXCollections.observableList` wraps the list from `tblVal`, so the table shows that same
     * list. Scrolling to the item count moves the view to the last row.
     */
    public void setTableValuesAuto() {
        final ObservableList<TableValue> values = FXCollections.observableList(tblVal.getValues());
        table.setItems(values);
        table.scrollTo(table.getItems().size());
    }

    public void clearTable() {
        // Values are reset in `tblVal` first, so re-setting the items shows the empty list.
        tblVal.resetValues();
        setTableValuesAuto();
    }
    
    /**
     * Points already in the series are removed from the fetched list before the rest are appended,
     * so repeated calls during a measurement add only the new points. This changes the list
     * returned by `getChartValues1`/`getChartValues2`.
     */
    public void initChart() {
        ArrayList<XYChart.Data> chartVal1 = tblVal.getChartValues1();
        chartVal1.removeAll(series1.getData());
        series1.getData().addAll(chartVal1);
        
        ArrayList<XYChart.Data> chartVal2 = tblVal.getChartValues2();
        chartVal2.removeAll(series2.getData());
        series2.getData().addAll(chartVal2);
    }
    
    public void clearChart() {
        // New series objects replace the old ones, and the charts get fresh data lists. Any
        // earlier reference from `getSeries1`/`getSeries2` still points to the old data.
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
     * Series names are the caption followed by each column header. The label switch runs later on
     * the FX thread through `Platform.runLater`, after the current call returns.
     */
    public void createChart(String caption) {
        series1.setName(caption + value1Col.getText());
        series2.setName(caption + value2Col.getText());

        // axis labels depend on the selected measurement function pair
        Platform.runLater(() -> {
            // The key is the two headers joined together: for example, "Cp" and "D" give "CpD",
            // which labels the axes F (Farad) and D. A pair with no case keeps the previous y
            // labels. The x labels are set from the mod unit either way.
            switch ((value1Col.getText() + value2Col.getText())) {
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
                    yAxis1.setLabel("S (Siemens"); break;
                case "CpRp":
                    yAxis.setLabel("F (Farad)");
                    yAxis1.setLabel("\u03A9 (Ohm)"); break;
                case "CsD":
                    yAxis.setLabel("F (Farad)");
                    yAxis1.setLabel("D"); break;
                case "CsQ":
                    yAxis.setLabel("F (Farad)");
                    yAxis1.setLabel("Q"); break;
                case "CsRs":
                    yAxis.setLabel("F (Farad)");
                    yAxis1.setLabel("\u03A9 (Ohm)"); break;
                case "LpD":
                    yAxis.setLabel("H (Henry)");
                    yAxis1.setLabel("D"); break;
                case "LpQ":
                    yAxis.setLabel("H (Henry)");
                    yAxis1.setLabel("Q"); break;
                case "LpG":
                    yAxis.setLabel("H (Henry)");
                    yAxis1.setLabel("S (Siemens"); break;
                case "LpRp":
                    yAxis.setLabel("H (Henry)");
                    yAxis1.setLabel("\u03A9 (Ohm)"); break;
                case "LsD":
                    yAxis.setLabel("H (Henry)");
                    yAxis1.setLabel("D"); break;
                case "LsQ":
                    yAxis.setLabel("H (Henry)");
                    yAxis1.setLabel("Q"); break;
                case "LsRs":
                    yAxis.setLabel("H (Henry)");
                    yAxis1.setLabel("\u03A9 (Ohm)"); break;
                case "Z\u0398\u00B0":
                    yAxis.setLabel("\u03A9 (Ohm)");
                    yAxis1.setLabel("\u00B0 (Degree)"); break;
                case "Z\u0398r":
                    yAxis.setLabel("\u03A9 (Ohm)");
                    yAxis1.setLabel("r (Rad)"); break;
                case "RX":
                    yAxis.setLabel("\u03A9 (Ohm)");
                    yAxis1.setLabel("\u03A9 (Ohm)"); break;
                case "RsQ":
                    yAxis.setLabel("\u03A9 (Ohm)");
                    yAxis1.setLabel("Q"); break;
                case "RpQ":
                    yAxis.setLabel("\u03A9 (Ohm)");
                    yAxis1.setLabel("Q"); break;
                case "GB":
                    yAxis.setLabel("S (Siemens)");
                    yAxis1.setLabel("S (Siemens"); break;
                case "Y\u0398\u00B0":
                    yAxis.setLabel("S (Siemens)");
                    yAxis1.setLabel("\u00B0 (Grad)"); break;
                case "Y\u0398r":
                    yAxis.setLabel("S (Siemens)");
                    yAxis1.setLabel("r (Rad)"); break;
                case "RI":
                    yAxis.setLabel("\u03A9 (Ohm)");
                    yAxis1.setLabel("A (Ampere)"); break;
            }
            xAxis.setLabel(tblVal.getModUnit());
            xAxis1.setLabel(tblVal.getModUnit());
        });
    }
    
    public String getModText() {
        return modCol.getText();
    }
    
    public String getCol1Text() {
        return value1Col.getText();
    }
    
    public String getCol2Text() {
        return value2Col.getText();
    }
    
    /**
     * Builds the CSV header from the column text and the current y-axis label, for example "Cp [F
     * (Farad)]". It reflects whatever label `createChart` last applied.
     */
    public String getExportCol1() {
        return value1Col.getText() + " [" + yAxis.getLabel() + "]";
    }
    
    public String getExportCol2() {
        return value2Col.getText() + " [" + yAxis1.getLabel() + "]";
    }
    
    /**
     * Fails with a null pointer if `clearChart` has never run.
     */
    public ObservableList<XYChart.Data<Number, Number>> getSeries1() {
        return series1.getData();
    }
    
    public ObservableList<XYChart.Data<Number, Number>> getSeries2() {
        return series2.getData();
    }

}
