/*
 * Builds a panel of measurement-parameter controls (output voltage, speed, range set with lock
 * range, averaging and Ri) with a Set button that sends them to the device. Set works only with an
 * open serial port. It commits any typed spinner text, re-derives rIVal from the shown Ri choice,
 * and starts a new SetParameter thread with every value as text. When the port is closed it shows
 * NoConnection instead. These controls keep their own state, separate from the similar controls in
 * the comparator panel.
 */
package st2683a.functionPanes;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import st2683a.TableValues;
import st2683a.functionThreads.SetParameter;

import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;

public class ParameterPane extends TitledPane {

    private final SerialPortHandler spHandler;
    private VBox controlParams;
    private Button set;
    private final TableValues tblValues;
    private final ParameterPane params = this;

    // parameter controls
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
     * True only while Range Set shows LOCK, and written only by the rangeSet handler.
     */
    private boolean rangeSetBool;
    private Label lblRi;
    private ComboBox rI;
    /**
     * Device token for the Ri choice, kept in step with the display only through the rI switch.
     */
    private String rIVal = "AUTO"; // as rI shows at the start

    public ParameterPane(SerialPortHandler spHandler, TableValues tblValues) {
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        init();
    }

    private void init() {

        // GridPane for parameter controls
        GridPane pGrid = new GridPane();
        pGrid.setAlignment(Pos.CENTER);
        pGrid.setStyle(
                "-fx-padding: 10;\n"
                + "     -fx-hgap: 10;\n"
                + "     -fx-vgap: 10;\n"
        );

        // TitledPane for parameters
        params.setText("Parameter");
        controlParams = new VBox();
        params.setContent(controlParams);

        // Output Voltage
        lblOutV = new Label("Output Voltage");
        // Double spinner from 1 to 1000 in steps of 1, starting at 10, so SetParameter receives
        // text such as "10.0".
        outVolt = new Spinner(1d, 1000d, 10d, 1d);
        outVolt.setEditable(true);
        outVolt.setMaxWidth(80d);
        pGrid.add(lblOutV, 0, 0);
        pGrid.add(outVolt, 1, 0);

        // Measurement Speed
        lblMeasSpeedP = new Label("Measurement Speed:   ");
        measSpeedP = new ComboBox();
        measSpeedP.getItems().add("FAST");
        measSpeedP.getItems().add("SLOW");

        measSpeedP.setValue(measSpeedP.getItems().get(0));                                          // FAST

        pGrid.add(lblMeasSpeedP, 0, 1);
        pGrid.add(measSpeedP, 1, 1);

        // Lock Range
        lblLockRange = new Label("Lock Range");
        lockRange = new ComboBox();
        lockRange.getItems().add("1mA");
        lockRange.getItems().add("100µA");
        lockRange.getItems().add("10µA");
        lockRange.getItems().add("1µA");
        lockRange.getItems().add("100nA");
        lockRange.getItems().add("10nA");

        lockRange.setValue(lockRange.getItems().get(0));                                          // 1mA                                              
        // Disabled while Range Set is AUTO; the rangeSet handler toggles this.
        lockRange.setDisable(true);

        pGrid.add(lblLockRange, 0, 3);
        pGrid.add(lockRange, 1, 3);

        // Range Set
        lblRangeSet = new Label("Range Set");
        rangeSet = new ComboBox();
        rangeSet.getItems().add("AUTO");
        rangeSet.getItems().add("LOCK");

        // Set before the handler is attached, so rangeSetBool keeps its default false, which
        // matches AUTO.
        rangeSet.setValue(rangeSet.getItems().get(0));                                          // AUTO

        rangeSet.setOnAction(e -> {
            if (rangeSet.getValue().equals("AUTO")) {
                lockRange.setDisable(true);
                rangeSetBool = false;
            } else {
                lockRange.setDisable(false);
                rangeSetBool = true;
            }

        });

        pGrid.add(lblRangeSet, 0, 2);
        pGrid.add(rangeSet, 1, 2);

        // Average
        lblAverage = new Label("Average");
        // Integer spinner from 1 to 999, starting at 1.
        average = new Spinner(1, 999, 1);
        average.setEditable(true);
        average.setMaxWidth(80d);

        pGrid.add(lblAverage, 0, 4);
        pGrid.add(average, 1, 4);

        // Ri
        lblRi = new Label("Ri");
        rI = new ComboBox();
        rI.getItems().add("AUTO");          // rIVal = "AUTO"
        rI.getItems().add("10kΩ");          // rIVal = "10k"
        rI.getItems().add("1mΩ");           // rIVal = "1ma"

        rI.setValue(rI.getItems().get(0));                                          // AUTO

        rI.setOnAction(e -> {
            // The cases match the exact display strings, including Ω; any other value leaves rIVal
            // unchanged.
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

        pGrid.add(lblRi, 0, 5);
        pGrid.add(rI, 1, 5);

        // Set Button
        set = new Button("Set");
        set.setOnAction(
                (ActionEvent event) -> {
                    if (spHandler.serialPortOpen) {                 // if connected

                        // Forces the User to enter valid values before setting up the devices
                        average.getEditor().fireEvent(new ActionEvent());
                        outVolt.getEditor().fireEvent(new ActionEvent());

                        // Re-runs the Ri switch so rIVal matches the shown Ri choice before it is
                        // sent.
                        rI.fireEvent(new ActionEvent());

                        //  start class SetParameter and create a new Thread
                        SetParameter setParams = new SetParameter(spHandler, outVolt.getValue().toString(), lockRange.getValue().toString(),
                                rangeSetBool, average.getValue().toString(), measSpeedP.getValue().toString(), rIVal);
                        setParams.start();

                    } else if (!spHandler.serialPortOpen) {
                        new NoConnection();
                    }
                });

        set.setMinWidth(250d);

        controlParams.setAlignment(Pos.CENTER);

        // 2 Regions for correct alignment
        Region spacerP = new Region();
        // The two growing spacers share the free height, which centers the Set button below the
        // grid.
        VBox.setVgrow(spacerP, Priority.ALWAYS);
        Region spacerP1 = new Region();
        VBox.setVgrow(spacerP1, Priority.ALWAYS);

        controlParams.getChildren().add(pGrid);
        controlParams.getChildren().add(spacerP);
        controlParams.getChildren().add(set);
        controlParams.getChildren().add(spacerP1);

    }

    public void changeLang() {
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        // Relabels only the Set button, from the bundle key "set"; init must already have created
        // it.
        set.setText(bundle.getString("set"));
    }
}
