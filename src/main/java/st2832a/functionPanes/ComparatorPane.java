/*
 * Builds a titled, initially disabled panel for setting measurement parameters, comparison limits
 * and bins, and for starting a comparison run over a serial port. init lays out every control in
 * one GridPane. Handlers on the function, mode and swap controls keep the unit labels in step with
 * TableValues.getUnits. The "+" button and the Clear button change the bins held in the shared
 * PassFailAndTable. Start sends the settings through SetParameter, launches Comperator with the
 * current bin list and shows a timed progress dialog. changeLang relabels part of the form from a
 * resource bundle.
 */
package st2832a.functionPanes;

import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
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
import st2832.TableValues;

import st2832a.functionThreads.Comperator;
import st2832a.functionThreads.SetParameter;

import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;

public class ComparatorPane extends TitledPane {

    private final SerialPortHandler spHandler;
    private final TableValues tblValues;
    /**
     * Alias of this, used by init for title and content calls; it works because field initializers
     * run before the constructor body calls init.
     */
    private final ComparatorPane compPane = this;
    /**
     * Package-private reference to the pass/fail table that also receives bins from the "+" button
     * and is reset on Start and Clear.
     */
    PassFailAndTable passFailAndTable;
    private Label lblFunction;
    private ComboBox<String> cmbFunction;
    private Label lblFrequency;
    private TextField txtFrequency;
    private ComboBox cbmRange;
    private Label lblRange;
    private Label lblBias;
    private TextField txtBias;
    private Label lblLevel;
    private TextField txtLevel;
    private ComboBox<Object> cmbLevel_unit;
    private Label lblMeasSpeed;
    private ComboBox cmbMeasSpeed;
    private Label lblMode;
    private ComboBox cmbMode;
    private Label lblHighLimit;
    private TextField txtHighLimit;
    private Label lblLowLimit;
    private TextField txtLowLimit;
    private Label lblDeviation1Unit;
    private Label lblDeviation2Unit;
    private Label lblSwap;
    private CheckBox chbSwap;
    private Label lblNom;
    private TextField txtNom;
    private Label lblNomUnit;
    private Label lblBinNo;
    private ComboBox cmbBinNo;
    private Button btnAddBin;
    private Label lblCorrection;
    private CheckBox correction;

    /**
     * All three collaborators must be set before init runs, because init reads the function list
     * and unit tables from tblValues.
     */
    public ComparatorPane(SerialPortHandler spHandler, TableValues tblValues, PassFailAndTable passFailAndTable) {
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        this.passFailAndTable = passFailAndTable;
        init();
    }

