/*
 * Collects measurement lines from the serial port handler on a background thread, turns each into
 * a TableValue with a modulation label, a voltage and a formatted reading, and pushes the same
 * values to the display on the JavaFX thread. startFetch starts the poller, which runs while the
 * fetch flag stays true; stopFetch, or a failure status in a reading, clears the flag. Each
 * reading advances the modulation value by the set increment, so setModInc belongs before fetching
 * starts. The unit label is static and so shared by every instance.
 */
package st9320;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import st9320.display.Display;
import st9320.testplan.TestProcedure;

import selrodor.SerialPortHandler;
import selrodor.tableValue.TableValue;

public class TableValues {
    ArrayList<TableValue> data = new ArrayList<>();
    double increment = 0;
    double mod;
    String val1, val2, func;
    /**
     * Static, so calling setModUnit on any instance changes the label used by all of them.
     */
    static String unit;
    SerialPortHandler spHandler;
    Display dsp;
    TestProcedure testP;
    /**
     * Loop condition of SpData; clearing it ends polling after the current pass.
     */
    boolean fetch = false;
    boolean passed = false;
    int tstNr;
    
    public TableValues(SerialPortHandler spHandler, Display dsp, TestProcedure testP){
        this.spHandler = spHandler;
        this.dsp = dsp;
        this.testP = testP;
        // Default function pair; with a val1 other than I, addValue labels readings as resistance.
        setFunc("U", "I");
    }
    
    public void startFetch(){
        SpData spD = new SpData();
        // The flag is set before the thread starts, so the thread's first loop check sees true.
        fetch = true;
        spD.start();
    }
    
    public void stopFetch(boolean passed){
        fetch = false;
        this.passed = passed;
        // Only a pass updates the display here; addValue marks a failure itself before it calls
        // this with false.
        if(passed){
            Platform.runLater(() -> {
                dsp.pass(tstNr);
            });
        }
    }
    
    /**
     * mod is the modulation value for the next reading and inc is added after each one; with mod
     * 100 and inc 50 the first three readings are labelled 100, 150 and 200.
     */
    public void setModInc(double mod, double inc){
        this.mod = mod;
        increment = inc;
    }
    
    public void setTestNr(int i){
        tstNr = i;
    }
    
    /**
     *
     * add the value to the array as a TableValue object
     * 
     * @param value
     */
    
    void addValue(String value){
        if(value.length() > 1){
            // After the first two characters are dropped, at least four comma-separated fields are
            // expected: index 1 is the voltage, index 2 a number BigDecimal can parse, index 3 the
            // status, and index 0 goes unused. Fewer fields or a non-numeric third field throw
            // from here.
            value = value.substring(2);
            String[] valueP = value.split(",");
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            nf.setMaximumFractionDigits(4);
            nf.setGroupingUsed(false); // "1,000" would not parse again
            if(val1.equals("I")){
                valueP[2] = nf.format(new BigDecimal(valueP[2])) + getAmpereSign(-6.0);
            } else {
                valueP[2] = nf.format(new BigDecimal(valueP[2])) + getOhmSign(0.0);
            }
            // With mod 12.5 and unit kV, the label is 12.5 kV.
            String modUnit = nf.format(new BigDecimal(mod)) + " " + unit;
            // Spaces are removed from the voltage field and V is appended, so " 500 " is stored as
            // 500V.
            data.add(new TableValue(modUnit, valueP[1].replace(" ", "") + "V", valueP[2]));
            // addValue runs on the SpData thread, so the display update is posted to the JavaFX
            // thread.
            Platform.runLater(() -> {
                dsp.setDisplayPrarams(modUnit, valueP[1].replace(" ", "") + "V", valueP[2]);
            });
            // Advanced after the label is built, so the current reading keeps the old value.
            mod = mod + increment;
            // Both failure statuses mark the test failed and stop fetching; any other status
            // leaves the poller running.
            switch(valueP[3]){
                case "HIFAIL" :
                    Platform.runLater(() -> {
                        dsp.fail(tstNr);
                    });
                    testP.stopFETCH();
                    stopFetch(false);
                    break;
                case "ARCFAIL":
                    Platform.runLater(() -> {
                        dsp.fail(tstNr);
                    });
                    testP.stopFETCH();
                    stopFetch(false);
                    break;
            }
        }
    }
    
