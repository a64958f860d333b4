package calvirex;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.chart.XYChart;

import selrodor.SerialPortHandler;
import selrodor.tableValue.TableValue;

/**
 * Controls the fetched data.
 *
 * @see selrodor.SerialPortHandler
 */
public class TableValues {

    /**
     * The SpData thread writes these lists and the JavaFX thread reads them; in the shown code,
     * changes happen only while holding this object's lock.
     */
    ArrayList<TableValue> data;  //data fetched from serialport saved
    ArrayList<XYChart.Data> chartData1;  //these arrays save for eact chart the data fetched of each channel
    ArrayList<XYChart.Data> chartData2;

    /**
     * Added to mod after every line addValue handles, so with increment 1, mod runs 0, 1, 2, …
     */
    double increment = 0.0; // increment of the test
    double mod;
    String val1, val2;
    String func;
    /**
     * This is static, so every TableValues instance shares one unit, and setModUnit on any of them
     * changes all.
     */
    static String unit; // unit of mod
    SerialPortHandler spHandler;
    boolean fetch;
    volatile SpData spD; // the reader of the last start; an earlier one ends at its next round

    /**
     *
     * @param spHandler Serial Port handler
     */
    public TableValues(SerialPortHandler spHandler) {
        this.data = new ArrayList<>();
        this.chartData1 = new ArrayList<>();
        this.chartData2 = new ArrayList<>();
        this.fetch = false;
        this.spHandler = spHandler;
    }

    /**
     * starts thread that fetches the data from the string
     */
    public void startFetch() {
        // The new reader is assigned before start, so it passes its own spD check; an older reader
        // fails that check and ends.
        spD = new SpData();
        this.fetch = true;
        spD.start();
    }

    /**
     * stops the fetch of the values from the string
     */
    public void stopFetch() {
        this.fetch = false;
    }

    /**
     * sets modulation and increment for the next test
     *
     * @param mod modulation, according to the unit of the modulation
     * @param inc increment for each step, according to unit
     */
    void setModInc(double mod, double inc) {
        this.mod = mod;
        this.increment = inc;
    }

