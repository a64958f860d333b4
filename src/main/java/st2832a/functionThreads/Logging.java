/*
 * Takes a reading at a fixed interval until a test time is reached, refreshing the JavaFX table
 * and chart after each reading. Times are held in milliseconds. The counter starts at one
 * increment, so a test time of 10 s with a 2 s increment gives readings at 2, 4, 6, 8 and 10 s,
 * five in all. As in the sweep, the loop runs only while run is true and stops early when it is
 * cleared. Afterwards it restores internal triggering and calls stopFetch.
 */
package st2832a.functionThreads;

import javafx.application.Platform;

import st2832.TableAndCharts;
import st2832.TableValues;

import selrodor.SerialPortHandler;

public class Logging extends Thread {
    SerialPortHandler spHandler;
    TableAndCharts tableAndChartsPane;
    TableValues tblValues;
    int startTime = 0;
    int testTime;
    int increment;
    volatile boolean run = false;

    public Logging(TableAndCharts tableAndChartsPane, SerialPortHandler spHandler, TableValues tblValues, String testTime, String increment) {
        this.tableAndChartsPane = tableAndChartsPane;
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        // Both values are converted from seconds to milliseconds. Non-integer text throws
        // NumberFormatException in the constructor.
        this.testTime = Integer.parseInt(testTime)*1000;
        this.increment = Integer.parseInt(increment)*1000;
        startTime = this.increment;
    }

    @Override
    public void run() {
        try {
            Platform.runLater(() -> tableAndChartsPane.createChart("Time, "));
            spHandler.sendSerialPort("TRIG:SOUR BUS\n");
            sleep(100);
            spHandler.sendSerialPort("COMP OFF\n");
            sleep(1000);
            while (startTime <= testTime) {
                if (run) {
                    spHandler.sendSerialPort("TRIG\n");
                    sleep(200);
                    spHandler.sendSerialPort("FETC?\n");
                    startTime+=increment;
                    // The 200 ms after TRIG plus this sleep make each cycle last about one
                    // increment. An increment of 0 makes this a negative sleep, which Thread.sleep
                    // rejects with IllegalArgumentException.
                    sleep(increment-200);
                    Platform.runLater(() -> {
                        tableAndChartsPane.setTableValuesAuto();
                        tableAndChartsPane.initChart();
                    });
                } else break;
            }
            sleep(100);
            spHandler.sendSerialPort("TRIG:SOUR INT\n");
            sleep(500);
            tblValues.stopFetch();
        } catch (InterruptedException ignored) {
        }
    }

    public void setRun(boolean run) {
        this.run = run;
    }


}