    /**
     *
     * calculate value from mantissa and exponent
     * 
     * @param man
     * @param exp
     * @param getExp
     */
    
    private String getVal(String man, String exp, boolean getExp){
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        String value2;
        // Returns the mantissa times ten to the exponent as a double string; with getExp set, the
        // exponent is first reduced by getExp to 0, 1 or 2, so man 1.5 and exp 4 give 15.0, while
        // without it they give 15000.0.
        if(getExp){
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, getExp(Double.parseDouble(exp))));
        } else {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, Double.parseDouble(exp)));
        }
        return value2;
    }
    
    /**
     *
     * sets the function signs
     * 
     * @param val1
     * @param val2
     */
    
    public void setFunc(String val1, String val2){
        this.val1 = val1;
        this.val2 = val2;
    }
    
    /**
     *
     * gets the actual function signs as an String array
     * index 0 will be val1
     * index 1 will be val2 
     */
    
    public String[] getFunc(){
        // A new array is built on each call, so changing it leaves val1 and val2 unchanged.
        String[] funcSigns = {val1, val2};
        return funcSigns;
    }
    
    /**
     *
     * gets the actual table values as an array list
     * 
     */
    
    public ArrayList<TableValue> getValues(){
        // The live list, not a copy; resetValues puts in a new list, so a list obtained earlier
        // keeps the old readings.
        return data;
    }
    
    public void resetValues(){
        spHandler.resetValues();
        data = new ArrayList<>();
    }
    
    public void setModUnit(String newunit){
        unit = newunit;
    }
    
    public String getModUnit(){
        return unit;
    }
    
    protected class SpData extends Thread{
        @Override
        public void run(){
            // Each pass takes what the handler holds, adds the non-empty lines, resets the
            // handler, then waits 100 ms; the flag is checked only between passes.
            while(fetch){
                ArrayList<String> values;
                values = spHandler.getValues();
                values.stream()
                .filter((val) -> (!val.isEmpty()))
                .forEach((val) -> {
                    addValue(val);
                });
                spHandler.resetValues();
                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged, and the loop goes on while fetch is true.
                    Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     *
     * return ohm sign with the correct prefix
     * 
     * @param exp
     */    
    
    private String getOhmSign(Double exp) {
        // The thresholds start at MΩ for exponent 0, so -1 gives kΩ and anything below -3 gives
        // plain Ω.
        if(exp >= 3.0){
            return "GΩ";
        }
        if(exp >= 0){
            return "MΩ";
        }
        if(exp >= -3.0){
            return "kΩ";
        }
        return "Ω";
    }
    
    /**
     *
     * return the voltage sign with the correct prefix
     * 
     * @param exp
     */
    
    private String getVSign(Double exp) {
        // Picks the prefix of the highest threshold the exponent reaches, in steps of three: -4.0
        // is below -3 but at least -6, so it gives µV. Below -12 the plain unit is returned.
        if(exp >= 9.0){
            return "GV";
        }
        if(exp >= 6.0){
            return "MV";
        }
        if(exp >= 3.0){
            return "kV";
        }
        if(exp >= 0){
            return "V";
        }
        if(exp >= -3.0){
            return "mV";
        }
        if(exp >= -6.0){
            return "µV";
        }
        if(exp >= -9.0){
            return "nV";
        }
        if(exp >= -12.0){
            return "pV";
        }
        return "V";
    }
    
    /**
     *
     * return Capacity sign with the correct prefix
     * 
     * @param exp
     */
    
    private String getCpSign(Double exp) {
        // Same threshold ladder as getVSign, for farads.
        if(exp >= 9.0){
            return "GF";
        }
        if(exp >= 6.0){
            return "MF";
        }
        if(exp >= 3.0){
            return "kF";
        }
        if(exp >= 0){
            return "F";
        }
        if(exp >= -3.0){
            return "mF";
        }
        if(exp >= -6.0){
            return "µF";
        }
        if(exp >= -9.0){
            return "nF";
        }
        if(exp >= -12.0){
            return "pF";
        }
        return "F";
    }
    
    /**
     *
     * return siemens sign with the correct prefix
     * 
     * @param exp
     */
    
    private String getGSign(Double exp) {
        // Same threshold ladder as getVSign, for siemens.
        if(exp >= 9.0){
            return "GS";
        }
        if(exp >= 6.0){
            return "MS";
        }
        if(exp >= 3.0){
            return "kS";
        }
        if(exp >= 0){
            return "S";
        }
        if(exp >= -3.0){
            return "mS";
        }
        if(exp >= -6.0){
            return "µS";
        }
        if(exp >= -9.0){
            return "nS";
        }
        if(exp >= -12.0){
            return "pS";
        }
        return "S";
    }
    
    /**
     *
     * return inductance sign with the correct prefix
     * 
     * @param exp
     */
    
    private String getLpSign(Double exp) {
        // Same threshold ladder as getVSign, for henries.
        if(exp >= 9.0){
            return "GH";
        }
        if(exp >= 6.0){
            return "MH";
        }
        if(exp >= 3.0){
            return "kH";
        }
        if(exp >= 0){
            return "H";
        }
        if(exp >= -3.0){
            return "mH";
        }
        if(exp >= -6.0){
            return "µH";
        }
        if(exp >= -9.0){
            return "nH";
        }
        if(exp >= -12.0){
            return "pH";
        }
        return "H";
    }

    /**
     *
     * return Ampere sign with the correct prefix
     * 
     * @param exp
     */
    
    private String getAmpereSign(Double exp) {
        // Same threshold ladder as getVSign, for amperes.
        if(exp >= 9.0){
            return "GA";
        }
        if(exp >= 6.0){
            return "MA";
        }
        if(exp >= 3.0){
            return "kA";
        }
        if(exp >= 0){
            return "A";
        }
        if(exp >= -3.0){
            return "mA";
        }
        if(exp >= -6.0){
            return "µA";
        }
        if(exp >= -9.0){
            return "nA";
        }
        if(exp >= -12.0){
            return "pA";
        }
        return "A";
    }

    // exponent remainder within its group of three (engineering notation)
    private double getExp(Double exp) {
        // Covers the integer exponents -15 to 14: -14 gives 1 and 5 gives 2, and any value outside
        // that range or not a whole number gives 0.
        if(exp == -15){
            return 0.0;
        }
        if(exp == -14){
            return 1;
        }
        if(exp == -13){
            return 2;
        }
        if(exp == -12){
            return 0;
        }
        if(exp == -11){
            return 1;
        }
        if(exp == -10){
            return 2;
        }
        if(exp == -9){
            return 0;
        }
        if(exp == -8){
            return 1;
        }
        if(exp == -7){
            return 2;
        }
        if(exp == -6){
            return 0;
        }
        if(exp == -5){
            return 1;
        }
        if(exp == -4){
            return 2;
        }
        if(exp == -3){
            return 0;
        }
        if(exp == -2){
            return 1;
        }
        if(exp == -1){
            return 2;
        }
        if(exp == 0){
            return 0;
        }
        if(exp == 1){
            return 1;
        }
        if(exp == 2){
            return 2;
        }
        if(exp == 3){
            return 0;
        }
        if(exp == 4){
            return 1;
        }
        if(exp == 5){
            return 2;
        }
        if(exp == 6){
            return 0;
        }
        if(exp == 7){
            return 1;
        }
        if(exp == 8){
            return 2;
        }
        if(exp == 9){
            return 0;
        }
        if(exp == 10){
            return 1;
        }
        if(exp == 11){
            return 2;
        }
        if(exp == 12){
            return 0;
        }
        if(exp == 13){
            return 1;
        }
        if(exp == 14){
            return 2;
        }
        return 0;
    }
}
