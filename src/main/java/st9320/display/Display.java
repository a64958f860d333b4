/*
 * Builds the main screen as a white vertical stack: a MainBox with the I, U and T readings, a
 * growing TestTable of all tests, and a StateLabel. test, pass and fail mark one table row and
 * recolor the label and the whole pane. setDisplayPrarams sends readings to MainBox and keeps the
 * largest one in maxVal, which pass and fail write into the row. tblValues must be set through
 * setTableValues before ready or setDisplayPrarams is called.
 */
package st9320.display;

import java.util.List;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import st9320.TableValues;
import st9320.display.state.MainBox;
import st9320.display.state.StateLabel;
import st9320.display.testList.TestTable;
import st9320.display.testList.TestTableValue;
import st9320.testplan.TestPlan;

public class Display extends VBox {

    TableValues tblValues;
    MainBox mainBox;
    StateLabel stLbl;
    TestTable tstTable;
    /**
     * Largest reading seen since the last resetMaxVal, kept as the full display text with its
     * unit, starting at "0".
     */
    String maxVal = "0";


    public Display(TestPlan tstPlan) {

        setStyle("-fx-background-color: #ffffff");
        setAlignment(Pos.CENTER);
        //Hauptanzeige für I, U und T Werte
        mainBox = new MainBox(this);
        getChildren().add(mainBox);
        // Liste aller Tests
        tstTable = new TestTable(tstPlan);
        getChildren().add(tstTable);
        VBox.setVgrow(tstTable, Priority.ALWAYS);

        stLbl = new StateLabel();
        getChildren().add(stLbl);
    }

    /**
     * i is a zero-based index into the table rows, and List.get throws for an index past the end;
     * the row's value column is left as it is.
     */
    public void test(int i) {
        getTTValues().get(i).setResult("TEST");
        tstTable.updateItems();
        stLbl.setText("TEST");
        stLbl.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
        setStyle("-fx-background-color: #e6e600;");
    }

    /**
     * Writes the largest reading seen into row i next to PASS before the table is rebuilt, so both
     * appear together.
     */
    public void pass(int i) {
        getTTValues().get(i).setResult("PASS");
        getTTValues().get(i).setValue(maxVal);
        tstTable.updateItems();
        stLbl.setText("PASS");
        stLbl.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 52px;");
        setStyle("-fx-background-color: green;");
    }

    public void fail(int i) {
        getTTValues().get(i).setResult("FAIL");
        getTTValues().get(i).setValue(maxVal);
        tstTable.updateItems();
        stLbl.setText("FAIL");
        stLbl.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 52px;");
        setStyle("-fx-background-color: #dc0101;");
    }

    public void ready() {
        setStyle("-fx-background-color: #ffffff");
        stLbl.setText("READY");
        stLbl.setStyle("-fx-text-fill: #939498;-fx-font-size: 52px;");
        tblValues.setFunc("-", "-");
        setDisplayPrarams("-", "-", "-");
    }

    public void setDisplayPrarams(String t, String u, String i) {
        String[] func = tblValues.getFunc(); //[0] = Funktionstyp für die i Anzeige
        if (!i.replaceAll("[^0-9.,]+","").isEmpty()) { //show "0 %" instead of "#.# %"
            mainBox.setDisplayPrarams(t, u, i, func[0]); //Titel für i Anzeige
        } else
            mainBox.setDisplayPrarams(t, u, "0 %", func[0]); //Titel für i Anzeige

        //Setze neuen Max Wert wenn i > alter Max-Wert oder i <= 0
        //ST9320 zeigt kein TEST: jeder Messwert zählt
        String iNum = i.replaceAll("[^0-9.,]+", "").replace(',', '.'); // a decimal comma counts as a point
        // Example: i = "12,5 %" becomes 12.5, which is above maxVal "0", so maxVal becomes "12,5
        // %". The minus sign is stripped too, so only a reading of exactly zero takes the <= 0
        // branch.
        if (!iNum.isEmpty() && (Double.parseDouble(iNum) > Double.parseDouble(maxVal.replaceAll("[^0-9.,]+", "").replace(',', '.')) || Double.parseDouble(iNum) <= 0))
            maxVal = i; //Wenn ein neuer Max-Wert ermittelt wurde ändere diesen

    }

    public void setTableValues(TableValues tblValues) {
        this.tblValues = tblValues;
    }

    public List<TestTableValue> getTTValues() {
        return tstTable.getTTValues();
    }

    public void resetMaxVal() {
        maxVal = "0";
    }

    /**
     * Changes the JVM-wide default locale, which MainBox also reads for its Deviation caption.
     */
    public void changeLang(Locale locale){
        Locale.setDefault(locale);
        tstTable.changeLang(locale);
    }
}
