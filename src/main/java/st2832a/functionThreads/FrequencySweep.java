/*
 * Sweeps the test frequency from start to stop in fixed steps, triggering and fetching one reading
 * per step. The JavaFX chart is created and refreshed through Platform.runLater, so UI work stays
 * on the FX thread. The loop continues only while run is true. If setRun(true) has not been called
 * by the time the first step is checked, about 1.5 s after start, the sweep ends at once. Clearing
 * run from another thread stops it after the current step. Either way, it then restores internal
 * triggering and calls stopFetch.
 */
package st2832a.functionThreads;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import javafx.application.Platform;

import st2832.TableAndCharts;
import st2832.TableValues;

import selrodor.SerialPortHandler;

public class FrequencySweep extends Thread {
    SerialPortHandler spHandler;
    TableAndCharts tableAndChartsPane;
    TableValues tblValues;
    String measSpeed;
    String unit;
    double startFrequ;
    double stopFrequ;
    double incrFrequ;
    /**
     * This is volatile so that setRun calls from another thread are seen by the loop's per-step
     * check.
     */
    volatile boolean run = false;

    public FrequencySweep(TableAndCharts tableAndChartsPane, SerialPortHandler spHandler, TableValues tblValues, String startFrq, String stopFrq, String incFrq, String measSpeed, String unit) {
        this.tableAndChartsPane = tableAndChartsPane;
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        // The parsing runs on the constructing thread, so text that is not a number throws
        // NumberFormatException before the thread exists.
        startFrequ = Double.parseDouble(startFrq);
        stopFrequ = Double.parseDouble(stopFrq);
        incrFrequ = Double.parseDouble(incFrq);
        this.measSpeed = measSpeed;
        this.unit = unit;
    }

    @Override
    public void run() {
        try {
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            nf.setMaximumFractionDigits(2);
            // This multiplier scales the waits. It is 1 for FAST or any unrecognised speed, 3 for
            // MED and 5 for SLOW.
            int speedMult = 1;
            switch (measSpeed) {
                case "MED" -> {
                    spHandler.sendSerialPort("APER MED\n");
                    speedMult = 3;
                }
                case "SLOW" -> {
                    spHandler.sendSerialPort("APER SLOW\n");
                    speedMult = 5;
                }
                default -> spHandler.sendSerialPort("APER FAST\n");
            }
            sleep(200);
            Platform.runLater(() -> tableAndChartsPane.createChart("Frequency, "));
            spHandler.sendSerialPort("TRIG:SOUR BUS\n");
            sleep(100);
            spHandler.sendSerialPort("COMP OFF\n");
            sleep(200);
            // A start of 0 is replaced by one step. For example, a sweep from 0 to 500 in steps of
            // 100 begins at 100.
            if(startFrequ==0) startFrequ = incrFrequ;
            // The English format keeps at most two decimals, and the grouping commas are stripped.
            // For example, 1234.5 with unit "Hz" is sent as "FREQ 1234.5HZ".
            spHandler.sendSerialPort("FREQ " + nf.format(new BigDecimal(startFrequ)).replace(",", "") + unit.toUpperCase() + "\n");
            sleep(1000);
            while (startFrequ <= stopFrequ) {
                if (run) {
                    // longer wait for the measurement at low frequencies
                    long y = (long) (-7.5 * startFrequ + 2050) * speedMult;
                    spHandler.sendSerialPort("TRIG\n");
                    // The cast applies before the multiplication. At 100 Hz on MED, y = 1300 * 3 =
                    // 3900 ms, which is above 900, so the sweep waits 3900 ms. At 250 Hz, y falls
                    // below the floor, so it waits the plain 300 * speedMult. Frequencies under 1
                    // in kHz wait a fixed 3000 ms.
                    if (unit.equals("Hz") && y > 300 * speedMult) sleep(y);
                    else if (startFrequ < 1) sleep(3000);
                    else sleep(300 * speedMult);
                    spHandler.sendSerialPort("FETC?\n");
                    sleep(200 * speedMult);
                    startFrequ += incrFrequ;

                    // When the frequency passes 999 Hz, start, step and stop are all divided by
                    // 1000 and the unit becomes kHz, so 1000 Hz is sent as 1KHZ. This happens only
                    // once, because the unit is no longer "Hz" afterwards.
                    if (unit.equals("Hz") && startFrequ > 999) {
                        startFrequ /= 1000;
                        incrFrequ /= 1000;
                        stopFrequ /= 1000;
                        unit = "kHz";
                    }
                    System.out.println("FREQ " + nf.format(new BigDecimal(startFrequ)).replace(",", "") + unit.toUpperCase());
                    // On the last step the frequency is not sent, but the wait and the table and
                    // chart refresh still happen.
                    if (startFrequ <= stopFrequ) {
                        spHandler.sendSerialPort("FREQ " + nf.format(new BigDecimal(startFrequ)).replace(",", "") + unit.toUpperCase() + "\n");
                    }
                    sleep(300);
                    Platform.runLater(() -> {
                        tableAndChartsPane.setTableValuesAuto();
                        tableAndChartsPane.initChart();
                    });
                } else break;
            }
            spHandler.sendSerialPort("TRIG:SOUR INT\n");
            sleep(1000);
            Platform.runLater(() -> tableAndChartsPane.setTableValuesAuto());
            tblValues.stopFetch();
        } catch (InterruptedException ignored) {
        }
    }

    public void setRun(boolean run) {
        this.run = run;
    }

}
