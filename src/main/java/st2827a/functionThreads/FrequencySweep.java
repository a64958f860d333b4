/*
 * Sweeps the instrument's test frequency from a start to a stop value in fixed steps, triggering
 * and fetching one reading per step on a worker thread. JavaFX work goes through
 * Platform.runLater: the chart is created once, and the table and chart are refreshed after every
 * step. The loop runs only while the volatile run flag is true. The flag starts false, so
 * setRun(true) must be called before start(), and setRun(false) from another thread ends the sweep
 * after the current step. After the loop it restores internal triggering and calls stopFetch.
 */
package st2827a.functionThreads;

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
	String measSpeed, unit;
	double startFrequ, stopFrequ, incrFrequ;
	volatile boolean run = false;
	
			
	public FrequencySweep(TableAndCharts chartPane, SerialPortHandler spHandler, TableValues tblValues,
							String startFrq, String stopFrq, String incFrq, String measSpeed, String unit) {
		this.tableAndChartsPane = chartPane;
		this.spHandler = spHandler;
		this.tblValues = tblValues;
		this.startFrequ = Double.parseDouble(startFrq);
		this.stopFrequ = Double.parseDouble(stopFrq);
		this.incrFrequ = Double.parseDouble(incFrq);
		this.measSpeed = measSpeed;
		this.unit = unit;
	}
	
	public void run() {
		try {
			// English locale with at most two decimals. Grouping commas are then stripped, so
			// 1234.567 is sent as "1234.57".
			NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
			nf.setMaximumFractionDigits(2);
			
			int speedMult = 1;
			
			// speedMult scales the waits to the aperture: FAST gives 1, MED 3 and SLOW 5. Any
			// other value is sent as FAST.
			switch (measSpeed) {
				case "MED":
					spHandler.sendSerialPort("APER MED\n");
					speedMult = 3;
					break;
				case "SLOW":
					spHandler.sendSerialPort("APER SLOW\n");
					speedMult = 5;
					break;
				default:
					spHandler.sendSerialPort("APER FAST\n");
			}
			
			sleep(200);
			Platform.runLater(() -> tableAndChartsPane.createChart("Frequency, "));		//Create axis and chart lines
			spHandler.sendSerialPort("TRIG:SOUR BUS\n");
			sleep(100);
			spHandler.sendSerialPort("COMP ON\n");
			sleep(200);
			
			// With a start of 0, the first measured point is the increment itself.
			if (startFrequ == 0.0)			//Start at the first increment instead of 0
				startFrequ = incrFrequ;
			
			spHandler.sendSerialPort("FREQ " + nf.format(new BigDecimal(startFrequ)).replace(",", "") + unit.toUpperCase() + "\n");
			sleep(1000);
			
			while (startFrequ <= stopFrequ && run) {
				//wait time expression: -7.5*x+2050
				long y = (long) (-7.5 * startFrequ + 2050) * speedMult;
				
				spHandler.sendSerialPort("TRIG\n");
				// For Hz, the wait falls with frequency. At 100 Hz and MED, (−750+2050)·3 = 3900
				// ms, which is above 900, so 3900 is used. At 250 Hz the value is 525, so the 900
				// ms floor applies.
				if (unit.equals("Hz") && y > 300*speedMult) {
					sleep(y);
				} else if (startFrequ < 1) {		//KHz
					sleep(3000);
				} else {
					sleep(300*speedMult);
				}
				spHandler.sendSerialPort("FETC?\n");
				sleep(200*speedMult);
				startFrequ += incrFrequ;
				// The next frequency is sent only if it is still in range, so the instrument is
				// never set past the stop value.
				if (startFrequ <= stopFrequ) {
					spHandler.sendSerialPort("FREQ " + nf.format(new BigDecimal(startFrequ)).replace(",", "") + unit.toUpperCase() + "\n");
				}
				sleep(300);
				Platform.runLater(() -> {
					tableAndChartsPane.setTableValuesAuto();
					tableAndChartsPane.initChart();							//Update chart to current axis bounds
				});
			}
			
			spHandler.sendSerialPort("TRIG:SOUR INT\n");
			sleep(1000);
			Platform.runLater(() -> tableAndChartsPane.setTableValuesAuto());
			tblValues.stopFetch();
		} catch (InterruptedException e) {}
	}
	
	public void setRun(boolean run) {
		this.run = run;
	}
}
