/*
 * Builds a titled JavaFX panel for the comparator. It holds the measurement parameters (output
 * voltage, speed, range set with lock range, averaging, Ri) and the limit fields, whose unit
 * follows the chosen mode. The "+" button adds bins to the shared PassFailAndTable using the bin
 * number and limits. Start resets the pass/fail indicator, switches TableValues into comparator
 * mode and starts fetching. It then starts a SetParameter thread with the parameters, a Comperator
 * thread over the bin list, and a timed progress dialog. Clear restores the initial bins and
 * resets the indicator.
 */
package st2683a.functionPanes;

import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.controlsfx.dialog.ProgressDialog;

import st2832.PassFailAndTable;
import st2683a.TableValues;
import st2683a.functionThreads.Comperator;
import st2683a.functionThreads.SetParameter;

import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;

public class ComparatorPane extends TitledPane {

    private final SerialPortHandler spHandler;
    private final TableValues tblValues;
    /**
     * Alias of this, used in init to set the pane's title, content and disabled state.
     */
    private final ComparatorPane compPane = this;
    /**
     * Shared with the "+", Start and Clear handlers: bins are added to it, its bin list goes to
     * the Comperator, and it is reset on Clear.
     */
    PassFailAndTable passFailAndTable;

    private ComboBox<String> cmbFunction;
    private Label lblMode;
    private ComboBox cmbMode;
    private Label lblHighLimit;
    private TextField txtHighLimit;
    private Label lblLowLimit;
    private TextField txtLowLimit;
    private Label lblDeviation1Unit;
    private Label lblDeviation2Unit;
    private CheckBox chbSwap;
    private Label lblNom;
    private TextField txtNom;
    private Label lblNomUnit;
    private Label lblBinNo;
    private ComboBox cmbBinNo;
    private Button btnAddBin;
    private Label lblOutV;
    private Spinner outVolt;
    private Label lblMeasSpeedP;
    private ComboBox measSpeedP;
    private ComboBox lockRange;
    private Label lblLockRange;
    private Label lblRangeSet;
    private ComboBox rangeSet;
    private Label lblAverage;
    private Spinner average;
    /**
     * True only while Range Set shows LOCK; it is written only by the rangeSet handler and sent to
     * SetParameter as the range mode.
     */
    private boolean rangeSetBool;
    private Label lblRi;
    private ComboBox rI;
    /**
     * Holds the device token for the Ri choice, not the display text; only the rI handler maps one
     * to the other, so a new Ri item also needs a case there.
     */
    private String rIVal = "AUTO"; // as rI shows at the start

    /**
     * All controls are built here, so every control field is non-null once the constructor
     * returns.
     */
    public ComparatorPane(SerialPortHandler spHandler, TableValues tblValues, PassFailAndTable passFailAndTable) {
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        this.passFailAndTable = passFailAndTable;
        init();
    }

