/*
 * Turns text readings from a serial port into table rows and line-chart points, formatted with
 * engineering unit prefixes. A background SpData thread polls the SerialPortHandler every 100 ms.
 * Short strings select the measurement function through setFunc, and longer ones are parsed by
 * addValue. addValue appends one TableValue and one or two XYChart.Data points, then advances the
 * modulation value by the set increment. The function code func, the unit and mod persist between
 * readings, so a reading is labelled by whatever setFunc, setModUnit and setModInc last stored.
 */
package st2523;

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
     * One row per addValue call, in arrival order; resetValues swaps in a new list rather than
     * clearing this one.
     */
    ArrayList<TableValue> data = new ArrayList<>();
    /**
     * Each point pairs the current mod (x) with the full, unscaled first value (y), not the
     * prefixed display value.
     */
    ArrayList<XYChart.Data> chartData1 = new ArrayList<>(); // values for the line Chart
    /**
     * Filled only by the two-value path, so it can hold fewer points than chartData1.
     */
    ArrayList<XYChart.Data> chartData2 = new ArrayList<>(); // values for the line Chart
    
    /**
     * Added to mod after every row; while it stays 0, every point shares the same x.
     */
    double increment = 0;
    double mod;
    String val1, val2, func;
    /**
     * Static, so every TableValues instance shares one unit label.
     */
    static String unit;
    
    SerialPortHandler spHandler;
    boolean fetch = false;
    volatile SpData spD; // the reader of the last start; an earlier one ends at its next round

    public TableValues(SerialPortHandler spHandler) {
        
        // initializes the serial port handler
        this.spHandler = spHandler;
    }
    
    /**
     * spD is assigned before start() so the new thread passes its spD == this check; any earlier
     * reader fails that check and exits after its current round.
     */
    public void startFetch() {
        spD = new SpData();
        fetch = true;
        spD.start();
    }
    
    /**
     * Only clears the flag; the reader finishes its current round and sleep before exiting, and
     * collected data stays in place.
     */
    public void stopFetch() {
        fetch = false;
    }
    
    // sets modulation value and increment value for each step
    public void setModInc(double mod, double inc) {
        this.mod = mod;
        increment = inc;
    }

    /**
     * Expects comma-separated fields in mantissa-E-exponent form, e.g. "+1.234E+04", with func
     * already set by setFunc, because the switch on a null func throws. Example with func "r":
     * "+1.234E+04" gives chart y 12340.0 and the cell "12.34 kΩ".
     */
    void addValue(String value) {
        String[] valueP = value.split(",");
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        
        Double[] chartValue;
        
        // 1 Value to be measured by
        if (valueP.length < 3) {
            
            // One or two comma fields take this path, and only the first is read; three or more
            // take the two-value path below.
            chartValue = new Double[2];
            
            // formating value
            // if first value is positive we have to remove the +, as it breaks with parsing
            if ("+".equals(valueP[0].substring(0, 1))) {
                valueP[0] = valueP[0].substring(1);
            }
            // splitting E to get the exponent seperatly
            String tempSplit[] = valueP[0].split("E");
            // same procedure for the exponent
            if ("+".equals(tempSplit[1].substring(0,1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }
            
            // is used in the line chart
            chartValue[0] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
            
            // depending on the function the sign is chosen
            switch (func) {
                case "r":
                    // Trace for "+5.6E-04": mantissa 5.6, exponent -4, getExp gives 2, so 560 is
                    // shown with getOhmSign(-4) = "µΩ", i.e. "560 µΩ". A func not listed leaves
                    // the raw stripped text in the cell.
                    valueP[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true))) + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "v":
                    valueP[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true))) + " " + getVSign(Double.parseDouble(tempSplit[1]));
                    break;
            }
            
            // prepares correct modulation value with unit
            String modUnit = nf.format(new BigDecimal(mod)) + " " + unit;
            
            // add the values to the lists
            chartData1.add(new XYChart.Data(mod, chartValue[0]));
            // The second column stays empty for single readings.
            data.add(new TableValue(modUnit, valueP[0], ""));
            
        } else {
            // same as above just two values
            chartValue = new Double[2];
            if ("+".equals(valueP[0].substring(0, 1))) {
                valueP[0] = valueP[0].substring(1);
            }
            String tempSplit[] = valueP[0].split("E");
            if ("+".equals(tempSplit[1].substring(0,1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }
            
            // The chart gets the full value; the display text is scaled by getExp and stored back
            // into tempSplit[0] before the exponent is reused for the unit.
            chartValue[0] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
            tempSplit[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)));
            
            
            
            // If func matches no case here, valueP[0] keeps its raw text without a unit.
            switch (func) {
                case "rv":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "rq":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lq":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lr":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "rx":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ztd":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ztr":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
            }
            
            // The second field gets the same sign and exponent handling; tempSplit is reused, so
            // the first value must already be formatted.
            if ("+".equals(valueP[1].substring(0, 1))) {
                valueP[1] = valueP[1].substring(1);
            }
            tempSplit = valueP[1].split("E");
            if ("+".equals(tempSplit[1].substring(0,1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }
            
            chartValue[1] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
            
            switch (func) {
                case "rv":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true))) + " " + getVSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "rq":
                    // For "rq" and "lq" the second value is shown at full magnitude with no unit
                    // or prefix.
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;    
                case "lq":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "lr":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true))) + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "rx":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true))) + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ztd":
                    // Angle-type results are shown at full magnitude with a fixed suffix, since
                    // prefixes do not apply.
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false))) + " °";
                    break;
                case "ztr":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false))) + " r";
                    break;
            }
            
            
            String modUnit = nf.format(new BigDecimal(mod)) + " " + unit;
            
            chartData1.add(new XYChart.Data(mod, chartValue[0]));
            // Both series use the same x, so their points line up per reading.
            chartData2.add(new XYChart.Data(mod, chartValue[1]));
            
            
            
            data.add(new TableValue(modUnit, valueP[0], valueP[1]));
        }

        // Runs on both paths, so each row advances the x-axis by one increment.
        mod += increment;
    }
    
    // takes mantissa and exponent and calculates a value to be displayed
    private String getVal(String man, String exp, boolean getExp) {
        
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        
        String value2;
        
        // With getExp true, only the exponent's position within its group of three is applied:
        // "2.5" with "7" gives 2.5 × 10^1 = 25.0, to pair with a "M" prefix. With false, the full
        // power is applied, giving 2.5E7.
        if (getExp) {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, getExp(Double.parseDouble(exp))));
        } else {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, Double.parseDouble(exp)));
        }     
        return value2;
    }
    
    
    /**
     * Sets the function code and the two column labels returned by getFunc; an unknown code
     * matches no case and leaves the previous state unchanged.
     */
    void setFunc(String function) {
        
        switch (function) {
            case "r":
                func = "r";
                val1 = "R";
                val2 = "";
 
                break;
            case "v":
                func = "v";
                val1 = "V";
                val2 = "";
                break;
            case "rv":
                func = "rv";
                val1 = "R";
                val2 = "V";
                break;
            case "rq":
                func = "rq";
                val1 = "R";
                val2 = "Q";
                break;
            case "lq":
                func = "lq";
                val1 = "L";
                val2 = "Q";
                break;  
                
            case "lr":
                func = "lr";
                val1 = "L";
                val2 = "R";
                break;
            case "rx":
                func = "rx";
                val1 = "R";
                val2 = "X";
                break;
            case "ztd":
                func = "ztd";
                val1 = "Z";
                val2 = "Θ°";
                break;
            case "ztr":
                func = "ztr";
                val1 = "Z";
                val2 = "Θr";
                break;
        }
    }

    /**
     * Both entries are null until setFunc has matched a code; val2 is empty for single-value
     * functions.
     */
    public String[] getFunc() {

        String[] funcSigns = new String[]{val1, val2};
        return funcSigns;
    }

    /**
     * Returns the live list, which addValue keeps appending to from the reader thread until
     * resetValues replaces it.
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
     * New lists are created, so references a caller got earlier keep the old data; mod is not
     * reset, and the handler's buffer is cleared too.
     */
    public void resetValues() {
        
        spHandler.resetValues();
        this.data = new ArrayList<>();
        this.chartData1 = new ArrayList<>();
        this.chartData2 = new ArrayList<>();
    }

    public void setModUnit(String newunit) {
        unit = newunit;
    }
    
    public String getModUnit() {
        return unit;
    }

    /**
     * Inner thread, so it reads and writes the enclosing instance's fields directly.
     */
    private class SpData extends Thread {
        
        @Override
        public void run() {
            
            // Ends when stopFetch clears fetch or when a newer startFetch replaces spD.
            while (fetch && spD == this) {
                ArrayList<String> values = spHandler.getValues();
                
                for (String val : values) {
                    // Any string shorter than five characters is taken as a function code (e.g.
                    // "ztd"); all others are parsed as readings.
                    if (val.length() < 5) {
                        setFunc(val);
                    } else {
                        
                        if (!val.isEmpty()) {
                            addValue(val);
                        }
                    }
                }
                // Runs once per round, after the whole batch from getValues has been handled.
                spHandler.resetValues();
                try {
                    // Polls every 100 ms, so a stop or restart takes effect within about one
                    // round.
                    sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged; the loop goes on because only fetch and spD end
                    // it.
                    Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        
        }
    }

    /**
     * Picks the prefix from the decimal exponent in steps of three: 4 maps to "kΩ", 0 to "Ω", -4
     * to "µΩ". Exponents of 12 and above stay "GΩ", and below -12 the bare "Ω" is returned.
     */
    private String getOhmSign(Double exp) {
        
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
        }
        return "Ω";
    }
    
    /**
     * Same exponent-to-prefix ladder as getOhmSign, with volts.
     */
    private String getVSign(Double exp) {
        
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
        }
        return "V";
    }

    /**
     * Same exponent-to-prefix ladder as getOhmSign, with farads.
     */
    private String getCpSign(Double exp) {
        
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
        }
        return "F";
    }

    /**
     * Same exponent-to-prefix ladder as getOhmSign, with siemens.
     */
    private String getGSign(Double exp) {
        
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
        }
        return "S";
    }
    
    /**
     * Same ladder with henries; addValue uses it for the first value of "lq" and "lr".
     */
    private String getLpSign(Double exp) {
        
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
        }
        return "H";
    }
    
    /**
     * Returns the exponent's offset within its group of three, always 0, 1 or 2, for exponents -15
     * to 14. For example, 4 gives 1, so 1.234E4 is shown as 12.34, and -4 gives 2, so 5.6E-4 is
     * shown as 560. Exact == comparison works because parsed exponents are whole numbers.
     */
    private double getExp(Double exp) {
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
        }
        // For any other exponent, the mantissa is shown unscaled.
        return 0.0;
    }

   
}
