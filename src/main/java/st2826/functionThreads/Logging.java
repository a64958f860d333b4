/*
 * Takes bus-triggered readings at a fixed interval until a total test time has elapsed. Each pass
 * of the loop triggers, fetches, and then schedules a table and chart refresh on the JavaFX
 * thread. The volatile run flag starts false, so setRun(true) must come before start. Clearing the
 * flag stops the loop after the current sample.
 */
package st2826.functionThreads;

import javafx.application.Platform;

import st2832.TableAndCharts;
import st2832.TableValues;

import selrodor.SerialPortHandler;

public class Logging extends Thread {

    SerialPortHandler spHandler;
    TableAndCharts tableAndChartsPane;
    TableValues tblValues;
    double startTime = 0.;
    double testTime;
    double increment;
    volatile boolean run = false;

    public Logging(TableAndCharts tableAndChartsPane, SerialPortHandler spHandler, TableValues tblValues, String testTime, String increment, String unitTestTime, String unitIncrTime) {
        this.tableAndChartsPane = tableAndChartsPane;
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        // Both times are converted to milliseconds. They are read as seconds unless the unit is
        // exactly "h", which multiplies them by a further 3600.
        this.testTime = Double.parseDouble(testTime) * 1000.;
        this.increment = Double.parseDouble(increment) * 1000.;
        // Counting starts at one increment, so the loop runs floor(testTime/increment) times. For
        // 10 s with 2 s steps, startTime goes from 2000 to 10000 ms, giving five samples.
        this.startTime = this.increment;
        if (unitTestTime.equals("h")) {
            this.testTime *= 3600.;
        }
        if (unitIncrTime.equals("h")) {
            this.increment *= 3600.;
            this.startTime *= 3600.;
        }
    }

    @Override
    public void run() {

        try {
            //makeChart
            Platform.runLater(() -> tableAndChartsPane.createChart("Time, "));
            spHandler.sendSerialPort("TRIG:SOUR BUS\n");
            sleep(1000);
            while (startTime <= testTime && run) {

                spHandler.sendSerialPort("TRIG\n");
                sleep(200);
                spHandler.sendSerialPort("FETC?\n");
                startTime += increment;
                // The 200 ms already slept after the trigger is subtracted, so each sample period
                // lasts about one increment.
                sleep((long) (increment - 200));
                Platform.runLater(() -> {
                    tableAndChartsPane.setTableValuesAuto();
                    tableAndChartsPane.initChart();
                });
            }
            sleep(100);
            spHandler.sendSerialPort("TRIG:SOUR INT\n");
            sleep(500);
            // stopFetch runs only after a normal finish; an interrupt skips it.
            tblValues.stopFetch();
        } catch (InterruptedException ex) {
        }
    }

    public void setRun(boolean run) {
        this.run = run;
    }

}