    private void init() {

        // GridPane for all comparator controls                                  
        GridPane gPane = new GridPane();
        gPane.setAlignment(Pos.CENTER);
        // Column 0 holds labels, column 1 controls and column 2 units; wide rows such as
        // separators and the "+" button span four columns.
        gPane.setStyle(
                "-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n"
        );

        // creating compPane
        VBox controls = new VBox();
        compPane.setText("Comparator");
        compPane.setContent(controls);

        // Output Voltage
        lblOutV = new Label("Output Voltage");
        // Double-valued spinner from 1 to 1000 in steps of 1, starting at 10, so its toString
        // gives text like "10.0" to SetParameter.
        outVolt = new Spinner(1d, 1000d, 10d, 1d);
        outVolt.setEditable(true);
        outVolt.setMaxWidth(80d);

        gPane.add(lblOutV, 0, 0);
        gPane.add(outVolt, 1, 0);

        // Measurement Speed
        lblMeasSpeedP = new Label("Measurement Speed:   ");
        measSpeedP = new ComboBox();
        measSpeedP.getItems().add("FAST");
        measSpeedP.getItems().add("SLOW");
        measSpeedP.setValue(measSpeedP.getItems().get(0));

        gPane.add(lblMeasSpeedP, 0, 1);
        gPane.add(measSpeedP, 1, 1);

        // Lock Range
        lblLockRange = new Label("Lock Range");
        lockRange = new ComboBox();
        lockRange.getItems().add("1mA");
        lockRange.getItems().add("100µA");
        lockRange.getItems().add("10µA");
        lockRange.getItems().add("1µA");
        lockRange.getItems().add("100nA");
        lockRange.getItems().add("10nA");
        lockRange.setValue(lockRange.getItems().get(0));
        // Starts disabled to match Range Set's initial AUTO; only choosing LOCK enables it.
        lockRange.setDisable(true);

        // Lock Range is placed on row 3 and Range Set on row 2, so Range Set shows above it even
        // though it is created later.
        gPane.add(lblLockRange, 0, 3);
        gPane.add(lockRange, 1, 3);

        // Range Set
        lblRangeSet = new Label("Range Set");
        rangeSet = new ComboBox();
        rangeSet.getItems().add("AUTO");
        rangeSet.getItems().add("LOCK");

        // The value is set before the handler is attached, so the handler does not run now;
        // rangeSetBool keeps its default false, which matches AUTO.
        rangeSet.setValue(rangeSet.getItems().get(0));                                          // AUTO

        rangeSet.setOnAction(e -> {
            // Any value other than AUTO, which here can only be LOCK, enables the lock range and
            // sets range mode to true.
            if (rangeSet.getValue().equals("AUTO")) {
                lockRange.setDisable(true);
                rangeSetBool = false;
            } else {
                lockRange.setDisable(false);
                rangeSetBool = true;
            }
        });

        gPane.add(lblRangeSet, 0, 2);
        gPane.add(rangeSet, 1, 2);

        // Average
        lblAverage = new Label("Average");
        // Integer spinner from 1 to 999 starting at 1; its value reaches SetParameter as text such
        // as "1".
        average = new Spinner(1, 999, 1);
        average.setEditable(true);
        average.setMaxWidth(80d);

        gPane.add(lblAverage, 0, 4);
        gPane.add(average, 1, 4);

        // Ri
        lblRi = new Label("Ri");
        rI = new ComboBox();
        rI.getItems().add("AUTO");          // rIVal = "AUTO"
        rI.getItems().add("10kΩ");          // rIVal = "10k"
        rI.getItems().add("1mΩ");           // rIVal = "1ma"

        // As with Range Set, this runs before the handler exists; rIVal already starts as "AUTO"
        // to match.
        rI.setValue(rI.getItems().get(0));                                          // AUTO

        rI.setOnAction(e -> {
            // Matches the exact display strings, including the Ω sign; an unmatched value falls to
            // default and leaves rIVal unchanged.
            switch (rI.getValue().toString()) {
                case "AUTO":
                    rIVal = "AUTO";
                    break;
                case "10kΩ":
                    rIVal = "10k";
                    break;
                case "1mΩ":
                    rIVal = "1ma";
                    break;
                default:
                    break;
            }
        });

        gPane.add(lblRi, 0, 5);
        gPane.add(rI, 1, 5);

        // Separator between Comparator Parameters and Limits
        Separator separator = new Separator();
        gPane.add(separator, 0, 6, 4, 1);

        // Choice Box Mode
        lblMode = new Label("Mode");
        cmbMode = new ComboBox();
        cmbMode.getItems().addAll("Resistance", "Current");
        // unit labels
        lblDeviation1Unit = new Label("");
        lblDeviation2Unit = new Label("");
        lblNomUnit = new Label("");
        // adding Event Handler to fill the units depending on the selected mode        
        cmbMode.setOnAction(e -> {
            // Every mode other than Resistance, which here means Current, gets the ampere unit.
            if (cmbMode.getValue().equals("Resistance")) {
                lblDeviation1Unit.setText("Ω");
                lblDeviation2Unit.setText("Ω");
            } else {
                lblDeviation1Unit.setText("A");
                lblDeviation2Unit.setText("A");
            }
        });

        cmbMode.setValue(cmbMode.getItems().get(0));                          // Resistance
        cmbMode.setMaxWidth(80d);
        // Firing an ActionEvent runs the mode handler at once, so both unit labels read Ω before
        // the pane is first shown rather than staying empty.
        cmbMode.fireEvent(new ActionEvent());

        gPane.add(lblMode, 0, 7);
        gPane.add(cmbMode, 1, 7);

        // High Limit
        lblHighLimit = new Label("High Limit");
        txtHighLimit = new TextField();
        txtHighLimit.setMaxWidth(80d);

        gPane.add(lblHighLimit, 0, 9);
        gPane.add(txtHighLimit, 1, 9);
        gPane.add(lblDeviation1Unit, 2, 9);

        // Low Limit
        lblLowLimit = new Label("Low Limit");
        txtLowLimit = new TextField();
        txtLowLimit.setMaxWidth(80d);

        gPane.add(lblLowLimit, 0, 10);
        gPane.add(txtLowLimit, 1, 10);
        gPane.add(lblDeviation2Unit, 2, 10);

        // Bin No.
        lblBinNo = new Label("Bin no.");
        cmbBinNo = new ComboBox();
        // Adds the Integer values 1, 2 and 3; toString turns the selection into "1" to "3" for
        // addBin.
        for (int i = 1; i < 4; i++) {
            cmbBinNo.getItems().add(i);
        }
        cmbBinNo.setValue(cmbBinNo.getItems().get(0));
        cmbBinNo.setMaxWidth(80d);
        gPane.add(lblBinNo, 0, 11);
        gPane.add(cmbBinNo, 1, 11);

        // Button +
        btnAddBin = new Button("+");
        btnAddBin.setMinWidth(280d);
        btnAddBin.setOnAction((ActionEvent e) -> {
            // The limit texts are passed exactly as typed, with no parsing or range check in this
            // pane, so an empty or non-numeric field reaches addBin unchanged.
            passFailAndTable.addBin(cmbBinNo.getValue().toString(), txtLowLimit.getText(), txtHighLimit.getText());
        });

        gPane.add(btnAddBin, 0, 12, 4, 1);

        // Separator between Limits and Start/Clear
        Separator separator1 = new Separator();
        gPane.add(separator1, 0, 13, 4, 1);

        // Start and Clear Button for Comparator Mode                 
        HBox compCtl = new HBox();
        compCtl.setAlignment(Pos.CENTER);
        compCtl.setSpacing(1);

        // Start Button
        Image start_image = new Image(this.getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView(start_image);
        Button btnStart = new Button("Start", start_imageView);
        btnStart.setId("CtlButton");
        btnStart.setOnAction(
                (ActionEvent event) -> {
                    startComparator();
                });

        // Clear Button
        Image clear_image = new Image(this.getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button btnClear = new Button("Clear", clear_imageView);
        btnClear.setId("CtlButton");
        btnClear.setOnAction(
                (ActionEvent event) -> {
                    // Restores the initial bins first, then resets the pass/fail indicator.
                    passFailAndTable.getInitialBins();
                    passFailAndTable.resetPassOrFail();
                });

        compCtl.getChildren().addAll(btnStart, btnClear);

        // 2 Regions for correct alignment
        Region spacerP = new Region();
        // Both spacers grow to share the spare height equally, which keeps the Start/Clear row
        // vertically centered below the grid.
        VBox.setVgrow(spacerP, Priority.ALWAYS);
        Region spacerP1 = new Region();
        VBox.setVgrow(spacerP1, Priority.ALWAYS);

        controls.setAlignment(Pos.CENTER);
        controls.getChildren().add(gPane);
        controls.getChildren().add(spacerP);
        controls.getChildren().add(compCtl);
        controls.getChildren().add(spacerP1);

        // Replaces the "Comparator" title set earlier in init.
        compPane.setText("Comparator (ST®Meter Plus)");

        // The whole pane starts disabled and ignores input until setDisable(false) is called on
        // it.
        compPane.setDisable(true);
    }

    /**
     * Works only with an open port. The order matters: the indicator and mode are reset and
     * fetching starts before the device threads are launched.
     */
    private void startComparator() {

        if (spHandler.serialPortOpen) {

            // reset the Pass or Fail Icon
            passFailAndTable.resetPassOrFail();
            // switch the table values to comparator mode and start fetching
            tblValues.setIsComparotorMode(true);
            tblValues.startFetch();

            // Forces the User to enter valid values before setting up the devices
            average.getEditor().fireEvent(new ActionEvent());
            outVolt.getEditor().fireEvent(new ActionEvent());

            // starts the parameter set
            SetParameter setParams = new SetParameter(spHandler, outVolt.getValue().toString(), lockRange.getValue().toString(),
                    rangeSetBool, average.getValue().toString(), measSpeedP.getValue().toString(), rIVal);
            // SetParameter and Comperator are started one after the other without waiting, so both
            // threads run at the same time.
            setParams.start();

            // start the comparator thread
            Comperator comp = new Comperator(spHandler, tblValues, cmbMode.getValue().toString(), passFailAndTable.getBinList());
            comp.start();

            // shows a user-friendly progress dialog
            Task worker = new Task() {
                @Override
                protected Object call() throws Exception {
                    for (int i = 0; i < 100; i++) {
                        updateProgress(i, 99);
                        updateMessage(i + "%");
                        Thread.sleep(35);
                    }
                    return null;
                }
            };

            new ProgressDialog(worker);

            Thread th = new Thread(worker);
            // As a daemon thread it does not keep the JVM alive if the application closes while
            // the dialog is still counting.
            th.setDaemon(true);
            th.start();

        } else if (!spHandler.serialPortOpen) {
            // Reached only when the port is closed; nothing is reset or started in that case.
            new NoConnection();
        }
    }

    public void changeLang() {
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
    }
}
