/*
 * Builds a titled JavaFX pane of measurement settings (function, range, frequency, bias, level
 * with its unit, speed and a correction box) with one Set button. When the serial port is open,
 * Set turns the function name into the device's form through TableValues. It then hands that name,
 * the current selections and the raw field texts to a new SetParameter thread, and otherwise shows
 * NoConnection. No field is checked here.
 */
package st2832a.functionPanes;

import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import st2832.TableValues;

import st2832a.functionThreads.SetParameter;

import selrodor.SerialPortHandler;
import selrodor.error.noConnection.NoConnection;

public class ParameterPane extends TitledPane {
    
    /**
     * Alias of this pane that init uses to set the title and content.
     */
    private final ParameterPane params = this;
    private final SerialPortHandler spHandler;
    
    // Parameter variables
    private VBox controlParams;
    private Label lblFunction_params;
    private ComboBox function_params;
    private Label lblRange;
    private ComboBox range;
    private Label lblFrequency_params;
    private TextField frequency_params;
    private Label lblMeasSpeed_params;
    private ComboBox measSpeed_params;
    private Button set;
    private Label lblBias;
    private TextField bias;
    private Label lblLevel;
    private TextField level;
    /**
     * Offers "V" or "mA" for the level. Its text is passed to SetParameter alongside the level
     * field.
     */
    private ComboBox<Object> level_unit;
    /**
     * Needed only for the function names and for turning a shown name into the device's form.
     */
    private TableValues tblValues;
    private Label lblCorrection;
    private CheckBox correction;
    
    public ParameterPane(SerialPortHandler spHandler, TableValues tblValues) {
        
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        
        init();
    }
    
    private void init() {
        
        GridPane pGrid = new GridPane();
        
        pGrid.setAlignment(Pos.CENTER);
        pGrid.setStyle("-fx-padding: 10;\n" +
                "     -fx-hgap: 10;\n" +
                "     -fx-vgap: 10;\n");
        
        controlParams = new VBox();
        
        params.setText("Parameter");
        params.setContent(controlParams);
        
        lblFunction_params = new Label("Function");
        function_params = new ComboBox();
        function_params.setItems(FXCollections.observableArrayList(tblValues.getFunctions()));
        // Selects the first function name; an empty list from getFunctions would make get(0) throw
        // here.
        function_params.setValue(function_params.getItems().get(0));
        function_params.setMaxWidth(80);
        pGrid.add(lblFunction_params, 0, 0);
        pGrid.add(function_params, 1, 0);
        
        lblRange = new Label("Range");
        range = new ComboBox();
        // AUTO comes first and is preselected. The numeric choices are passed as their text, with
        // Ω shown beside them.
        range.getItems().add("AUTO");
        range.getItems().add("10");
        range.getItems().add("30");
        range.getItems().add("100");
        range.getItems().add("300");
        range.getItems().add("1000");
        range.getItems().add("3000");
        range.getItems().add("10000");
        range.getItems().add("30000");
        range.getItems().add("100000");
        range.setValue(range.getItems().get(0));
        range.setMaxWidth(80);
        pGrid.add(lblRange, 0, 1);
        pGrid.add(range, 1, 1);
        pGrid.add(new Label("Ω"), 2, 1);
        
        lblFrequency_params = new Label("Frequency");
        frequency_params = new TextField();
        frequency_params.setMaxWidth(80);
        pGrid.add(lblFrequency_params, 0, 2);
        pGrid.add(frequency_params, 1, 2);
        // The unit next to the frequency is a fixed label, so the field text is passed on with no
        // conversion.
        pGrid.add(new Label("kHz"), 2, 2);
        
        lblBias = new Label("Bias ");
        bias = new TextField();
        bias.setMaxWidth(80);
        pGrid.add(lblBias, 0, 3);
        pGrid.add(bias, 1, 3);
        pGrid.add(new Label("mV"), 2, 3);
        
        lblLevel = new Label("Level ");
        level = new TextField();
        level.setMaxWidth(80);
        level_unit = new ComboBox();
        level_unit.getItems().add("V");
        level_unit.getItems().add("mA");
        // Preselects "V", index 0, as the level unit.
        level_unit.setValue(level_unit.getItems().get(0));
        pGrid.add(lblLevel, 0, 4);
        pGrid.add(level, 1, 4);
        pGrid.add(level_unit, 2, 4);
        
        lblMeasSpeed_params = new Label("Measur. Speed");
        measSpeed_params = new ComboBox();
        measSpeed_params.getItems().add("FAST");
        measSpeed_params.getItems().add("MED");
        measSpeed_params.getItems().add("SLOW");
        measSpeed_params.setValue(measSpeed_params.getItems().get(0));
        measSpeed_params.setMaxWidth(80);
        pGrid.add(lblMeasSpeed_params, 0, 5);
        pGrid.add(measSpeed_params, 1, 5);
        
        // Starts with empty text; the correction label only gets its text in changeLang.
        lblCorrection = new Label();
        correction = new CheckBox();
        pGrid.add(lblCorrection, 0, 6);
        pGrid.add(correction, 1, 6);
        
        set = new Button("Set");
        // Each click reads every control at that moment, so settings changed after a click take
        // effect only on the next one.
        set.setOnAction((ActionEvent event) -> {
            
            if(spHandler.serialPortOpen == true) {
                
                // The local named set hides the Button field set inside this lambda. Each click
                // starts its own thread, so repeated clicks can run several at once.
                SetParameter set = new SetParameter(spHandler,
                        tblValues.getRealFunctionString(function_params.getValue().toString()),
                        range.getValue().toString(),
                        frequency_params.getText(),
                        bias.getText(), level.getText(),
                        level_unit.getValue().toString(),
                        measSpeed_params.getValue().toString(),
                        correction.isSelected());
                
                set.start();
                
            } else if(spHandler.serialPortOpen == false) {
                // NoConnection is created only for what its constructor does; nothing is sent.
                new NoConnection();
            }
        });
        // The fixed minimum width keeps the single button wide under the grid.
        set.setMinWidth(250);
        
        controlParams.setAlignment(Pos.CENTER);
        
        Region spacerP = new Region();
        VBox.setVgrow(spacerP, Priority.ALWAYS);
        Region spacerP1 = new Region();
        VBox.setVgrow(spacerP1, Priority.ALWAYS);
        
        // Order gives the grid first, then spacers around the Set button to centre it in the
        // remaining height.
        controlParams.getChildren().add(pGrid);
        controlParams.getChildren().add(spacerP);
        controlParams.getChildren().add(set);
        controlParams.getChildren().add(spacerP1);
        
        
    }
    
    
    
    /**
     * Updates five labels and the Set button from the selrodor.SelroDor bundle for the default
     * locale. The bias and level labels keep their init text.
     */
    public void changeLang() {
        
        //Update Strings
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        
        lblFunction_params.setText(bundle.getString("func"));
        lblFrequency_params.setText(bundle.getString("frq"));
        lblMeasSpeed_params.setText(bundle.getString("measSpeed"));
        lblRange.setText(bundle.getString("range"));
        set.setText(bundle.getString("set"));
        lblCorrection.setText(bundle.getString("correction"));
    }
    
}
