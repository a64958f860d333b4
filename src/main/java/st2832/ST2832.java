/*
 * Builds the main instrument view: a function accordion on the left and, on the right, a stack
 * that shows either the charts-and-table view or the comparator view. The constructor creates the
 * shared `TableValues` and both views, then passes them to the function panes. Expanding the
 * comparator pane swaps the right-hand view and switches `tblValues` into comparator mode;
 * expanding any other pane, or collapsing all, swaps back. `isTableAndChartsPane` records the
 * visible view, so `save` exports in the matching CSV format.
 */
package st2832;

import java.io.File;
import java.util.Locale;

import javafx.scene.control.Accordion;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.StackPane;

import st2832a.functionPanes.ComparatorPane;
import st2832a.functionPanes.FrequencySweepPane;
import st2832a.functionPanes.LoggingPane;
import st2832a.functionPanes.ParameterPane;

import selrodor.SelroDor;
import selrodor.SerialPortHandler;
import selrodor.utils.Exporter;

public class ST2832 extends SplitPane {
    
    private final TableValues tblValues;
    private final SerialPortHandler spHandler;
    private final Accordion functions;
    private final LoggingPane logPane;
    private final FrequencySweepPane fqsPane;
    private final ParameterPane paramsPane;
    private final SelroDor stm;
    private final TableAndCharts tableAndChartsPane;
    private final PassFailAndTable passFailAndTable;
    private final ComparatorPane compPane;
    private final StackPane viewSwitch;
    
    private boolean isTableAndChartsPane = true;
    
    public ST2832(SerialPortHandler spHandler, SelroDor stm) {
        this.spHandler = spHandler;
        this.stm = stm;
        
        tblValues = new TableValues(spHandler);
        functions = new Accordion();
        viewSwitch = new StackPane();
        
        tableAndChartsPane = new TableAndCharts(tblValues, stm);
        passFailAndTable = new PassFailAndTable(tblValues, stm);
        // This link is set before any pane is built, so `tblValues` can already reach the
        // comparator view when the panes are created with it.
        tblValues.setPassFailAndTable(passFailAndTable);
        
        paramsPane = new ParameterPane(spHandler, tblValues);
        logPane = new LoggingPane(spHandler,tblValues,tableAndChartsPane);
        fqsPane = new FrequencySweepPane(spHandler,tblValues,tableAndChartsPane);
        compPane = new ComparatorPane(spHandler,tblValues,passFailAndTable);
        
        // Only instruments with `isPlus` get these two panes enabled and titled; otherwise they
        // keep the state their own classes give them.
        if (stm.isPlus) {
            fqsPane.setDisable(false);
            fqsPane.setText("Frequency Sweep");
            
            compPane.setDisable(false);
            compPane.setText("Comparator");
        }
        
        functions.getPanes().addAll(paramsPane,logPane,fqsPane,compPane);
        functions.setMinWidth(300);
        // The listener is registered only after this call, so expanding the logging pane does not
        // fire it. The starting view comes from the `add` after the listener.
        functions.setExpandedPane(logPane);
        
        // switch the right-hand view between comparator table and charts
        functions.expandedPaneProperty().addListener((ov, oldVal, newVal) -> {
            if (newVal != null && newVal == compPane) {
                viewSwitch.getChildren().remove(tableAndChartsPane);
                viewSwitch.getChildren().add(passFailAndTable);
                tblValues.setIsComparotorMode(true);
                isTableAndChartsPane = false;
            } else {
                // The `contains` check means the swap back happens only when the comparator view
                // is showing. Moving between two non-comparator panes leaves the stack untouched.
                if (!viewSwitch.getChildren().contains(tableAndChartsPane)) {
                    viewSwitch.getChildren().remove(passFailAndTable);
                    viewSwitch.getChildren().add(tableAndChartsPane);
                    tblValues.setIsComparotorMode(false);
                    isTableAndChartsPane = true;
                }
            }
        });
        
        viewSwitch.getChildren().add(tableAndChartsPane);
        setDividerPositions(0.1);
        
        getItems().add(functions);
        getItems().add(viewSwitch);
    }
    
    /**
     * A null file from the export dialog means nothing is written. Otherwise the CSV format
     * follows the visible view.
     */
    public void save() {
        File file = Exporter.exportToCSV(stm.getStage());
        if (file != null) {
            if (isTableAndChartsPane) {
                Exporter.writeFile(tableToCSV(tableAndChartsPane.getModText(),
                                     tableAndChartsPane.getExportCol1(),
                                     tableAndChartsPane.getExportCol2()), file);
            } else {
                Exporter.writeFile(Exporter.BinEntrysToCSV(passFailAndTable.getTable()), file);
            }
        }
    }
    
    /**
     * Writes a header of the mod column text plus the sweep unit in brackets, then one row per
     * entry in `tblValues`. For example, a mod of "100 kHz" becomes "100". The i-th point of each
     * chart series is used for row i, so each series needs at least as many points as there are
     * values. Commas inside y values are removed so they cannot split a field.
     */
    public String tableToCSV(String modColText,String value1ColText, String value2ColText) {
        StringBuilder csv = new StringBuilder();
        
        csv.append(modColText + " [" + fqsPane.getUnit() + "]").append(",").append(value1ColText).append(",").append(value2ColText).append("\n");
        
        for (int i = 0; i < tblValues.getValues().size(); i++) {
            csv.append(tblValues.getValues().get(i).getMod().replace(" Hz","").replace(" kHz", ""));
            csv.append(",");
            csv.append(tableAndChartsPane.getSeries1().get(i).getYValue().toString().replace(",", ""));
            csv.append(",");
            csv.append(tableAndChartsPane.getSeries2().get(i).getYValue().toString().replace(",", ""));
            csv.append("\n");
        }
        return csv.toString();
    }
    
    public void changeLang(Locale locale) {
        // The default locale is set first, so each pane reads the new language when it reloads its
        // text.
        Locale.setDefault(locale);
        
        fqsPane.changeLang();
        paramsPane.changeLang();
        logPane.changeLang();
        compPane.changeLang();
    }
    
    public void changeKHzLabel(String kHzRange) {
        fqsPane.changeKHzRange(kHzRange);
    }
}
