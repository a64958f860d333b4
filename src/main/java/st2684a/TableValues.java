/*
 * Gathers measurement readings from a serial port handler and turns them into table rows and two
 * chart series. startFetch starts a background SpData thread. Every 100 ms that thread takes the
 * handler's buffered strings, passes each non-empty one to addValue, and then clears the buffer.
 * addValue parses a pair of scientific-notation numbers, plots their full values against the
 * current mod, formats them with an SI prefix for the table, checks the first against the limits
 * and advances mod by increment. setModIncAndLimit must run before fetching, because it supplies
 * mod, the step, the limits and the ST2684A that is told to stop logging.
 */
package st2684a;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import selrodor.SerialPortHandler;
import selrodor.tableValue.TableValue;

public class TableValues {

    /**
     * Table rows, one per accepted reading in arrival order; index i here matches index i in both
     * chart lists.
     */
    ArrayList<TableValue> data = new ArrayList<TableValue>();
    /**
     * Points with x = mod and y = the first value of a reading; chartData2 holds the second value.
     */
    ArrayList<XYChart.Data> chartData1 = new ArrayList<XYChart.Data>();
    ArrayList<XYChart.Data> chartData2 = new ArrayList<XYChart.Data>();
    double increment = 0;
    /**
     * X value given to the next reading; starts at the value passed to setModIncAndLimit and grows
     * by increment after each reading.
     */
    double mod;
    String val1, val2, func; //func ∈ {RI}
    double upperLimit, lowerLimit;
    /**
     * Static, so every instance shares the unit appended to the formatted mod in each row.
     */
    static String unit;
    SerialPortHandler spHandler;
    /**
     * Volatile so the reader thread sees stopFetch without extra locking.
     */
    volatile boolean fetch = false;
    volatile SpData spD; // the reader of the last start; an earlier one ends at its next round
    ST2684A st2684a;

    public TableValues(SerialPortHandler spHandler) {
        this.spHandler = spHandler;
    }
    public void startFetch() {
        // spD is replaced before the new thread starts, so any earlier SpData fails its spD ==
        // this check and ends after its current round.
        spD = new SpData();
        fetch = true;
        spD.start();
    }
    public void stopFetch(){
        // The loop only checks this flag between rounds, so a round already in progress still
        // finishes and adds its values.
        fetch = false;
    }
    void setModIncAndLimit(double mod, double inc, double upperLimt, double lowerLimit, ST2684A st) {
        this.mod = mod;
        this.increment = inc;
        // Two zero limits mean "no limits": for example (0, 0) becomes (-MAX_VALUE, MAX_VALUE), so
        // no reading triggers the warning.
        if (lowerLimit == 0 && upperLimt == 0) {
            this.lowerLimit = -Double.MAX_VALUE;
            this.upperLimit = Double.MAX_VALUE;
        } else {
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimt;
        }
        st2684a = st;
    }

    //parse + and E and add to arraylist
    void addValue(String value) {
        // Expected input is two comma-separated numbers such as "+1.2345E+04,+5.6E-06"; anything
        // after the second part is ignored.
        String[] valueP = value.split(",");

        // Readings without two exponent parts are dropped before any state changes, so mod does
        // not advance for them.
        if (valueP.length < 2 || !valueP[0].contains("E") || !valueP[1].contains("E")) { // no reading
            return;
        }
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);

        Double[] chartValue = new Double[2];
        // The leading sign is removed so that splitting on "E" leaves a bare mantissa.
        if ("+".equals(valueP[0].substring(0, 1))) {
            valueP[0] = valueP[0].substring(1);
        }
        String[] tempSplit = valueP[0].split("E");

