/*
 * Builds the main screen as a split pane, with a fixed-width accordion holding the test plan on
 * the left and the display on the right. The test plan and the display are wired to each other in
 * the constructor. The other methods work on these two: they save the display's table rows as CSV,
 * open the protocol or export-settings dialogs, and pass a new locale to both.
 */
package st9201s;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javafx.scene.control.Accordion;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.stage.FileChooser;

import st9201s.display.Display;
import st9201s.display.testList.TestTableValue;
import st9201s.protocol.ExportSettings;
import st9201s.protocol.ProtocolDialog;
import st9201s.testplan.TestPlan;

import selrodor.SelroDor;
import selrodor.SerialPortHandler;
import selrodor.utils.Exporter;

public class ST9201S extends SplitPane {

    //<editor-fold defaultstate="collapsed" desc="Variable-Declaration">
    SelroDor stm;

    TableValues tblValues;

    SerialPortHandler spHandler;

    Accordion modes;

    SplitPane dataView;
    boolean run = false;
    boolean series = true;
    boolean pause = false;

    private final Display dsp;
    private final TestPlan tstPlan;

    //</editor-fold>
    public ST9201S(SerialPortHandler spHandler, SelroDor stm) {
        this.spHandler = spHandler;
        this.stm = stm;

        modes = new Accordion();
        dataView = new SplitPane();

        // The plan is built first so the display can be created from it, and setDSP then hands the
        // display back to the plan, leaving each holding the other.
        tstPlan = new TestPlan(spHandler, stm);
        dsp = new Display(tstPlan);

        tstPlan.setDSP(dsp);

        // Min and max are both 260, so the accordion keeps its width when the divider is dragged.
        modes.setMinWidth(260);
        modes.setMaxWidth(260);

        modes.getPanes().add(tstPlan);

        // The test plan is the only pane, so index 0 opens it at start.
        modes.setExpandedPane((TitledPane) modes.getPanes().get(0));

        this.getItems().add(modes);

        dataView.getItems().add(dsp);

        this.getItems().add(dataView);

    }

    public void saveProtocol() {
        // The dialog is built from the test plan and stm and the reference is dropped, so whatever
        // it does happens in its constructor.
        ProtocolDialog dlg = new ProtocolDialog(tstPlan, stm);
    }

    public void save() {

        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");

        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName("*.csv");

        // The dialog's owner is the window of the accordion's scene, so the screen must already be
        // shown. A cancelled dialog returns null and nothing is written.
        File file = fileChooser.showSaveDialog(modes.getScene().getWindow());
        if (file != null) {
            Exporter.writeFile(tableToCSV(dsp.getTTValues()), file);
        }
    }

    public void changeLang(Locale locale) {
        // The JVM-wide default is changed as well as each child's locale, so Locale.getDefault
        // callers see it too.
        Locale.setDefault(locale);

        dsp.changeLang(locale);
        tstPlan.changeLang(locale);
    }

    /**
     * Writes a header and then one line per entry with fields in the order Nr, Name, Type, Value,
     * Result. The stream is sequential, so each entry runs through every map before the next, e.g.
     * 1, A, U, 5, OK gives "1,A,U,5,OK". An empty list yields only the header.
     */
    private String tableToCSV(List<TestTableValue> tab) {
        StringBuilder csv = new StringBuilder();
        csv.append("Nr").append(",").append("Name").append(",").append("Type").append(",").append("Value").append(",").append("Result").append("\n");

        tab.stream().map((val) -> {
            csv.append(val.getNr());
            return val;
        }).map((val) -> {
            csv.append(",");
            csv.append(val.getName());
            return val;
        }).map((val) -> {
            csv.append(",");
            csv.append(val.getType());
            return val;
        }).map((val) -> {
            csv.append(",");
            csv.append(val.getValue());
            return val;
        }).map((val) -> {
            csv.append(",");
            csv.append(val.getResult());
            return val;
        }).forEach((_item) -> {
            csv.append("\n");
        });
        return csv.toString();
    }

    public void stopFETCH() {
        run = false;
    }

    public void exportToPDF() {
        ProtocolDialog dlg = new ProtocolDialog(tstPlan, stm);
    }

    public void exportSettings() {
        ExportSettings exportSettings = new ExportSettings();
    }
}
