/*
 * Takes readings at a fixed time interval until a total test time is reached, using the
 * instrument's bus trigger on a worker thread. Times are converted to milliseconds and tracked in
 * startTime, which also counts the readings. Chart and table updates go to the JavaFX thread
 * through Platform.runLater. The volatile run flag is false by default, so setRun(true) is needed
 * before start(). Setting it to false stops the loop early.
 */
package st2827a.functionThreads;

import javafx.application.Platform;

import st2832.TableAndCharts;
import st2832.TableValues;

import selrodor.SerialPortHandler;

public class Logging extends Thread {
	
	SerialPortHandler spHandler;
	TableAndCharts tableAndChartsPane;
	TableValues tblValues;
	double startTime = 0.0, testTime, increment;
	volatile boolean run = false;
	
	public Logging(TableAndCharts chartPane, SerialPortHandler spHandler, TableValues tblValues, 
					String testTime, String increment) {
		this.tableAndChartsPane = chartPane;
		this.spHandler = spHandler;
		this.tblValues = tblValues;
		// Both inputs are multiplied by 1000 and used as millisecond sleep lengths.
		this.testTime = Double.parseDouble(testTime) * 1000;
		this.increment = Double.parseDouble(increment) * 1000;
		// The first reading counts as time one increment. With a test time of 10 and an increment
		// of 2, readings happen at 2000 through 10000 ms, five in all.
		startTime = this.increment;
	}
	
	public void run() {
		try {
			Platform.runLater(() -> tableAndChartsPane.createChart("Time, "));
			spHandler.sendSerialPort("TRIG:SOUR BUS\n");
			sleep(100);
			spHandler.sendSerialPort("COMP ON\n");
			sleep(1000);
			
			while (startTime <= testTime && run) {
				spHandler.sendSerialPort("TRIG\n");
				sleep(100);
				spHandler.sendSerialPort("FETC?\n");
				
				System.out.println("time: " + startTime);
				
				startTime += increment;
				// The 100 ms already spent between TRIG and FETC? is subtracted, so each cycle
				// lasts about one increment.
				sleep((int) increment - 100);
				Platform.runLater(() -> {
					tableAndChartsPane.setTableValuesAuto();
					tableAndChartsPane.initChart();							//update charts axis and lines
				});
			}
			sleep(100);
			spHandler.sendSerialPort("TRIG:SOUR INT\n");
			Platform.runLater(() -> {
				tableAndChartsPane.setTableValuesAuto();
				tableAndChartsPane.initChart();
			});
			sleep(1000);
			tblValues.stopFetch();
		} catch (InterruptedException e) {}
	}
	
	public void setRun(boolean run) {
		this.run = run;
	}
}
