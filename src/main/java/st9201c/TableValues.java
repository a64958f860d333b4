/*
 * Collects readings from a serial port handler into a list of table rows and two chart series,
 * stepping an x value for each reading it keeps. startFetch starts an SpData thread that, while
 * the fetch flag is set, passes the handler's strings to addValue every 100 ms. addValue parses
 * each string, stores a row and two chart points, and sends status and display text to the
 * controller through Platform.runLater. Call setModInc, setFunc and setModUnit before fetching,
 * because addValue reads mod, increment, val2 and unit. A pass or fail status clears the flag, and
 * the polling loop then ends.
 */
package st9201c;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.chart.XYChart.Data;

import selrodor.SerialPortHandler;
import selrodor.tableValue.TableValue;

public class TableValues {
    
    /**
     * Table rows, one per stored reading, filled on the polling thread.
     */
    ArrayList<TableValue> data = new ArrayList();
    /**
     * Chart points pairing the stepped x value with the first reading field; chartData2 holds the
     * second field at the same x.
     */
    ArrayList<Data> chartData1;
    ArrayList<Data> chartData2;
    /**
     * mod is the x value of the next reading; increment is added to it after each row is stored.
     */
    double increment = 0, mod;
    String val1, val2, func;
    /**
     * Static, so every instance of this class shares one unit.
     */
    static String unit;
    SerialPortHandler spHandler;
    ST9201C controller;
    boolean fetch = false;
    
    /**
     * Both chart series start empty; startFetch adds their origin point.
     */
    public TableValues(SerialPortHandler spHandler, ST9201C controller) {
        this.spHandler = spHandler;
        this.controller = controller;
        chartData1 = new ArrayList();
        chartData2 = new ArrayList();
    }
    
    public void startFetch(){
        // Each call starts a new thread, and both series get a (0,0) point before any reading.
        SpData spD = new SpData();
        chartData1.add(new Data(0,0));
        chartData2.add(new Data(0,0));
        fetch = true;
        spD.start();
    }
    
    public void stopFetch(){
        // The polling thread checks this only at the top of its loop, so it finishes the current
        // batch, resets the handler and sleeps once more before it exits.
        fetch = false;
    }
    
    /**
     * Measurement setting by the user
     * @param mod
     * @param inc
     */
    void setModInc(double mod, double inc){
        // Sets the starting x value; for example, mod 1 with inc 0.5 gives x values 1, 1.5 and 2
        // for the first three rows.
        this.mod = mod;
        increment = inc;
    }
    
    /**
     * Add value to the parameter array
     * @param value
     */
    void addValue(String value){
        // Expects a status character, one separator, then comma-separated fields. An empty string
        // would throw here, and SpData skips empty strings. A one-character string is dropped
        // before its status is read.
        String status = value.substring(0,1);
        if (value.length() > 1) {
            value = value.substring(2);
        } else {
            return;
        }
        // For example, "1,12.5,0.0031" has status "1" and gives the fields "12.5" and "0.0031".
        String[] valueP = value.split(",");
        
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);

        Double[] chartValue = new Double[2]; 
        
        // Status 1 only signals the controller, and the reading is still stored; statuses 2 and 3
        // end the run without storing this string.
        switch (status) {
            case "1":
                Platform.runLater(new Runnable(){
                    @Override
                    public void run(){
                        controller.test();
                    }
                });
                break;   
            case "2":
                Platform.runLater(new Runnable(){
                    @Override
                    public void run(){
                        controller.pass();
                    }
                });
                // addValue still receives the rest of the current batch before the loop sees the
                // cleared flag.
                stopFetch();
                controller.stopFETCH();
                return;
            case "3":
                Platform.runLater(new Runnable(){
                    @Override
                    public void run(){
                        controller.fail();
                    }
                });
                stopFetch();
                controller.stopFETCH();
                return;
            default:
                break;
        }
        
        try{
            // A first field that contains "f" is skipped: no row is stored and mod does not
            // advance.
            if (valueP[0].contains("f")) {
                return;
            }
            chartValue[0] = Double.parseDouble(valueP[0]);
            
            // A second field that contains "+0" counts as zero for both the chart and the table.
            // When val2 is "I", the text is rewritten to at most four fraction digits, so
            // "0.00312345" becomes "0.0031".
            if (!valueP[1].contains("+0")) {
                chartValue[1] = Double.parseDouble(valueP[1]);
                if (val2.equals("I")) {
                    valueP[1] = nf.format(new BigDecimal(valueP[1]));
                }
            } else { 
                chartValue[1] = 0.0;
                valueP[1] = nf.format(new BigDecimal("0.00"));
            }
            
        }catch (Exception e){
            // A parse error is only printed; the row and chart points below are still added with
            // whatever was parsed.
            e.printStackTrace();
        }

