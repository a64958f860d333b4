/*
 * Turns lines read from the serial handler into measurement rows. A background thread polls the
 * handler every 100 ms, and each non-empty line is split into a voltage and a current or
 * resistance value with an engineering prefix. Each row is stored in a list and shown on the
 * display through the JavaFX thread. A stepping value starts at the number given to setModInc and
 * grows by its increment after each row. Pass and fail statuses stop both the polling loop and the
 * test procedure's fetch.
 */
package st9201s;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import st9201s.display.Display;
import st9201s.testplan.TestProcedure;

import selrodor.SerialPortHandler;
import selrodor.tableValue.TableValue;

public class TableValues {

    //<editor-fold defaultstate="collapsed" desc="Var">
    ArrayList<TableValue> data;

    double increment;
    double mod;

    String val1;
    String val2;
    String func;
    /**
     * Static, so setModUnit on any instance changes the unit text for all of them.
     */
    static String unit;

    SerialPortHandler spHandler;
    Display dsp;
    TestProcedure testP;

    /**
     * Checked by the polling loop on each pass; clearing it lets the thread finish after the
     * current pass.
     */
    boolean fetch;

    int tstNr;

    //</editor-fold>
    public TableValues(SerialPortHandler spHandler, Display dsp, TestProcedure testP) {
        this.spHandler = spHandler;
        this.dsp = dsp;
        this.testP = testP;

        data = new ArrayList<>();

        fetch = false;
        increment = 0;
        setFunc("U", "I");
    }

    /**
     * Each call starts a new polling thread, and fetch is set before start so the loop's first
     * check passes.
     */
    public void startFetch() {
        SpData spD = new SpData();
        fetch = true;
        spD.start();
    }

    public void stopFetch() {
        fetch = false;
    }

    /**
     * mod is the value shown in the first column of the next row, and increment is added to it
     * after each row.
     */
    public void setModInc(double mod, double inc) {
        this.mod = mod;
        this.increment = inc;
    }

    public void setTestNr(int testNr) {
        tstNr = testNr;
    }

    public int getTestNr() {
        return tstNr;
    }