        if ("+".equals(tempSplit[1].substring(0, 1))) {//get the exponent for the postfix
            tempSplit[1] = tempSplit[1].substring(1);
        }
        // Full value for the chart: "1.2345" and "04" give 12345.0.
        chartValue[0] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));

        // Only the first value is checked. The alert is queued on the JavaFX thread, which
        // showAndWait requires, and logging is stopped; the reading is still recorded below.
        if (chartValue[0] > upperLimit || chartValue[0] < lowerLimit) {
            //if the values are out of the upper and lower limit, a warning will be shown and the measurement will be stopped
            Platform.runLater(() -> {
                System.out.println(Locale.getDefault().toLanguageTag());
                // Only the exact tag "en" gets English text; any other tag, including "en-US",
                // shows the German text.
                if (!Locale.getDefault().toLanguageTag().equals("en")) {

                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Warnung");
                    alert.setHeaderText("Die Messwerte sind außerhalb der Schranken!");
                    alert.setContentText("Die Messung wurde gestoppt.");
                    alert.showAndWait();

                } else {
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Warning ");
                    alert.setHeaderText("Measurement Values out of Limits!");
                    alert.setContentText("The measurement was stopped.");
                    alert.showAndWait();
                }
            });
            st2684a.stopLogging();
        }
        // Display form: getExp reduces the exponent to its group remainder, so 1.2345E+04 becomes
        // 12.345, and getOhmSign(4) adds "kΩ", giving "12.345 kΩ".
        tempSplit[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)));
        valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
        if ("+".equals(valueP[1].substring(0, 1))) //same as above
        {
            valueP[1] = valueP[1].substring(1);
        }
        tempSplit = valueP[1].split("E");

        if ("+".equals(tempSplit[1].substring(0, 1))) {
            tempSplit[1] = tempSplit[1].substring(1);
        }
        // The second value goes through the same steps as the first, but takes its prefix from the
        // ampere table.
        chartValue[1] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
        tempSplit[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)));
        valueP[1] = tempSplit[0] + " " + getAmpereSign(Double.parseDouble(tempSplit[1]));

        // nf uses English grouping and at most four fraction digits, so a mod of 1500.5 shows as
        // "1,500.5" followed by the unit.
        String modUnit = nf.format(new BigDecimal(mod)) + " " + unit;
        chartData1.add(new XYChart.Data(mod, chartValue[0]));
        chartData2.add(new XYChart.Data(mod, chartValue[1]));
        data.add(new TableValue(modUnit, valueP[0], valueP[1]));
        mod += increment;

    }