        // Up to four fraction digits; with mod 1.5 and unit "s" this gives "1.5 s".
        String modUnit = nf.format(new BigDecimal(mod)) + " " + unit;
        
        // Both series use the same x, so the two curves line up point for point.
        chartData1.add(new Data(mod,chartValue[0]));
        chartData2.add(new Data(mod,chartValue[1]));
        
        data.add(new TableValue(modUnit, valueP[0] + "V", valueP[1] + "A"));
        // Runs on the FX thread because addValue runs on the polling thread; the text matches the
        // stored row.
        Platform.runLater(new Runnable(){
            @Override
            public void run() {
                controller.setDisplayPrarams(modUnit, valueP[0] + "V", valueP[1] + "A");
            }
        });
        // Advances only after a stored reading; mod 1 with increment 0.5 makes the next row 1.5.
        mod += increment;
    }
    
    /**
     * Mantissa times ten to the power of the exponent, optionally reduced
     * to its position within an engineering group
     */
    private String getVal(String man, String exp, boolean getExp) {
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        String value;
        // With getExp set, the exponent is replaced by its position within a group of three, so
        // "4.7" with "-5" gives 4.7 × 10^1, which is "47.0". Without it, the same inputs give
        // about 4.7E-5.
        if (getExp) {
            value = String.valueOf(Double.parseDouble(man) * Math.pow(10, getExp(Double.parseDouble(exp))));
        } else {
            value = String.valueOf(Double.parseDouble(man) * Math.pow(10, Double.parseDouble(exp)));
        }
        return value;
    }
    
    /**
     * Set function signs
     * @param val1
     * @param val2 
     */
    public void setFunc(String val1, String val2) {
        this.val1 = val1;
        this.val2 = val2;
    }
    
    public String[] getFunc() {
        // Builds a new array on each call, so callers cannot change val1 or val2 through it.
        String[] funcSigns = { val1, val2 };
        return funcSigns;
    }
    
    public ArrayList<TableValue> getValues(){
        return data;
    }
    
    public ArrayList<Data> getChartValues1(){
        return chartData1;
    }
    
    public ArrayList<Data> getChartValues2(){
        return chartData2;
    }
    
    /**
     * Reset parameter array
     */
    public void resetValues(){
        // New lists replace the old ones, so references taken earlier from the getters keep the
        // old contents and must be fetched again; mod is not reset.
        spHandler.resetValues();
        data = new ArrayList();
        chartData1 = new ArrayList();
        chartData2 = new ArrayList();
    }
    
    public void setModUnit(String newunit){
        unit = newunit;
    }
    
    public String getModUnit(){
        return unit;
    }
    
    /**
     * Polling loop: sends each non-empty string from the handler to addValue, then calls
     * resetValues on the handler and sleeps 100 ms before the next poll.
     */
    protected class SpData extends Thread {
        @Override
        public void run() {
            while (fetch) {
                ArrayList<String> values = spHandler.getValues();
                for (String val : values) {
                    if (!val.isEmpty()) {
                        addValue(val);
                    }
                }
                spHandler.resetValues();
                
                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt is logged, and the loop goes on while fetch stays true.
                    Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Maps a power-of-ten exponent to ohms with an SI prefix, using thresholds at multiples of
     * three: 4 gives kilo-ohms and -5 gives micro-ohms, and exponents below -12 fall back to the
     * bare unit.
     */
    private String getOhmSign(Double d) {
        if (d >= 9) {
            return "G\u03a9";
        } else if (d >= 6) {
            return "M\u03a9";
        } else if (d >= 3) {
            return "k\u03a9";
        } else if (d >= 0) {
            return "\u03a9";
        } else if (d >= -3) {
            return "m\u03a9";
        } else if (d >= -6) {
            return "\u00b5\u03a9";
        } else if (d >= -9) {
            return "n\u03a9";
        } else if (d >= -12) {
            return "p\u03a9";
        } else {
            return "\u03a9";
        }
    }

    /**
     * Same thresholds for volts; -2 gives "mV".
     */
    private String getVSign(Double d) {
        if (d >= 9) {
            return "GV";
        } else if (d >= 6) {
            return "MV";
        } else if (d >= 3) {
            return "kV";
        } else if (d >= 0) {
            return "V";
        } else if (d >= -3) {
            return "mV";
        } else if (d >= -6) {
            return "\u00b5V";
        } else if (d >= -9) {
            return "nV";
        } else if (d >= -12) {
            return "pV";
        } else {
            return "V";
        }
    }

    /**
     * Same thresholds for farads; -10 gives "pF".
     */
    private String getCpSign(Double d) {
        if (d >= 9) {
            return "GF";
        } else if (d >= 6) {
            return "MF";
        } else if (d >= 3) {
            return "kF";
        } else if (d >= 0) {
            return "F";
        } else if (d >= -3) {
            return "mF";
        } else if (d >= -6) {
            return "\u00b5F";
        } else if (d >= -9) {
            return "nF";
        } else if (d >= -12) {
            return "pF";
        } else {
            return "F";
        }
    }

    /**
     * Same thresholds for siemens; 7 gives "MS".
     */
    private String getGSign(Double d) {
        if (d >= 9) {
            return "GS";
        } else if (d >= 6) {
            return "MS";
        } else if (d >= 3) {
            return "kS";
        } else if (d >= 0) {
            return "S";
        } else if (d >= -3) {
            return "mS";
        } else if (d >= -6) {
            return "\u00b5S";
        } else if (d >= -9) {
            return "nS";
        } else if (d >= -12) {
            return "pS";
        } else {
            return "S";
        }
    }

    /**
     * Same thresholds for henries; -7 gives "nH".
     */
    private String getLpSign(Double d) {
        if (d >= 9) {
            return "GH";
        } else if (d >= 6) {
            return "MH";
        } else if (d >= 3) {
            return "kH";
        } else if (d >= 0) {
            return "H";
        } else if (d >= -3) {
            return "mH";
        } else if (d >= -6) {
            return "\u00b5H";
        } else if (d >= -9) {
            return "nH";
        } else if (d >= -12) {
            return "pH";
        } else {
            return "H";
        }
    }

    /**
     * Same thresholds for amperes; 0 gives "A" and 10 gives "GA".
     */
    private String getAmpereSign(Double d) {
        if (d >= 9) {
            return "GA";
        } else if (d >= 6) {
            return "MA";
        } else if (d >= 3) {
            return "kA";
        } else if (d >= 0) {
            return "A";
        } else if (d >= -3) {
            return "mA";
        } else if (d >= -6) {
            return "\u00b5A";
        } else if (d >= -9) {
            return "nA";
        } else if (d >= -12) {
            return "pA";
        } else {
            return "A";
        }
    }
    
    /**
     * Returns the power left over once the SI prefix is taken out. Integers from -15 to 14 give 0,
     * 1 or 2, so -5 gives 1 and 7 gives 1. Any other value, fractions included, gives 0.
     */
    private double getExp(Double d) {
        if (d == -15) {
            return 0;
        } else if (d == -14) {
            return 1;
        } else if (d == -13) {
            return 2;
        } else if (d == -12) {
            return 0;
        } else if (d == -11) {
            return 1;
        } else if (d == -10) {
            return 2;
        } else if (d == -9) {
            return 0;
        } else if (d == -8) {
            return 1;
        } else if (d == -7) {
            return 2;
        } else if (d == -6) {
            return 0;
        } else if (d == -5) {
            return 1;
        } else if (d == -4) {
            return 2;
        } else if (d == -3) {
            return 0;
        } else if (d == -2) {
            return 1;
        } else if (d == -1) {
            return 2;
        } else if (d == 0) {
            return 0;
        } else if (d == 1) {
            return 1;
        } else if (d == 2) {
            return 2;
        } else if (d == 3) {
            return 0;
        } else if (d == 4) {
            return 1;
        } else if (d == 5) {
            return 2;
        } else if (d == 6) {
            return 0;
        } else if (d == 7) {
            return 1;
        } else if (d == 8) {
            return 2;
        } else if (d == 9) {
            return 0;
        } else if (d == 10) {
            return 1;
        } else if (d == 11) {
            return 2;
        } else if (d == 12) {
            return 0;
        } else if (d == 13) {
            return 1;
        } else if (d == 14) {
            return 2;
        } else {
            return 0;
        }
    }
}
