/*
 * Collects readings from a serial port handler on a background thread and turns them into table
 * rows and chart points. startFetch launches an SpData thread that polls the handler every 100 ms.
 * Each short string goes to setFunc and selects how later readings are formatted; each longer
 * string goes to addValue. addValue parses one or two mantissa/exponent fields, appends a
 * TableValue row and chart points at x = mod, then advances mod. setFunc must have run before the
 * first reading, because switching on a null func throws a NullPointerException.
 */
package st2515;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.chart.XYChart;

import selrodor.SerialPortHandler;
import selrodor.tableValue.TableValue;

public class TableValues {

    /**
     * One row per reading: the x label (mod plus unit) and up to two formatted values, with the
     * second empty for single-value readings.
     */
    ArrayList<TableValue> data = new ArrayList<>();
    /**
     * Receives the full, unscaled first value of every reading; chartData2 gets a point only when
     * a reading has three or more comma fields.
     */
    ArrayList<XYChart.Data> chartData1 = new ArrayList<>();
    ArrayList<XYChart.Data> chartData2 = new ArrayList<>();
    /**
     * mod is the x coordinate given to the next reading, and increment is added to it after each
     * one, so setModInc should be called before fetching starts.
     */
    double increment = 0;
    double mod;
    /**
     * val1/val2 are the labels returned by getFunc; func is the lowercase key that the switches in
     * addValue test.
     */
    String val1, val2, func;
    /**
     * Static, so every instance shares the same unit label.
     */
    static String unit;
    SerialPortHandler spHandler;
    /**
     * volatile so the fetch thread sees stopFetch and a replaced spData without extra locking.
     */
    volatile boolean fetch = false;
    volatile SpData spData; // the reader of the last start; an earlier one ends at its next round

    public TableValues(SerialPortHandler spHandler) {
        this.spHandler = spHandler;
    }

    public void startFetch() {
        // spData is assigned before the thread starts, so an older thread sees spData != this on
        // its next check and exits.
        spData = new SpData();
        fetch = true;
        spData.start();
    }

    public void stopFetch() {
        // Only clears the flag; the running thread finishes its current batch and sleep before its
        // loop test ends it.
        fetch = false;
    }

    void setModInc(double mod, double inc) {
        this.mod = mod;
        increment = inc;
    }