    private void init() {
        GridPane gPane = new GridPane();
        gPane.setAlignment(Pos.CENTER);
        gPane.setStyle("-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n");

        VBox controls = new VBox();

        compPane.setText("Comparator");
        compPane.setContent(controls);

        //Function--------------------------------------------------------------------------------------------------
        lblFunction = new Label("Function");
        cmbFunction = new ComboBox();
        cmbFunction.getItems().addAll(tblValues.getFunctions());
        // Selects the first function as default; an empty function list from tblValues makes
        // get(0) throw IndexOutOfBoundsException.
        cmbFunction.setValue(cmbFunction.getItems().get(0));
        // Index 0 or 1 selects which of the function's two units the limits refer to, following
        // the swap box. In Absolute mode both limit labels and the NOM label get that unit; in %
        // mode the limit labels keep "%" and only the NOM label changes. chbSwap and cmbMode are
        // created later in init, so this handler must not run before the explicit fire at the end
        // of init.
        cmbFunction.setOnAction(event -> {
            int unit = chbSwap.isSelected() ? 1 : 0; // the unit of the parameter that the limits are for
            if (cmbMode.getValue().equals("Absolute")) {
                lblDeviation1Unit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[unit]);
                lblDeviation2Unit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[unit]);
                lblNomUnit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[unit]);
            } else {
                lblNomUnit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[unit]);
            }
        });
        gPane.add(lblFunction, 0, 0);
        gPane.add(cmbFunction, 1, 0);

        //Range-----------------------------------------------------------------------------------------------------
        lblRange = new Label("Range");
        cbmRange = new ComboBox();
        // The range choices are sent to the instrument as plain strings through
        // cbmRange.getValue().toString(), with "AUTO" as the default.
        cbmRange.getItems().addAll("AUTO", "10", "30", "100", "300", "1000", "3000", "10000", "30000", "100000");
        cbmRange.setValue(cbmRange.getItems().get(0));
        cbmRange.setMaxWidth(80);
        gPane.add(lblRange, 0, 1);
        gPane.add(cbmRange, 1, 1);
        gPane.add(new Label("Ω"), 2, 1);

        //Frequency-------------------------------------------------------------------------------------------------
        lblFrequency = new Label("Frequency");
        txtFrequency = new TextField();
        txtFrequency.setMaxWidth(80);
        gPane.add(lblFrequency, 0, 2);
        gPane.add(txtFrequency, 1, 2);
        gPane.add(new Label("kHz"), 2, 2);

        //Bias------------------------------------------------------------------------------------------------------
        lblBias = new Label("Bias ");
        txtBias = new TextField();
        txtBias.setMaxWidth(80);
        gPane.add(lblBias, 0, 3);
        gPane.add(txtBias, 1, 3);
        gPane.add(new Label("mV"), 2, 3);

        //Level----------------------------------------------------------------------------------------------------
        lblLevel = new Label("Level ");
        txtLevel = new TextField();
        txtLevel.setMaxWidth(80);
        // Level unit choice is passed to SetParameter alongside the raw level text, so the number
        // in txtLevel is read in volts or milliamps depending on this box.
        cmbLevel_unit = new ComboBox();
        cmbLevel_unit.getItems().add("V");
        cmbLevel_unit.getItems().add("mA");
        cmbLevel_unit.setValue(cmbLevel_unit.getItems().get(0));
        gPane.add(lblLevel, 0, 4);
        gPane.add(txtLevel, 1, 4);
        gPane.add(cmbLevel_unit, 2, 4);

        //measuring speed------------------------------------------------------------------------------------------
        lblMeasSpeed = new Label("Measur. Speed");
        cmbMeasSpeed = new ComboBox();
        cmbMeasSpeed.getItems().addAll("FAST", "MED", "SLOW");
        cmbMeasSpeed.setValue(cmbMeasSpeed.getItems().get(0));
        cmbMeasSpeed.setMaxWidth(80);
        gPane.add(lblMeasSpeed, 0, 5);
        gPane.add(cmbMeasSpeed, 1, 5);

        //Mode-----------------------------------------------------------------------------------------------------
        lblMode = new Label("Mode");
        cmbMode = new ComboBox();
        cmbMode.getItems().addAll("Absolute", "%");
        lblDeviation1Unit = new Label("");
        lblDeviation2Unit = new Label("");
        lblNom = new Label("NOM");
        txtNom = new TextField();
        txtNom.setMaxWidth(80);
        lblNomUnit = new Label("");

        // Switching to % shows the NOM row in grid row 12 and puts "%" on both limit labels.
        // Switching back puts the function's first unit on the limit labels and removes the NOM
        // row. Removing nodes that are not in the grid just returns false, so the Absolute branch
        // is harmless on the first call.
        cmbMode.setOnAction(e -> {
            if (cmbMode.getValue().equals("%")) {
                lblDeviation1Unit.setText("%");
                lblDeviation2Unit.setText("%");
                gPane.add(lblNom, 0, 12);
                gPane.add(txtNom, 1, 12);
                gPane.add(lblNomUnit, 2, 12);
                lblNomUnit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[0]);
            } else {
                lblDeviation1Unit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[0]);
                lblDeviation2Unit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[0]);
                gPane.getChildren().remove(lblNom);
                gPane.getChildren().remove(txtNom);
                gPane.getChildren().remove(lblNomUnit);
            }
        });
        // Set after the handler is attached so the ActionEvent from the value change runs it;
        // cmbFunction already holds a value here, so the unit lookup succeeds.
        cmbMode.setValue(cmbMode.getItems().get(0));
        cmbMode.setMaxWidth(80);
        gPane.add(lblMode, 0, 6);
        gPane.add(cmbMode, 1, 6);

        //Separator-------------------------------------------------------------------------------------------------
        Separator separator = new Separator();
        // The separator spans four columns at row 8, leaving row 7 empty and row 12 free for the
        // optional NOM row.
        gPane.add(separator, 0, 8, 4, 1);

        //High Limit------------------------------------------------------------------------------------------------
        lblHighLimit = new Label("High Limit");
        txtHighLimit = new TextField();
        txtHighLimit.setMaxWidth(80);
        gPane.add(lblHighLimit, 0, 9);
        gPane.add(txtHighLimit, 1, 9);
        gPane.add(lblDeviation1Unit, 2, 9);

        //Low Limit-------------------------------------------------------------------------------------------------
        lblLowLimit = new Label("Low Limit");
        txtLowLimit = new TextField();
        txtLowLimit.setMaxWidth(80);
        gPane.add(lblLowLimit, 0, 10);
        gPane.add(txtLowLimit, 1, 10);
        gPane.add(lblDeviation2Unit, 2, 10);

        //Swap parameter--------------------------------------------------------------------------------------------
        lblSwap = new Label("Swap Parameter");
        chbSwap = new CheckBox();
        // In Absolute mode the swap box picks unit index 1 or 0 for both limit labels. In % mode
        // the limits stay in percent, so only the NOM unit follows the swap box.
        chbSwap.setOnAction(event -> {
            if (cmbMode.getValue().equals("Absolute")) {
                if (chbSwap.isSelected()) {
                    lblDeviation1Unit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[1]);
                    lblDeviation2Unit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[1]);
                } else {
                    lblDeviation1Unit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[0]);
                    lblDeviation2Unit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[0]);
                }
            } else {
                if (chbSwap.isSelected()) {
                    lblNomUnit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[1]);
                } else {
                    lblNomUnit.setText(tblValues.getUnits(tblValues.getRealFunctionString(cmbFunction.getValue()))[0]);
                }
            }
        });
        gPane.add(lblSwap, 0, 11);
        gPane.add(chbSwap, 1, 11);

        // Correction
        lblCorrection = new Label();
        correction = new CheckBox();

        //Bin no.--------------------------------------------------------------------------------------------------
        lblBinNo = new Label("Bin no.");
        cmbBinNo = new ComboBox();
        // Bin numbers 1 to 9 are stored as Integers, which is why addBin receives them through
        // toString.
        for (int i = 1; i < 10; i++) {
            cmbBinNo.getItems().add(i);
        }
        cmbBinNo.setValue(cmbBinNo.getItems().get(0));
        cmbBinNo.setMaxWidth(80);
        gPane.add(lblBinNo, 0, 13);
        gPane.add(cmbBinNo, 1, 13);

        btnAddBin = new Button("+");
        btnAddBin.setMinWidth(280);
        btnAddBin.setOnAction(event -> {
            // Passes the current limit texts unparsed, so a bin added in % mode holds percentage
            // values and one added in Absolute mode holds values in the unit shown beside the
            // fields.
            passFailAndTable.addBin(cmbBinNo.getValue().toString(), txtLowLimit.getText(), txtHighLimit.getText());
        });
        gPane.add(btnAddBin, 0, 14, 4, 1);
        Separator separator1 = new Separator();
        gPane.add(separator1, 0, 15, 4, 1);

        //--------------------Control Bar--------------------------------------------------------------------------

        HBox compCtl = new HBox();
        compCtl.setAlignment(Pos.CENTER);
        compCtl.setSpacing(1);

        // getResource returns null when the image is missing from the classpath, and
        // toExternalForm then throws NullPointerException during construction.
        Image start_image = new Image(this.getClass().getResource("/selrodor/images/start.png").toExternalForm());
        ImageView start_imageView = new ImageView(start_image);
        Button btnStart = new Button("Start", start_imageView);
        btnStart.setId("CtlButton");
        btnStart.setOnAction(event -> {
            startComparator();
        });

        Image clear_image = new Image(this.getClass().getResource("/selrodor/images/clear.png").toExternalForm());
        ImageView clear_imageView = new ImageView();
        clear_imageView.setImage(clear_image);
        Button btnClear = new Button("Clear", clear_imageView);
        btnClear.setId("CtlButton");
        btnClear.setOnAction(event -> {
            // Restores the initial bin set and clears the pass/fail state without touching the
            // form fields.
            passFailAndTable.getInitialBins();
            passFailAndTable.resetPassOrFail();
        });

        compCtl.getChildren().addAll(btnStart, btnClear);

        // The two growing spacers above and below the control bar share the spare height, keeping
        // the Start/Clear row vertically centered.
        Region spacerP = new Region();
        VBox.setVgrow(spacerP, Priority.ALWAYS);
        Region spacerP1 = new Region();
        VBox.setVgrow(spacerP1, Priority.ALWAYS);

        //Добавление панелей в главную панель
        controls.setAlignment(Pos.CENTER);
        controls.getChildren().add(gPane);
        controls.getChildren().add(spacerP);
        controls.getChildren().add(compCtl);
        controls.getChildren().add(spacerP1);

        // Replaces the plain title set at the start of init.
        compPane.setText("Comparator" + " (ST®Meter Plus)");
        // The panel is created disabled, so its controls accept no input until setDisable(false)
        // is called on it.
        compPane.setDisable(true);

        // Fired once all controls exist, so the unit labels are filled for the default function,
        // mode and swap state.
        cmbFunction.fireEvent(new ActionEvent());
    }

    /**
     * When the port is open, the steps run in this order: clear pass/fail, put tblValues into
     * comparator mode, start fetching, send the measurement settings, then start the comparison
     * with the mode, bin list, NOM text and swap flag. txtNom is read even in Absolute mode, where
     * its row is hidden.
     */
    private void startComparator() {
        if (spHandler.serialPortOpen) {
            passFailAndTable.resetPassOrFail();
            tblValues.setIsComparotorMode(true);
            tblValues.startFetch();
            SetParameter set1 = new SetParameter(spHandler,
                    cmbFunction.getValue(),
                    cbmRange.getValue().toString(),
                    txtFrequency.getText(),
                    txtBias.getText(),
                    txtLevel.getText(),
                    cmbLevel_unit.getValue().toString(),
                    cmbMeasSpeed.getValue().toString(),
                    correction.isSelected());
            set1.start();

            Comperator comp = new Comperator(spHandler, tblValues, cmbMode.getValue().toString(),
                    passFailAndTable.getBinList(), txtNom.getText(), chbSwap.isSelected());
            comp.start();

            // The progress bar is driven only by time and is not tied to the comparator. There are
            // 100 steps of 15 ms, about 1.5 s in all, and updateProgress(i, 99) reaches full at i
            // = 99.
            Task<Object> worker = new Task<Object>() {
                @Override
                protected Object call() throws Exception {
                    for (int i = 0; i < 100; i++) {
                        updateProgress(i, 99L);
                        updateMessage(i + "%");
                        Thread.sleep(15L);
                    }
                    return null;
                }
            };
            new ProgressDialog(worker);

            Thread th = new Thread(worker);
            // Daemon thread, so a still-running progress task does not keep the JVM alive on exit.
            th.setDaemon(true);
            th.start();
        } else if (!spHandler.serialPortOpen) {
            NoConnection nc = new NoConnection();
        }
    }

    /**
     * Loads the "selrodor.SelroDor" bundle for the default locale on every call; a missing key
     * makes getString throw MissingResourceException. Only these eight labels are translated,
     * while the bias, level, NOM, bin and correction labels and the pane title keep their text.
     */
    public void changeLang() {
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");

        lblFunction.setText(bundle.getString("func")); //Function
        lblFrequency.setText(bundle.getString("frq")); //Frequency
        lblMeasSpeed.setText(bundle.getString("measSpeed")); //Measurement speed
        lblHighLimit.setText(bundle.getString("highLimit")); //High limit
        lblLowLimit.setText(bundle.getString("lowLimit")); //Low limit
        lblSwap.setText(bundle.getString("swapParams"));//swap parameters
        lblRange.setText(bundle.getString("range"));//range
        lblMode.setText(bundle.getString("mode"));//mode
    }
}
