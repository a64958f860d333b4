/*
 * Collects measurement lines from a serial port handler on a background reader thread and turns
 * them into table rows and chart points. In each round the reader takes the handler's buffered
 * lines. Short lines go to setFunc, which picks the measured pair, and longer lines go to
 * addValue. Then the reader clears the handler buffer. addValue splits a line into one or two
 * scientific-notation numbers, keeps the full values for the charts and prefixed, unit-suffixed
 * text for the table, then advances the x value mod by increment; mod starts at 0 and unit at null
 * unless set.
 */
package st2810d;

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
     * Table rows in arrival order; resetValues replaces this list rather than clearing it, so a
     * list obtained earlier keeps its old rows.
     */
    ArrayList<TableValue> data = new ArrayList<>();
    /**
     * Points of the first value against mod; chartData2 only gets points from two-part lines.
     */
    ArrayList<XYChart.Data> chartData1= new ArrayList<>();
    ArrayList<XYChart.Data> chartData2= new ArrayList<>();
    /**
     * mod is the x value of the next row; each addValue adds increment to it.
     */
    double increment = 0, mod;
    String val1, val2;
    String func;
    /**
     * Static, so a unit set through one instance is shown by every instance.
     */
    static String unit;
    SerialPortHandler spHandler;
    /**
     * Checked by the reader thread each round; volatile so a stop from another thread is seen.
     */
    volatile boolean fetch =false;
    volatile SpData spD; // the reader of the last start; an earlier one ends at its next round
    
    public TableValues(SerialPortHandler spHandler){
        this.spHandler = spHandler;
    }
   
    public void startFetch(){
        // spD is assigned before start so the new thread's spD == this check passes and any older
        // reader stops.
        spD = new SpData();
        fetch = true;
        spD.start();
    }
    
    
    public void stopFetch(){
        // The reader ends after its current round, which may take up to about 100 ms.
        fetch = false;
    }
    
    /**
     * Sets the x value of the next row and the step added after each row; for example, mod 100
     * with inc 10 gives rows at 100, 110 and 120.
     */
    void setModInc(double mod, double inc){
        this.mod = mod;
        this.increment = inc;
    }
    
    void addValue(String value){
       
        // A comma and space splits a two-part line into the else branch, and a single part takes
        // the first branch; each part must contain an e exponent, or tempSplit[1] throws.
        String[] valueP = value.split(", ");
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        
        
        // This path always labels with ohm prefixes, whatever func is; +1.2345e+04 gives mantissa
        // 1.2345 and exponent 04, the chart gets 12345.0 and the table gets 12.345 kΩ because
        // getExp(4) is 1.
        if (valueP.length < 2){
            Double[] chartValue = new Double[2];
            //Remove positive sign so we can split the string
            if("+".equals(valueP[0].substring(0, 1)))valueP[0] = valueP[0].substring(1);
            String[] tempSplit = valueP[0].split("e");
            
            //Remove positive sign so we can parse as Double
            if("+".equals(tempSplit[1].substring(0, 1)))tempSplit[1] = tempSplit[1].substring(1);
            
            chartValue[0] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
            // Scales the mantissa only by the remainder, so the number fits the prefix chosen from
            // the full exponent.
            tempSplit[0] = nf.format(new BigDecimal(Double.parseDouble(tempSplit[0]) * Math.pow(10, getExp(Double.parseDouble(tempSplit[1])))));
               
            valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
            
            // Formats the current x with up to four fraction digits and appends the unit; a null
            // unit shows as the text null.
            String modUnit = nf.format(new BigDecimal(mod)) +" "+ unit;
            chartData1.add(new XYChart.Data(mod, chartValue[0]));
            data.add(new TableValue(modUnit, valueP[0],""));
        }
        else{
            //Array to hold the chart values
            Double[] chartValue = new Double[2];
            
            //Remove positive sign so we can split the string
            if("+".equals(valueP[0].substring(0, 1)))valueP[0] = valueP[0].substring(1);
            String[] tempSplit = valueP[0].split("e");
            //Remove positive sign so we can parse as Double
            if("+".equals(tempSplit[1].substring(0, 1)))tempSplit[1] = tempSplit[1].substring(1);
            
            // The chart value uses the full exponent, while the table text uses only the remainder
            // within the prefix.
            chartValue[0] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
            tempSplit[0] = nf.format(new BigDecimal(getVal(tempSplit[0],tempSplit[1], true)));
            
            // func stays null until setFunc matches a code, and a switch on a null String throws
            // NullPointerException, so a function line must arrive before two-part lines.
            switch (func){
                case "CD":
                    valueP[0] = tempSplit[0] + " " + getCpSign(Double.parseDouble(tempSplit[1]));
                   break;
                case "RQ":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                   break;
                 case "ZQ":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                   break;
                case "LQ":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                   break;
                default:
                   break;
            }
            
            //Same as [0]
            if("+".equals(valueP[1].substring(0, 1)))valueP[1] = valueP[1].substring(1);
            tempSplit = valueP[1].split("e");
            if("+".equals(tempSplit[1].substring(0, 1)))tempSplit[1] = tempSplit[1].substring(1);
            // The second value (D or Q) has no unit; its table text is the full value to four
            // fraction digits, so 3.5e-02 becomes 0.035.
            chartValue[1] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));
            switch (func){
                case "CD":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                   break;
                case "RQ":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                   break;
                 case "ZQ":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                   break;
                case "LQ":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                   break;
                default:
                   break;
            }
                  
            String modUnit = nf.format(new BigDecimal(mod)) +" "+ unit;
            chartData1.add(new XYChart.Data(mod, chartValue[0]));
            chartData2.add(new XYChart.Data(mod, chartValue[1]));
            data.add(new TableValue(modUnit, valueP[0],valueP[1]));
        }
    
        // Runs after either branch, so every stored row moves the x value on by one step.
        mod += increment;

        
    }
    
    // With getExp set, only the exponent remainder within the unit prefix is applied
    private String getVal(String man, String exp, boolean getExp){
        
        // result is String.valueOf of a double and may use E notation such as 2.5E-7, which
        // BigDecimal(String) accepts.
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        String result;
        if (getExp){
            // With man 2.5 and exp -7, getExp gives 2 and the result is 250.0; with getExp false
            // the result is 2.5E-7.
            result = String.valueOf(Double.parseDouble(man)*Math.pow(10, getExp(Double.parseDouble(exp))));
        }else
            result = String.valueOf((Double.parseDouble(man) * Math.pow(10, Double.parseDouble(exp))));
        
        return result;
    }
    
    void setFunc(String function){
        // Function codes arrive with a trailing carriage return; an unmatched code leaves func,
        // val1 and val2 unchanged.
        switch (function) {
            case "CD\r":
                func = "CD";
                val1 = "C";
                val2 = "D";
                break;
            case "RQ\r":
                func="RQ";
                val1 = "R";
                val2 = "Q";
                break;
            case "ZQ\r":  
                func = "ZQ";
                val1 = "Z";
                val2 = "Q";
                break;
            case "LQ\r":   
                func = "LQ";
                val1 = "L";
                 val2 = "Q";
                break;
            default:
                break;
        }
    }
    
    public  String []  getFunc(){
        // Builds a new array on each call; both entries are null until a code has matched.
        String [] funcSigns = {val1, val2};
        return  funcSigns;
    }
    
    public ArrayList<TableValue> getValues(){
        return data;
    }
    
    public ArrayList<XYChart.Data> getChartValues1() {
        return chartData1;
    }
    
    public ArrayList<XYChart.Data> getChartValues2() {
        return chartData2;
    }
    
    public void resetValues(){
        // Clears the handler's buffer as well, then swaps in new empty lists.
        spHandler.resetValues();
        data = new ArrayList<>();
        chartData1 = new ArrayList<>();
        chartData2 = new ArrayList<>();
        
    }
    
    public void setModUnit(String newunit) {
        unit =  newunit;
    }
    
    public String getModUnit() {
       return unit;
    }
    
     private class SpData extends Thread {
         
         @Override
         public void run() {
             // Polls instead of blocking: each round handles every buffered line, clears the
             // buffer and sleeps 100 ms.
             while (fetch && spD == this){
                 ArrayList<String > values = spHandler.getValues();
                 for (String val: values){
                     // Lines under five characters, such as a two-letter code plus carriage
                     // return, go to setFunc; longer lines are readings.
                     if (val.length() < 5){
                         setFunc(val);
                     }
                     else if(!val.isEmpty())addValue(val);
                 }
                 spHandler.resetValues();
                 try {
                     sleep(100);
                 } catch (InterruptedException ex) {
                     // An interrupt is only logged; the loop goes on while fetch holds and this
                     // thread is still spD.
                     Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                 }
                }
            }
        }
     
     
      private String getOhmSign(Double exp){
        // Prefixes step by thousands; exponent 7 gives MΩ and getExp(7) is 1, so 4.7e+07 shows as
        // 47 MΩ.
        if (exp>=9)return "GΩ";
        else if (exp>=6)return "MΩ";
        else if (exp>=3)return "kΩ";
        else if (exp>=0)return "Ω";
        else if (exp>=-3)return "mΩ";
        else if (exp>=-6)return "\u00b5Ω";
        else if (exp>=-9)return "nΩ";
        else if (exp>=-12)return "pΩ";
        else if (exp>=-15)return "fΩ"; // getExp leaves the remainder within femto
        else return "Ω";
         
     }
     
      /**
       * Same thresholds as getOhmSign but in farads; used for C in the CD function.
       */
      private String getCpSign(Double exp){
        if (exp>=9)return "GF";
        else if (exp>=6)return "MF";
        else if (exp>=3)return "kF";
        else if (exp>=0)return "F";
        else if (exp>=-3)return "mF";
        else if (exp>=-6)return "\u00b5F";
        else if (exp>=-9)return "nF";
        else if (exp>=-12)return "pF";
        else if (exp>=-15)return "fF";
        else return "F";
         
     }
      
     /**
      * Same thresholds as getOhmSign but in siemens.
      */
     private String getGSign(Double exp){
        if (exp>=9)return "GS";
        else if (exp>=6)return "MS";
        else if (exp>=3)return "kS";
        else if (exp>=0)return "S";
        else if (exp>=-3)return "mS";
        else if (exp>=-6)return "\u00b5S";
        else if (exp>=-9)return "nS";
        else if (exp>=-12)return "pS";
        else if (exp>=-15)return "fS";
        else return "S";
         
     }
     
      /**
       * Same thresholds in henries; used for L in the LQ function.
       */
      private String getLpSign(Double exp){
        if (exp>=9)return "GH";
        else if (exp>=6)return "MH";
        else if (exp>=3)return "kH";
        else if (exp>=0)return "H";
        else if (exp>=-3)return "mH";
        else if (exp>=-6)return "\u00b5H";
        else if (exp>=-9)return "nH";
        else if (exp>=-12)return "pH";
        else if (exp>=-15)return "fH";
        else return "H";
         
     }
     
     // Exponent remainder left over after the unit prefix (steps of 10^3)
     private double  getExp(Double exp){
        // Compares exactly, so only whole exponents from -15 to 14 match; -14 gives 1, so 1.0e-14
        // shows as 10 fF, and any other exponent, such as 15, returns 0 and leaves the mantissa
        // unscaled.
        if(exp==-15)return 0;
        else if(exp==-14)return 1;
        else if(exp==-13)return 2;
        else if(exp==-12)return 0;
        else if(exp==-11)return 1;
        else if(exp==-10)return 2;
        else if(exp==-9)return 0;
        else if(exp==-8)return 1;
        else if(exp==-7)return 2;
        else if(exp==-6)return 0;
        else if(exp==-5)return 1;
        else if(exp==-4)return 2;
        else if(exp==-3)return 0;
        else if(exp==-2)return 1;
        else if(exp==-1)return 2;
        else if(exp==0)return 0;
        else if(exp==1)return 1;
        else if(exp==2)return 2;
        else if(exp==3)return 0;
        else if(exp==4)return 1;
        else if(exp==5)return 2;
        else if(exp==6)return 0;
        else if(exp==7)return 1;
        else if(exp==8)return 2;
        else if(exp==9)return 0;
        else if(exp==10)return 1;
        else if(exp==11)return 2;
        else if(exp==12)return 0;
        else if(exp==13)return 1;
        else if(exp==14)return 2;
        else return 0;
     }
    
    
}
