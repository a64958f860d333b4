/*
 * Builds the main instrument view as a split pane: a fixed-width accordion on the left holds the
 * test plan, and a second split pane on the right holds the results display. The test plan and the
 * display are wired to each other when the view is built. The public methods pass user actions on
 * to them, write the display's result table to a CSV file the user picks, or open the protocol and
 * export dialogs.
 */
package st9320;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javafx.scene.control.Accordion;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.stage.FileChooser;

import st9320.display.Display;
import st9320.display.testList.TestTableValue;
import st9320.protocol.ExportSettings;
import st9320.protocol.ProtocolDialog;
import st9320.testplan.TestPlan;

import selrodor.SelroDor;
import selrodor.SerialPortHandler;
import selrodor.utils.Exporter;

public class ST9320 extends SplitPane {
    SelroDor stm; //needed for exporting
    TableValues tblValues;
    SerialPortHandler spHandler;
    Accordion modes;
    SplitPane dataView;
    boolean run = false;
    boolean series = true;
    boolean pause = false;
    private final Display dsp;
    private final TestPlan tstPlan;

    public ST9320(SerialPortHandler spHandler, SelroDor stm){
        super();
        this.spHandler = spHandler;
        this.stm = stm;
        modes = new Accordion();
        dataView = new SplitPane();
        tstPlan = new TestPlan(spHandler, stm);
        // Display is built from the test plan and the plan then receives the display, so the plan
        // must exist first; setDSP completes the two-way link before either is shown.
        dsp = new Display(tstPlan);
        tstPlan.setDSP(dsp);
        // Setting the minimum and maximum to the same 260 keeps the left column at a fixed width
        // when the divider is dragged.
        modes.setMinWidth(260);
        modes.setMaxWidth(260);
        modes.getPanes().add(tstPlan);
        // The test plan is the only pane added, so index 0 is that pane, and it starts expanded.
        modes.setExpandedPane((TitledPane) modes.getPanes().get(0));
        this.getItems().add(modes);
        dataView.getItems().add(dsp);
        this.getItems().add(dataView);
    }
    
    public void saveProtocol(){
        new ProtocolDialog(tstPlan, stm);
    }
    
    public void save(){
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName("*.csv");
        // The dialog is owned by the window that holds this view, so save works only once the view
        // sits in a shown scene; a cancelled dialog returns null and nothing is written.
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow());

        if (file != null) {
            Exporter.writeFile(tableToCSV(dsp.getTTValues()), file);
        }
    }
    public void changeLang(Locale locale){
        // The JVM-wide default locale is set before the children update, so any code that reads
        // the default during their refresh already sees the new language.
        Locale.setDefault(locale);
        dsp.changeLang(locale);
        tstPlan.changeLang(locale);
    }
    
    private String tableToCSV(List<TestTableValue> tab){
        StringBuilder csv = new StringBuilder();
        csv.append("Nr")
            .append(",")
            .append("Name")
            .append(",")
            .append("Type")
            .append(",")
            .append("Value")
            .append(",")
            .append("Result")
            .append("\n");
        // Each map stage appends one field as a side effect and passes the entry on; the stream is
        // sequential, so every stage runs for one entry before the next entry starts, which keeps
        // each row's fields together.
        tab.stream()
        .map((val) -> {
            csv.append(val.getNr());
            return val;
        })
        .map((val) -> {
            csv.append(",");
            csv.append(val.getName());
            return val;
        })
        .map((val) -> {
            csv.append(",");
            csv.append(val.getType());
            return val;
        })
        .map((val) -> {
            csv.append(",");
            csv.append(val.getValue());
            return val;
        })
        .map((val) -> {
            csv.append(",");
            csv.append(val.getResult());
            return val;
        })
        .forEach((_item) -> {
            csv.append("\n");
        });
        return csv.toString();
    }
    
    public void stopFETCH(){
        run = false;
    }
    
    /**
     * Opens the same ProtocolDialog as saveProtocol, for the test plan and stm.
     */
    public void exportToPDF(){
        new ProtocolDialog(tstPlan, stm);
    }
    
    public void exportSettings(){
        new ExportSettings();
    }

}
