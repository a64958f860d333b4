/*
 * Turns comma-separated text readings into formatted table rows in data and chart points in
 * chartData1 and chartData2, placed at a running x value mod that grows by increment after each
 * reading. How a two-value reading is formatted depends on the inherited func code, which
 * getFunctions(String) or getUnits(String) sets, so one of them has to run before such readings
 * arrive. getFunctions() builds the list of display labels and the functionMap that
 * getRealFunctionString later uses to turn a chosen label into its code. addComparatorResult reads
 * a bin field and reports pass or fail, on the JavaFX application thread, to the PassFailAndTable
 * given through setPassFailAndTable.
 */
package st2832;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;

import selrodor.SerialPortHandler;
import selrodor.tableValue.TableValue;

/**
 * Relies on inherited state (func, val1, val2, unit, mod, increment, data, chartData1, chartData2)
 * and inherited helpers (getVal, getExp and the sign methods); the methods that format readings or
 * choose a function read and write that shared state.
 */
public class TableValues extends selrodor.tableValue.TableValues {

    /**
     * Receives pass/fail and bin updates from addComparatorResult; it stays null until
     * setPassFailAndTable is called, so a comparator result that arrives earlier makes the queued
     * update throw NullPointerException on the JavaFX thread.
     */
    private PassFailAndTable passFailAndTable;
    /**
     * Maps display labels to function codes; each getFunctions() call creates it anew, and it is
     * null before the first call.
     */
    private HashMap<String, String> functionMap;

    /**
     * Passes the handler to the superclass and sets no local state, so passFailAndTable and
     * functionMap both start as null.
     */
    public TableValues(SerialPortHandler spHandler) {
        super(spHandler);
    }

    /**
     * Takes either one field "<mantissa>e<exponent>" or two such fields separated by a comma; any
     * fields after the second are ignored. Each call appends exactly one table row and then
     * advances mod, so successive readings are spaced by increment along the x axis.
     */
    protected void addValue(String value) {
        String[] valueP = value.split(",");

        // Locale.ENGLISH fixes '.' as the decimal point and ',' as the grouping separator whatever
        // the platform locale is; with at most four fraction digits, 0.123456 formats as "0.1235"
        // and 1234.5 as "1,234.5".
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);