    void addValue(String value) {
        // The number of comma fields picks the branch: fewer than three means one value, otherwise
        // the first two fields are value and temperature.
        String[] valueP = value.split(",");
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        if (valueP.length < 3) {
            Double[] chartValue = new Double[2];
            // Each field must be non-empty and contain "E" with a non-empty exponent, or
            // substring/split indexing throws.
            if ("+".equals(valueP[0].substring(0, 1))) {
                valueP[0] = valueP[0].substring(1);
            }
            // Example: "+2.5E+04" becomes mantissa "2.5" and exponent "04" once both plus signs
            // are stripped.
            String[] tempSplit = valueP[0].split("E");
            if ("+".equals(tempSplit[1].substring(0, 1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }
            // The chart keeps the real magnitude: 2.5 × 10^4 = 25000.0.
            chartValue[0] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
            switch (func) {
                case "r":
                    // With getExp true the exponent becomes 4 mod 3 = 1, giving 25, shown as "25
                    // kΩ" because getOhmSign(4) is kΩ.
                    tempSplit[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)));
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "t":
                    // Temperature is formatted at full magnitude with no prefix scaling.
                    tempSplit[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    valueP[0] = tempSplit[0] + " °C";
                    break;
                case "lpr":
                    tempSplit[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)));
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
            }
            // new BigDecimal(mod) takes the double's exact binary value, and nf then rounds it to
            // at most four decimals, e.g. 0.1 prints as "0.1".
            String modUnit = nf.format(new BigDecimal(mod)) + " " + unit;
            chartData1.add(new XYChart.Data<>(mod, chartValue[0]));
            data.add(new TableValue(modUnit, valueP[0], ""));
        } else {
            Double[] chartValue = new Double[2];
            if ("+".equals(valueP[0].substring(0, 1))) {
                valueP[0] = valueP[0].substring(1);
            }
            String[] tempSplit = valueP[0].split("E");
            if ("+".equals(tempSplit[1].substring(0, 1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }
            chartValue[0] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
            // Here prefix scaling is applied before the switch, whatever func is.
            tempSplit[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)));
            switch (func) {
                // "rt" has no break and falls into "lprt", which assigns the same text.
                case "rt":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                case "lprt":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
            }
            // The second field is read as a temperature: chart value and text both use the full
            // exponent, and "°C" follows without a space.
            if ("+".equals(valueP[1].substring(0, 1))) {
                valueP[1] = valueP[1].substring(1);
            }
            tempSplit = valueP[1].split("E");
            if ("+".equals(tempSplit[1].substring(0, 1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }
            chartValue[1] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
            switch (func) {
                case "rt":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false))) + "°C";
                    break;
                case "lprt":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false))) + "°C";
                    break;
            }
            String modUnit = nf.format(new BigDecimal(mod)) + " " + unit;
            chartData1.add(new XYChart.Data<>(mod, chartValue[0]));
            chartData2.add(new XYChart.Data<>(mod, chartValue[1]));
            data.add(new TableValue(modUnit, valueP[0], valueP[1]));
        }
        // Runs after both branches, so each reading moves the next x position by exactly
        // increment.
        mod += increment;
    }

    /**
     * With getExp true only the exponent's position inside its three-decade band is applied, so
     * the result stays in the range the prefix from getOhmSign expects. String.valueOf may yield
     * forms like "1.0E-5", which both BigDecimal and Double.parseDouble accept.
     */
    private String getVal(String man, String exp, boolean getExp) {
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        String value;
        if (getExp) {
            value = String.valueOf(Double.parseDouble(man) * Math.pow(10, (getExp(Double.parseDouble(exp)))));
        } else {
            value = String.valueOf(Double.parseDouble(man) * Math.pow(10, Double.parseDouble(exp)));
        }
        return value;
    }

    void setFunc(String function) {
        // An unrecognised code matches no case and leaves func, val1 and val2 unchanged; empty
        // strings from the fetch loop take this path.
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
        }

    }

    public String[] getFunc() {
        // A new array on every call, holding whatever labels setFunc last set.
        String[] funcSigns = {val1, val2};
        return funcSigns;
    }

    /**
     * Returns the field itself, which the fetch thread keeps appending to while it runs.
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

    public void resetValues() {
        // The lists are replaced rather than cleared, so lists already returned by the getters
        // keep their old contents; mod is not reset.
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
     * Polling thread; several can exist briefly, but only the one referenced by spData keeps
     * looping.
     */
    private class SpData extends Thread {

        @Override
        public void run() {
            while (fetch && spData == this) {
                ArrayList<String> values = spHandler.getValues();
                for (String val : values) {
                    // Function codes are at most four characters (e.g. "LPRT"), so anything
                    // shorter than five goes to setFunc and anything else is treated as a reading.
                    if (val.length() < 5) {
                        setFunc(val);
                    } else if (!val.isEmpty()) {
                        addValue(val);
                    }
                }
                // The handler is reset once per batch, after all of its strings have been handled.
                spHandler.resetValues();
                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                    Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private String getOhmSign(Double exp) {
        // Exponents are grouped in bands of three: e.g. -4 fails ≥ -3 but passes ≥ -6, giving
        // "µΩ". Below -12 the plain unit is returned.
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

    private String getVSign(Double exp) {
        // Same banding as getOhmSign, with volts as the unit.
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

    private String getCpSign(Double exp) {
        // Same banding as getOhmSign, with farads as the unit.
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

    private String getGSign(Double exp) {
        // Same banding as getOhmSign, with siemens as the unit.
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

    private String getLpSign(Double exp) {
        // Same banding as getOhmSign, with henries as the unit.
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

    // Exponent left over after scaling to the engineering prefix (multiple of 3).
    private double getExp(Double exp) {
        // Only exact integers from -15 to 14 match; any other value, including fractional
        // exponents, returns 0, so the mantissa is used unscaled. Example: -4 returns 2, so
        // 1.5E-04 displays as 150.
        if (exp == -15) {
            return 0;
        } else if (exp == -14) {
            return 1;
        } else if (exp == -13) {
            return 2;
        } else if (exp == -12) {
            return 0;
        } else if (exp == -11) {
            return 1;
        } else if (exp == -10) {
            return 2;
        } else if (exp == -9) {
            return 0;
        } else if (exp == -8) {
            return 1;
        } else if (exp == -7) {
            return 2;
        } else if (exp == -6) {
            return 0;
        } else if (exp == -5) {
            return 1;
        } else if (exp == -4) {
            return 2;
        } else if (exp == -3) {
            return 0;
        } else if (exp == -2) {
            return 1;
        } else if (exp == -1) {
            return 2;
        } else if (exp == 0) {
            return 0;
        } else if (exp == 1) {
            return 1;
        } else if (exp == 2) {
            return 2;
        } else if (exp == 3) {
            return 0;
        } else if (exp == 4) {
            return 1;
        } else if (exp == 5) {
            return 2;
        } else if (exp == 6) {
            return 0;
        } else if (exp == 7) {
            return 1;
        } else if (exp == 8) {
            return 2;
        } else if (exp == 9) {
            return 0;
        } else if (exp == 10) {
            return 1;
        } else if (exp == 11) {
            return 2;
        } else if (exp == 12) {
            return 0;
        } else if (exp == 13) {
            return 1;
        } else if (exp == 14) {
            return 2;
        } else {
            return 0;
        }
    }
}