    /**
     * Adds the fetch values for each step to the Table Values array
     *
     * @param value fetched value
     */
    synchronized void addValue(String value) {
        int numberEnd = Math.min(6, value.length()); // the number stands in the first 6 characters
        // Spaces inside the number part are removed before splitting. For example, "  12.5 mR"
        // becomes "12.5 mR" and splits into "12.5" and "mR".
        value = value.substring(0, numberEnd).replace(" ", "") + value.substring(numberEnd);
        String tempSplit[] = value.split(" ");
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH); // needs english numberformat
        nf.setMaximumFractionDigits(10); // maximum of the shown digits of the values
        // A line with no space after the number, or with a space right after its first 6
        // characters, is skipped but still advances mod.
        if (tempSplit.length > 1 && tempSplit[0].equals("") == false) { // a number and its unit
            tempSplit[1] = tempSplit[1].replace("R", ""); // remove function

            Double[] chartValue = new Double[2];
            try {
                chartValue[0] = Double.parseDouble(tempSplit[0]);
                // Re-renders the number in Java form, e.g. "012.50" becomes "12.5".
                tempSplit[0] = String.valueOf(Double.parseDouble(tempSplit[0]));
            } catch (Exception e) { // for input values that contain no number: not a reading
                System.err.println(e);
                return;
            }
            // The prefix sets the chart scale: "12.5 mR" is charted as 0.0125 and shown as "12.5
            // mΩ"; without a prefix the value is charted as read.
            switch (tempSplit[1]) {
                case "m":
                    // getOhmSign(0.0) always gives "Ω"; the prefix is written in front by hand.
                    tempSplit[0] = tempSplit[0] + " m" + getOhmSign(0.0);
                    this.chartData1.add(new XYChart.Data(mod, (chartValue[0] / 1000)));
                    break;
                case "u":
                    tempSplit[0] = tempSplit[0] + " µ" + getOhmSign(0.0);
                    this.chartData1.add(new XYChart.Data(mod, (chartValue[0] / 1000000)));
                    break;
                default:
                    tempSplit[0] = tempSplit[0] + " " + getOhmSign(0.0);
                    this.chartData1.add(new XYChart.Data(mod, chartValue[0]));
            }
            // The BigDecimal of the double is printed with at most 10 fraction digits and English
            // grouping. Mod 2.0 with unit "s" gives "2 s", and 1234 gives "1,234 s".
            String modUnit = nf.format(new BigDecimal(this.mod)) + " " + unit; // add the modulation to the table at the actual position with the actual unit
            data.add(new TableValue(modUnit, tempSplit[0], "")); // add values to table
        }
        // This sits outside the if, so steps count handled lines rather than stored readings; only
        // a parse failure returns before it.
        this.mod += this.increment;
    }

    /**
     * returns mantissa times ten to the power of the exponent
     *
     * @param man mantissa
     * @param exp exponent
     * @param getExp reduce the exponent with getExp first
     * @return value as string
     */
    private String getVal(String man, String exp, boolean getExp) {
        // Example: man "1.5", exp "4". With getExp it gives 1.5 × 10^1 = "15.0"; without it, 1.5 ×
        // 10^4 = "15000.0".
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH); // needs english numberformat
        nf.setMaximumFractionDigits(4);
        String value2;
        if (getExp == true) {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, getExp(Double.parseDouble(exp))));
        } else {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, Double.parseDouble(exp)));
        }
        return value2;
    }

    /**
     * sets the function signs for the fetched function
     */
    void setFunc(String function) {
        // Unknown codes leave the current functions as they are. A val2 of "" means a single value
        // column.
        switch (function) {
            case "R":
                func = "r";
                val1 = "R";
                val2 = "";
                break;
            case "RT":
                func = "rt";
                val1 = "R";
                val2 = "T";
                break;
            case "T":
                func = "t";
                val1 = "T";
                val2 = "";
                break;
            case "LPR":
                func = "lpr";
                val1 = "R";
                val2 = "";
                break;
            case "LPRT":
                func = "lprt";
                val1 = "R";
                val2 = "T";
                break;
            default:
                break;
        }
    }
    /**
     * returns the function signs current function
     *
     * @return signs for both functions
     */
    public String[] getFunc() {
        // A new array on every call, so callers may keep it.
        String[] funcSigns = {val1, val2};
        return funcSigns;
    }

    /**
     * returns data array
     *
     * @return data
     */
    public synchronized ArrayList<TableValue> getValues() {
        return new ArrayList<>(this.data); // a copy: the fetch thread goes on adding
    }

    /**
     * returns chart data array; who changes it holds this TableValues' lock
     *
     * @return data
     */
    public ArrayList<XYChart.Data> getChartValues1() {

        // This is the live list, not a copy. initChart removes from it, so any change must hold
        // this object's lock.
        return this.chartData1;
    }


    public ArrayList<XYChart.Data> getChartValues2() {
        return this.chartData2;
    }


    /**
     * resets all fetched values
     */
    public synchronized void resetValues() {
        // These are new lists rather than cleared ones, so a list obtained from getChartValues1
        // before the reset no longer receives readings.
        spHandler.resetValues();
        this.data = new ArrayList<>();
        this.chartData1 = new ArrayList<>();
        this.chartData2 = new ArrayList<>();
    }

    /**
     * sets modulation unit
     *
     * @param newunit modulation unit
     */
    public void setModUnit(String newunit) {
        unit = newunit;
    }

    /**
     * returns current modulation unit
     *
     * @return modulation unit
     */
    public String getModUnit() {
        return unit;
    }

    /**
     * continoulsly gets values from fetched strings, runs in new thread
     */
    private class SpData extends Thread {

        @Override
        public void run() {

            // Ends after stopFetch or once a newer SpData has replaced this one in spD.
            while (fetch && spD == this) {
                ArrayList<String> values = spHandler.getValues();
                for (String val : values) {
                    // Lines under 5 characters are function codes for setFunc; longer ones are
                    // readings.
                    if (val.length() < 5) { // values smaller than 5 are sign     
                        setFunc(val); // set the displayed functions
                    } else {
                        if (val.isEmpty() == false) {
                            addValue(val); // add all values fetched - standard
                        }
                    }
                }
                // The handler's list is emptied after each batch so that no line is parsed twice.
                spHandler.resetValues(); // reset arraylist
                try {
                    // Polls every 100 ms.
                    sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt is logged and the loop goes on; only fetch or spD end it.
                    Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * returns ohm sign according to exponent
     *
     * @param exp exponent
     * @return ohm sign
     */
    private String getOhmSign(Double exp) {
        // Bands start at multiples of 3 and pair with getExp: exponent -4 falls in the µ band, and
        // getExp(-4) = 2 gives 100 µΩ. Below -12 the plain unit is returned.
        if (exp >= 9) {
            return "GΩ";            
        } else if (exp >= 6) {           
            return "MΩ";
        } else if (exp >= 3) {            
            return "kΩ";
        } else if (exp >= 0) {                         
            return "Ω";
        } else if (exp >= -3) {
            return "mΩ";
        } else if (exp >= -6) {
            return "µΩ";
        } else if (exp >= -9) {
            return "nΩ";
        } else if (exp >= -12) {
            return "pΩ";
        } else {
            return "Ω";
        }
    }

    /**
     * returns voltage sign according to exponent
     *
     * @param exp exponent
     * @return voltage sign
     */
    private String getVSign(Double exp) {
        // Same bands as getOhmSign, for volts.
        if (exp >= 9) {
            return "GV";
        } else if (exp >= 6) {
            return "MV";
        } else if (exp >= 3) {
            return "kV";
        } else if (exp >= 0) {
            return "V";
        } else if (exp >= -3) {
            return "mV";
        } else if (exp >= -6) {
            return "µV";
        } else if (exp >= -9) {
            return "nV";
        } else if (exp >= -12) {
            return "pV";
        } else {
            return "V";
        }
    }

    /**
     * returns capacitance sign according to exponent
     *
     * @param exp exponent
     * @return capacitance sign
     */
    private String getCpSign(Double exp) {
        // Same bands as getOhmSign, for farads.
        if (exp >= 9) {
            return "GF";
        } else if (exp >= 6) {
            return "MF";
        } else if (exp >= 3) {
            return "kF";
        } else if (exp >= 0) {
            return "F";
        } else if (exp >= -3) {
            return "mF";
        } else if (exp >= -6) {
            return "µF";
        } else if (exp >= -9) {
            return "nF";
        } else if (exp >= -12) {
            return "pF";
        } else {
            return "F";
        }
    }

    /**
     * returns conductance sign according to exponent
     *
     * @param exp exponent
     * @return conductance sign
     */
    private String getGSign(Double exp) {
        // Same bands as getOhmSign, for siemens.
        if (exp >= 9) {
            return "GS";
        } else if (exp >= 6) {
            return "MS";
        } else if (exp >= 3) {
            return "kS";
        } else if (exp >= 0) {
            return "S";
        } else if (exp >= -3) {
            return "mS";
        } else if (exp >= -6) {
            return "µS";
        } else if (exp >= -9) {
            return "nS";
        } else if (exp >= -12) {
            return "pS";
        } else {
            return "S";
        }
    }

    /**
     * returns inductance sign according to exponent
     *
     * @param exp exponent
     * @return inductance sign
     */
    private String getLpSign(Double exp) {
        // Same bands as getOhmSign, for henries.
        if (exp >= 9) {
            return "GH";
        } else if (exp >= 6) {
            return "MH";
        } else if (exp >= 3) {
            return "kH";
        } else if (exp >= 0) {
            return "H";
        } else if (exp >= -3) {
            return "mH";
        } else if (exp >= -6) {
            return "µH";
        } else if (exp >= -9) {
            return "nH";
        } else if (exp >= -12) {
            return "pH";
        } else {
            return "H";
        }
    }

    /**
     * returns number representation for the fetched exponents
     *
     * @param exp string exponent
     * @return: diff(Exponents(between exponents - -15–15)) % 3
     */
    private double getExp(Double exp) {
        // Returns the exponent's position in its group of three, with groups starting at -15, -12,
        // … 12; e.g. -4 gives 2 and 7 gives 1. For whole numbers from -15 to 14 this equals ((exp
        // % 3) + 3) % 3, and any other value gives 0.
        if (exp == -15) { //-15
            return 0;
        } else if (exp == -14) { //-15
            return 1;
        } else if (exp == -13) { //-15
            return 2;
        } else if (exp == -12) { //-12
            return 0;
        } else if (exp == -11) { //-12
            return 1;
        } else if (exp == -10) { //-12
            return 2;
        } else if (exp == -9) { // -9
            return 0;
        } else if (exp == -8) { // -9
            return 1;
        } else if (exp == -7) { // -9
            return 2;
        } else if (exp == -6) { // -6
            return 0;
        } else if (exp == -5) { // -6
            return 1;
        } else if (exp == -4) { // -6
            return 2;
        } else if (exp == -3) { // -3
            return 0;
        } else if (exp == -2) { // -3
            return 1;
        } else if (exp == -1) { // -3
            return 2;
        } else if (exp == 0) { // 0
            return 0;
        } else if (exp == 1) { // 0
            return 1;
        } else if (exp == 2) { // 0
            return 2;
        } else if (exp == 3) { // 3
            return 0;
        } else if (exp == 4) { // 3
            return 1;
        } else if (exp == 5) { // 3
            return 2;
        } else if (exp == 6) { // 6
            return 0;
        } else if (exp == 7) { // 6
            return 1;
        } else if (exp == 8) { // 6
            return 2;
        } else if (exp == 9) { // 9
            return 0;
        } else if (exp == 10) { // 9
            return 1;
        } else if (exp == 11) { // 9
            return 2;
        } else if (exp == 12) { // 12
            return 0;
        } else if (exp == 13) { // 12
            return 1;
        } else if (exp == 14) { // 12
            return 2;
        } else {
            return 0;
        }
    }
}