    /**
     * Expects a status character, one separator, then comma-separated fields: a voltage and a
     * number such as "+1.234e-05". Empty lines are filtered out by the polling loop, so the first
     * character exists, and a line of length one records nothing.
     */
    void addValue(String value) {
        String status = value.substring(0, 1);
        String[] valueP;
        if (value.length() > 1) {
            value = value.substring(2);
            valueP = value.split(",");

            String modUnit;
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            nf.setMaximumFractionDigits(4);

            if ("+".equals(valueP[1].substring(0, 1))) {
                valueP[1] = valueP[1].substring(1);
            }

            // The example splits into mantissa "1.234" and exponent "-05", after the leading plus
            // of each part is stripped.
            String[] tempSplit = valueP[1].split("e");
            if ("+".equals(tempSplit[1].substring(0, 1))) {
                tempSplit[1] = tempSplit[1].substring(1);
            }

            // If val1 is "I" the value gets an ampere prefix, otherwise an ohm one. getExp(-5) is
            // 1, so 1.234 becomes 12.34, and getAmpereSign(-5) adds "µA". The ohm scale starts at
            // mega: "+5e+02" gives "500MΩ".
            if (val1.equals("I")) {
                valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true))) + getAmpereSign(Double.parseDouble(tempSplit[1]));
            } else {
                valueP[1] = nf.format(new BigDecimal(getVal(tempSplit[0], tempSplit[1], true))) + getOhmSign(Double.parseDouble(tempSplit[1]));
            }

            // Formatted to four decimals with grouping, so mod 1500 and unit "V" give "1,500 V".
            modUnit = nf.format(new BigDecimal(mod)) + " " + unit;

            data.add(new TableValue(modUnit, valueP[0].replace(" ", "") + "V", valueP[1]));

            // Runs on the JavaFX thread because addValue is called from the polling thread.
            Platform.runLater(() -> {
                dsp.setDisplayPrarams(modUnit, valueP[0].replace(" ", "") + "V", valueP[1]);
            });

            // Stepped after the row is stored, so the first row shows the value given to
            // setModInc.
            mod += increment;

            // Status 1 marks the test as running, 2 passes, and 3 and 5 fail. Those three also
            // stop the procedure's fetch and this loop. Any other status only records the row.
            switch (status) {
                case "1":

                    Platform.runLater(() -> {
                        dsp.test(tstNr);
                    });

                    break;
                case "2":

                    Platform.runLater(() -> {
                        dsp.pass(tstNr);
                    });

                    testP.stopFETCH();
                    stopFetch();

                    break;
                case "3":

                    Platform.runLater(() -> {
                        dsp.fail(tstNr);
                    });

                    testP.stopFETCH();
                    stopFetch();

                    break;
                case "5":

                    Platform.runLater(() -> {
                        dsp.fail(tstNr);
                    });

                    testP.stopFETCH();
                    stopFetch();

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When getExp is true, the power is the exponent reduced to 0, 1 or 2; otherwise the full
     * exponent is used. The result is a Double's string form, which addValue parses into a
     * BigDecimal.
     */
    private String getVal(String man, String exp, boolean getExp) {
        String value2;
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);

        if (getExp) {
            value2 = String.valueOf((Double.parseDouble(man) * Math.pow(10, getExp(Double.parseDouble(exp)))));
        } else {
            value2 = String.valueOf((Double.parseDouble(man) * Math.pow(10, Double.parseDouble(exp))));
        }

        return value2;
    }

    /**
     * The constructor sets val1 to "U", so ohm suffixes apply until this is called with "I".
     */
    public void setFunc(String val1, String val2) {
        this.val1 = val1;
        this.val2 = val2;
    }

    public String[] getFunc() {
        String[] funcSigns = {val1, val2};
        return funcSigns;
    }

    public ArrayList<TableValue> getValues() {
        return data;
    }

    /**
     * Replaces the list instead of clearing it, so a list returned earlier by getValues keeps its
     * rows.
     */
    public void resetValues() {
        spHandler.resetValues();
        data = new ArrayList<>();
    }

    public void setModUnit(String newunit) {
        unit = newunit;
    }

    public String getModUnit() {
        return unit;
    }



    protected class SpData extends Thread {

        @Override
        public void run() {
            while (fetch) {
                ArrayList<String> values = spHandler.getValues();

                values.stream().filter((val) -> !(val.isEmpty())).forEach((val) -> {
                    addValue(val);
                });

                // Clearing after processing keeps the same batch from being handled again on the
                // next pass.
                spHandler.resetValues();

                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt is logged and the loop continues; only clearing fetch ends it.
                    Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }

    //<editor-fold defaultstate="collapsed" desc="Unit Methods">
    private String getOhmSign(Double exp) {
        // Exponent 3 or more gives giga, 0 to 2 mega, -3 to -1 kilo, and lower values plain ohms.
        if (exp >= 3) {
            return "GΩ";
        } else if (exp >= 0) {
            return "MΩ";
        } else if (exp >= -3) {
            return "kΩ";
        }
        return "Ω";
    }

    /**
     * This and the other sign methods step every three exponent units from 9 down to -12 through
     * G, M, k, none, m, µ, n and p, and fall back to the bare unit below -12. For example, -7
     * lands in the nano step.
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

    private String getAmpereSign(Double exp) {
        if (exp >= 9) {
            return "GA";
        } else if (exp >= 6) {
            return "MA";
        } else if (exp >= 3) {
            return "kA";
        } else if (exp >= 0) {
            return "A";
        } else if (exp >= -3) {
            return "mA";
        } else if (exp >= -6) {
            return "µA";
        } else if (exp >= -9) {
            return "nA";
        } else if (exp >= -12) {
            return "pA";
        }
        return "A";
    }

    /**
     * For whole exponents from -15 to 14 returns the remainder modulo 3, e.g. -5 and 7 both give
     * 1. Any other value, including fractions, gives 0.
     */
    private double getExp(Double exp) {
        if (exp == -15d) {
            return 0;
        } else if (exp == -14d) {
            return 1;
        } else if (exp == -13d) {
            return 2;
        } else if (exp == -12d) {
            return 0;
        } else if (exp == -11d) {
            return 1;
        } else if (exp == -10d) {
            return 2;
        } else if (exp == -9d) {
            return 0;
        } else if (exp == -8d) {
            return 1;
        } else if (exp == -7d) {
            return 2;
        } else if (exp == -6d) {
            return 0;
        } else if (exp == -5d) {
            return 1;
        } else if (exp == -4d) {
            return 2;
        } else if (exp == -3d) {
            return 0;
        } else if (exp == -2d) {
            return 1;
        } else if (exp == -1d) {
            return 2;
        } else if (exp == 0d) {
            return 0;
        } else if (exp == 1d) {
            return 1;
        } else if (exp == 2d) {
            return 2;
        } else if (exp == 3d) {
            return 0;
        } else if (exp == 4d) {
            return 1;
        } else if (exp == 5d) {
            return 2;
        } else if (exp == 6d) {
            return 0;
        } else if (exp == 7d) {
            return 1;
        } else if (exp == 8d) {
            return 2;
        } else if (exp == 9d) {
            return 0;
        } else if (exp == 10d) {
            return 1;
        } else if (exp == 11d) {
            return 2;
        } else if (exp == 12d) {
            return 0;
        } else if (exp == 13d) {
            return 1;
        } else if (exp == 14d) {
            return 2;
        }
        return 0;
    }
    //</editor-fold>

}