        // With a single field there is only one value, so the row's second value column is left
        // empty and only chartData1 gets a point.
        if (valueP.length < 2) {
            Double[] chartValue = new Double[2];

            // Values arrive as "<mantissa>e<exponent>", optionally prefixed with '+'
            if ("+".equals(valueP[0].substring(0, 1))) {
                // Removing the leading '+' lets the 'e' split below see digits first; an empty
                // field throws StringIndexOutOfBoundsException at the check above.
                valueP[0] = valueP[0].substring(1);
            }
            // Splitting "1.2345e+03" gives mantissa "1.2345" and exponent "+03"; a field with no
            // lowercase 'e' leaves no tempSplit[1], and the next line throws
            // ArrayIndexOutOfBoundsException.
            String[] tempSplit = valueP[0].split("e");
            // The exponent's own '+' is stripped as well, so "+03" becomes "03" and parses as 3.0
            // below; a negative exponent such as "-06" keeps its sign.
            if ("+".equals(tempSplit[1].substring(0, 1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }
            // The chart value is getVal's result for the false flag, parsed back to a double; the
            // table text is built separately on the next lines.
            chartValue[0] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));

            // In this branch the table number is the mantissa times 10 raised to getExp(exponent),
            // not a getVal result; new BigDecimal(double) keeps the exact binary value, and nf
            // then rounds it to at most four fraction digits.
            tempSplit[0] = nf.format(new BigDecimal(Double.parseDouble(tempSplit[0]) *
                    Math.pow(10, getExp(Double.parseDouble(tempSplit[1])))));

            // Whatever func holds, the suffix here always comes from getOhmSign for the same
            // exponent.
            valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));

            // Unlike the two-field branch, grouping separators are kept here, so a mod of 1000
            // shows as "1,000" followed by unit.
            String modUnit = nf.format(new BigDecimal(mod)) + " " + unit;

            chartData1.add(new XYChart.Data<>(mod, chartValue[0]));

            // The empty third argument stands in for the missing second value.
            data.add(new TableValue(modUnit, valueP[0], ""));
        } else {
            Double[] chartValue = new Double[2];

            if ("+".equals(valueP[0].substring(0, 1))) {
                valueP[0] = valueP[0].substring(1);
            }
            String[] tempSplit = valueP[0].split("e");
            if ("+".equals(tempSplit[1].substring(0, 1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }
            // As in the single-field branch, the chart point uses getVal with false, while the
            // table number on the next line uses getVal with true, so the plotted value and the
            // displayed value come from different getVal modes.
            chartValue[0] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));

            tempSplit[0] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)));

            // Chooses the first value's suffix from func, always passing the same exponent: the Cp
            // and Cs codes use getCpSign, the Lp and Ls codes getLpSign, ztd, rx, ztr, rsq and rpq
            // getOhmSign, and gb, ytd and ytr getGSign. Any other code, "dcr" included, falls to
            // default and leaves valueP[0] as the raw field with its '+' removed; a null func
            // throws NullPointerException at the switch.
            switch (func) {
                case "cpd":
                    valueP[0] = tempSplit[0] + " " + getCpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "cpq":
                    valueP[0] = tempSplit[0] + " " + getCpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "cpg":
                    valueP[0] = tempSplit[0] + " " + getCpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "cprp":
                    valueP[0] = tempSplit[0] + " " + getCpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "csd":
                    valueP[0] = tempSplit[0] + " " + getCpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "csq":
                    valueP[0] = tempSplit[0] + " " + getCpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "csrs":
                    valueP[0] = tempSplit[0] + " " + getCpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lpq":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lpd":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lpg":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lsq":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lsd":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lsrs":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lprp":
                    valueP[0] = tempSplit[0] + " " + getLpSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ztd":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "rx":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ztr":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "rsq":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "gb":
                    valueP[0] = tempSplit[0] + " " + getGSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ytd":
                    valueP[0] = tempSplit[0] + " " + getGSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ytr":
                    valueP[0] = tempSplit[0] + " " + getGSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "rpq":
                    valueP[0] = tempSplit[0] + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                default:
                    break;
            }

            // The second field goes through the same '+' stripping and 'e' split as the first,
            // with the same failures on an empty field or a missing 'e'.
            if ("+".equals(valueP[1].substring(0, 1))) {
                valueP[1] = valueP[1].substring(1);
            }
            tempSplit = valueP[1].split("e");
            if ("+".equals(tempSplit[1].substring(0, 1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }
            chartValue[1] = Double.parseDouble(getVal(tempSplit[0], tempSplit[1], false));

            // Formats the second value by func. Ten codes (cpd, cpq, csd, csq, lpq, lpd, lsq, lsd,
            // rsq, rpq) print the getVal false number with no suffix. ztd and ytd append " °", and
            // ztr and ytr append " r". cpg, lpg and gb use getVal true with getGSign, while cprp,
            // csrs, lsrs, lprp and rx use getVal true with getOhmSign. An unmatched code leaves
            // the raw field.
            switch (func) {
                case "cpd":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "cpq":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "cpg":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)))
                            + " " + getGSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "cprp":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)))
                            + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "csd":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "csq":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "csrs":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)))
                            + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lpq":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "lpd":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "lpg":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)))
                            + " " + getGSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lsq":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "lsd":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "lsrs":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)))
                            + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "lprp":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)))
                            + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ztd":
                    valueP[1] =  nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false))) + " °";
                    break;
                case "rx":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)))
                            + " " + getOhmSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ztr":
                    valueP[1] =  nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false))) + " r";
                    break;
                case "rsq":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                case "gb":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true)))
                            + " " + getGSign(Double.parseDouble(tempSplit[1]));
                    break;
                case "ytd":
                    valueP[1] =  nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false))) + " °";
                    break;
                case "ytr":
                    valueP[1] =  nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false))) + " r";
                    break;
                case "rpq":
                    valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], false)));
                    break;
                default:
                    break;
            }

            // replace(",", "") removes the grouping separators that nf inserts, so a mod of 1000
            // becomes "1000" rather than "1,000".
            String modUnit = nf.format(new BigDecimal(mod)).replace(",", "") + " " + unit;

            // Both series get a point at the same x, so the two plots stay aligned reading by
            // reading.
            chartData1.add(new XYChart.Data<>(mod, chartValue[0]));
            chartData2.add(new XYChart.Data<>(mod, chartValue[1]));

            data.add(new TableValue(modUnit, valueP[0], valueP[1]));
        }
        // mod advances only after the row and points are built, so the first reading sits at mod's
        // starting value; starting at 100 with increment 10, the readings land at 100, 110 and
        // 120.
        mod += increment;
    }

    /**
     * Needs at least four comma-separated fields and reads only the fourth, at index 3, as the
     * bin; fewer fields throw ArrayIndexOutOfBoundsException.
     */
    public void addComparatorResult(String val) {
        String[] valueP = val.split(",");
        if ("+".equals(valueP[3].substring(0, 1))) {
            // When the bin starts with '+', only the one character after it is kept, so "+3"
            // becomes "3"; a bin without '+' is used whole.
            valueP[3] = valueP[3].substring(1, 2);
        }

        // Bin "0" means the measurement is outside all comparator bins
        if (valueP[3].equals("0")) {
            // Platform.runLater queues the update to run later on the JavaFX application thread,
            // so this method returns before passFailAndTable is touched.
            Platform.runLater(() -> {
                passFailAndTable.setFail();
                passFailAndTable.setBinNo("OUT");
            });
        } else {
            Platform.runLater(() -> {
                passFailAndTable.setPass();
                // The lambda reads valueP[3] when it runs, and by then the '+' stripping above has
                // already been applied.
                passFailAndTable.setBinNo(valueP[3]);
            });
        }
    }

    /**
     * Besides returning the two column labels, this sets the inherited func that addValue switches
     * on, so calling it changes how later readings are formatted. An unknown code matches no case
     * and returns whatever val1 and val2 already held; a null code throws NullPointerException at
     * the switch.
     */
    public String[] getFunctions(String function) {
        String[] units = new String[2];

        switch (function) {

            case "cpd":
                func = "cpd";
                val1 = "Cp";
                val2 = "D";
            break;

            case "cpq":
                func = "cpq";
                val1 = "Cp";
                val2 = "Q";
            break;

            case "cpg":
                func = "cpg";
                val1 = "Cp";
                val2 = "G";
            break;

            case "cprp":
                func = "cprp";
                val1 = "Cp";
                val2 = "Rp";
            break;

            case "csd":
                func = "csd";
                val1 = "Cs";
                val2 = "D";
            break;

            case "csq":
                func = "csq";
                val1 = "Cs";
                val2 = "Q";
            break;

            case "csrs":
                func = "csrs";
                val1 = "Cs";
                val2 = "Rs";
            break;
            
            case "lpq":
                func = "lpq";
                val1 = "Lp";
                val2 = "Q";
            break;
            
            case "lpd":
                func = "lpd";
                val1 = "Lp";
                val2 = "D";
            break;
            
            case "lpg":
                func = "lpg";
                val1 = "Lp";
                val2 = "G";
            break;
            
            case "lsq":
                func = "lsq";
                val1 = "Ls";
                val2 = "Q";
            break;
            
            case "lsd":
                func = "lsd";
                val1 = "Ls";
                val2 = "D";
            break;
            
            case "lsrs":
                func = "lsrs";
                val1 = "Ls";
                val2 = "Rs";
            break;
            
            case "lprp":
                func = "lprp";
                val1 = "Lp";
                val2 = "Rp";
            break;
            
            case "ztd":
                func = "ztd";
                val1 = "Z";
                val2 = "Θ°";
            break;
            
            case "rx":
                func = "rx";
                val1 = "R";
                val2 = "X";
            break;
            
            case "ztr":
                func = "ztr";
                val1 = "Z";
                val2 = "Θr";
            break;
            
            case "rsq":
                func = "rsq";
                val1 = "Rs";
                val2 = "Q";
            break;
            
            case "rpq":
                func = "rpq";
                val1 = "Rp";
                val2 = "Q";
            break;
            
            case "gb":
                func = "gb";
                val1 = "G";
                val2 = "B";
            break;
            
            case "ytd":
                func = "ytd";
                val1 = "Y";
                val2 = "Θ°";
            break;
            
            case "ytr":
                func = "ytr";
                val1 = "Y";
                val2 = "Θr";
            break;

            // addValue has no "dcr" case, so a two-field reading under this code keeps its raw
            // field text in both columns.
            case "dcr":
                func = "dcr";
                val1 = "R";
                val2 = "Empty";
                break;
        }

        // The result copies whatever the inherited val1 and val2 hold after the switch, which for
        // an unmatched code is their earlier contents.
        units[0] = val1;
        units[1] = val2;

        return units;
    }

    /**
     * Uses the same switch shape as getFunctions(String) but stores unit symbols in val1 and val2,
     * so afterwards those fields hold units instead of labels; this also sets func. An array
     * returned earlier by getFunctions(String) is a separate array and keeps its labels.
     */
    public String[] getUnits(String function) {
        String[] units = new String[2];

        switch (function) {

            // An empty second unit matches addValue, which prints these second values with no
            // suffix.
            case "cpd":
                func = "cpd";
                val1 = "F";
                val2 = "";
            break;

            case "cpq":
                func = "cpq";
                val1 = "F";
                val2 = "";
            break;

            case "cpg":
                func = "cpg";
                val1 = "F";
                val2 = "S";
            break;

            case "cprp":
                func = "cprp";
                val1 = "F";
                val2 = "Ω";
            break;
            
            case "csd":
                func = "csd";
                val1 = "F";
                val2 = "";
            break;
            
            case "csq":
                func = "csq";
                val1 = "F";
                val2 = "";
            break;
            
            case "csrs":
                func = "csrs";
                val1 = "F";
                val2 = "Ω";
            break;
            
            case "lpq":
                func = "lpq";
                val1 = "H";
                val2 = "";
            break;
            
            case "lpd":
                func = "lpd";
                val1 = "H";
                val2 = "";
            break;
            
            case "lpg":
                func = "lpg";
                val1 = "H";
                val2 = "S";
            break;
            
            case "lsq":
                func = "lsq";
                val1 = "H";
                val2 = "";
            break;
            
            case "lsd":
                func = "lsd";
                val1 = "H";
                val2 = "";
            break;
            
            case "lsrs":
                func = "lsrs";
                val1 = "H";
                val2 = "Ω";
            break;
            
            case "lprp":
                func = "lprp";
                val1 = "H";
                val2 = "Ω";
            break;
            
            case "ztd":
                func = "ztd";
                val1 = "Ω";
                val2 = "°";
            break;
            
            case "rx":
                func = "rx";
                val1 = "Ω";
                val2 = "Ω";
            break;
            
            case "ztr":
                func = "ztr";
                val1 = "Ω";
                val2 = "r";
            break;
            
            case "rsq":
                func = "rsq";
                val1 = "Ω";
                val2 = "";
            break;
            
            case "rpq":
                func = "rpq";
                val1 = "Ω";
                val2 = "";
            break;
            
            case "gb":
                func = "gb";
                val1 = "S";
                val2 = "S";
            break;
            
            case "ytd":
                func = "ytd";
                val1 = "S";
                val2 = "°";
            break;
            
            case "ytr":
                func = "ytr";
                val1 = "S";
                val2 = "r";
            break;
            
            case "dcr":
                func = "dcr";
                val1 = "Ω";
                val2 = "";
            break;
        }

        units[0] = val1;
        units[1] = val2;

        return units;
    }

    /**
     * Returns a new list of 23 labels in a fixed order and rebuilds functionMap from scratch on
     * each call, so every label in the list has exactly one code in the map.
     */
    public ArrayList<String> getFunctions() {
        ArrayList<String> functions = new ArrayList<>();
        functionMap = new HashMap<>();

        functions.add("Cp-D");
        functionMap.put("Cp-D", "cpd");

        functions.add("Cp-Q");
        functionMap.put("Cp-Q", "cpq");

        functions.add("Cp-G");
        functionMap.put("Cp-G", "cpg");

        // The map key must match the list entry exactly, including the capital "CP", because
        // getRealFunctionString looks it up as a plain HashMap key.
        functions.add("CP-Rp");
        functionMap.put("CP-Rp", "cprp");

        functions.add("Cs-D");
        functionMap.put("Cs-D", "csd");

        functions.add("Cs-Q");
        functionMap.put("Cs-Q", "csq");

        functions.add("Cs-Rs");
        functionMap.put("Cs-Rs", "csrs");

        functions.add("Lp-Q");
        functionMap.put("Lp-Q", "lpq");

        functions.add("Lp-D");
        functionMap.put("Lp-D", "lpd");

        functions.add("Lp-G");
        functionMap.put("Lp-G", "lpg");

        functions.add("Ls-Q");
        functionMap.put("Ls-Q", "lsq");

        functions.add("Ls-D");
        functionMap.put("Ls-D", "lsd");

        functions.add("Ls-Rs");
        functionMap.put("Ls-Rs", "lsrs");

        functions.add("Lp-Rp");
        functionMap.put("Lp-Rp", "lprp");

        functions.add("Z-Θ°");
        functionMap.put("Z-Θ°", "ztd");

        functions.add("Z-Θr");
        functionMap.put("Z-Θr", "ztr");

        functions.add("R-X");
        functionMap.put("R-X", "rx");

        functions.add("Rs-Q");
        functionMap.put("Rs-Q", "rsq");

        functions.add("Rp-Q");
        functionMap.put("Rp-Q", "rpq");

        functions.add("G-B");
        functionMap.put("G-B", "gb");

        functions.add("Y-Θ°");
        functionMap.put("Y-Θ°", "ytd");

        functions.add("Y-Θr");
        functionMap.put("Y-Θr", "ytr");

        // "dcr" is accepted by getFunctions(String) and getUnits, but neither of addValue's
        // switches has a case for it.
        functions.add("Dc-R");
        functionMap.put("Dc-R", "dcr");

        return functions;
    }

    /**
     * Returns the code for a label taken from getFunctions(), or null for any other string; throws
     * NullPointerException if getFunctions() has never been called, because functionMap is still
     * null.
     */
    public String getRealFunctionString(String functionStr) {
        return functionMap.get(functionStr);
    }

    /**
     * Must be called before a comparator result arrives; the queued updates read this field when
     * they run, not when they are queued.
     */
    public void setPassFailAndTable(PassFailAndTable pfAT) {
        this.passFailAndTable = pfAT;
    }
}