//get the full number from a+XEY => a*10^Y

    private String getVal(String man, String exp, boolean getExp) {
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        String value2;

        if (getExp) {
            double exp2 = getExp(Double.parseDouble(exp));
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, exp2));
        } else {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, Double.parseDouble(exp)));
        }

        return value2;
    }

    void setFunc(String function) {
        // The argument is only stored; the labels are always R and I.
        func = function;//is not needed, only if there are more measurement-methods
        val1 = "R";
        val2 = "I";
    }

    /**
     * Both entries are null until the reader thread's first round calls setFunc.
     */
    public String[] getFunc() {

        String[] funcSigns = {val1, val2};
        return funcSigns;

    }

    /**
     * Returns the live list, which the reader thread keeps appending to.
     */
    public ArrayList<TableValue> getValues() {

        return data;
    }

    public ArrayList<XYChart.Data> getChartValues1() {
        return chartData1;
    }

    public ArrayList<XYChart.Data> getChartValues2() {
        return chartData2;
    }

    /**
     * Fresh lists are created instead of clearing the old ones, so lists returned earlier keep
     * their old rows and get no new ones.
     */
    public void resetValues() {
        spHandler.resetValues();
        data = new ArrayList<>();
        chartData1 = new ArrayList<>();
        chartData2 = new ArrayList<>();
    }

    public void setModUnit(String newunit) {
        unit = newunit;
    }

    public String getModUnit() {
        return unit;
    }

    /**
     * The thresholds map an exponent to the prefix of its group of three: 4 gives "kΩ" and -7
     * gives "nΩ". Exponents below -12 fall back to bare "Ω".
     */
    private String getOhmSign(Double exp) {
        if (exp >= 12) {
            return "TΩ";
        }
        if (exp >= 9) {
            return "GΩ";
        }
        if (exp >= 6) {
            return "MΩ";
        }
        if (exp >= 3) {
            return "kΩ";
        }
        if (exp >= 0) {
            return "Ω";
        }
        if (exp >= -3) {
            return "mΩ";
        }
        if (exp >= -6) {
            return "µΩ";
        }
        if (exp >= -9) {
            return "nΩ";
        }
        if (exp >= -12) {
            return "pΩ";
        } else {
            return "Ω";
        }
    }

    private String getCpSign(Double exp) {
        if (exp >= 9) {
            return "GF";
        }
        if (exp >= 6) {
            return "MF";
        }
        if (exp >= 3) {
            return "kF";
        }
        if (exp >= 0) {
            return "F";
        }
        if (exp >= -3) {
            return "mF";
        }
        if (exp >= -6) {
            return "µF";
        }
        if (exp >= -9) {
            return "nF";
        }
        if (exp >= -12) {
            return "pF";
        } else {
            return "F";
        }
    }

    private String getGSign(Double exp) {
        if (exp >= 9) {
            return "GS";
        }
        if (exp >= 6) {
            return "MS";
        }
        if (exp >= 3) {
            return "kS";
        }
        if (exp >= 0) {
            return "S";
        }
        if (exp >= -3) {
            return "mS";
        }
        if (exp >= -6) {
            return "µS";
        }
        if (exp >= -9) {
            return "nS";
        }
        if (exp >= -12) {
            return "pS";
        } else {
            return "S";
        }
    }

    private String getLpSign(Double exp) {
        if (exp >= 9) {
            return "GH";
        }
        if (exp >= 6) {
            return "MH";
        }
        if (exp >= 3) {
            return "kH";
        }
        if (exp >= 0) {
            return "H";
        }
        if (exp >= -3) {
            return "mH";
        }
        if (exp >= -6) {
            return "µH";
        }
        if (exp >= -9) {
            return "nH";
        }
        if (exp >= -12) {
            return "pH";
        } else {
            return "H";
        }
    }

    /**
     * Returns the exponent's remainder modulo 3 in the range 0..2 for exponents -15 to 14, so -14
     * gives 1, 7 gives 1 and -12 gives 0. Any other exponent gives 0, which leaves the mantissa
     * unscaled.
     */
    private double getExp(Double exp) {
        if (exp == -15.0) {
            return 0;
        }
        if (exp == -14.0) {
            return 1;
        }
        if (exp == -13.0) {
            return 2;
        }
        if (exp == -12.0) {
            return 0;
        }
        if (exp == -11.0) {
            return 1;
        }
        if (exp == -10.0) {
            return 2;
        }
        if (exp == -9.0) {
            return 0;
        }
        if (exp == -8.0) {
            return 1;
        }
        if (exp == -7.0) {
            return 2;
        }
        if (exp == -6.0) {
            return 0;
        }
        if (exp == -5.0) {
            return 1;
        }
        if (exp == -4.0) {
            return 2;
        }
        if (exp == -3.0) {
            return 0;
        }
        if (exp == -2.0) {
            return 1;
        }
        if (exp == -1.0) {
            return 2;
        }
        if (exp == 0.0) {
            return 0;
        }
        if (exp == 1.0) {
            return 1;
        }
        if (exp == 2.0) {
            return 2;
        }
        if (exp == 3.0) {
            return 0;
        }
        if (exp == 4.0) {
            return 1;
        }
        if (exp == 5.0) {
            return 2;
        }
        if (exp == 6.0) {
            return 0;
        }
        if (exp == 7.0) {
            return 1;
        }
        if (exp == 8.0) {
            return 2;
        }
        if (exp == 9.0) {
            return 0;
        }
        if (exp == 10.0) {
            return 1;
        }
        if (exp == 11.0) {
            return 2;
        }
        if (exp == 12.0) {
            return 0;
        }
        if (exp == 13.0) {
            return 1;
        }
        if (exp == 14.0) {
            return 2;
        }

        return 0;
    }

    /**
     * Same grouping as getOhmSign but with no tera step: an exponent of 12 still gives "GA".
     */
    private String getAmpereSign(Double exp) {
        if (exp >= 9) {
            return "GA";
        }
        if (exp >= 6) {
            return "MA";
        }
        if (exp >= 3) {
            return "kA";
        }
        if (exp >= 0) {
            return "A";
        }
        if (exp >= -3) {
            return "mA";
        }
        if (exp >= -6) {
            return "µA";
        }
        if (exp >= -9) {
            return "nA";
        }
        if (exp >= -12) {
            return "pA";
        } else {
            return "A";
        }
    }

    /**
     * Reader loop run by startFetch. It calls addValue on this thread, not on the JavaFX thread.
     */
    private class SpData extends Thread {

        @Override
        public void run() {
            // Ends when stopFetch clears the flag or when a newer startFetch has replaced spD.
            while (fetch && spD == this) {
                ArrayList<String> values = spHandler.getValues();
                setFunc("RI");
                for (String val : values) {
                    if (!val.isEmpty()) {
                        addValue(val);
                    }
                }
                // Clears the handler's buffer after reading it, so the next round does not add the
                // same strings again.
                spHandler.resetValues();

                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged and does not end the loop; only the loop
                    // condition stops the thread.
                    Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }
    }
}
