/*
 * Pushes one set of measurement settings to the instrument on a worker thread. It sends the
 * impedance function, range, test frequency, bias voltage, signal level, aperture and correction
 * state in that order, with a short sleep after each command. The caller supplies the values as
 * strings and they are placed into the commands as given. Only a few values are matched: an exact
 * "AUTO" range and an exact "V" level unit.
 */
package st2827a.functionThreads;

import selrodor.SerialPortHandler;

public class SetParameter extends Thread {

	SerialPortHandler spHandler;
	String func, range, freq, bias, level, level_unit, speed;
	private boolean corr;
	
			
	public SetParameter(SerialPortHandler spHandler, String func, String range, 
							String freq, String bias, String level, String level_unit, String speed, boolean corr) {
		this.spHandler = spHandler;
		this.func = func;
		this.range = range;
		this.freq = freq;
		this.bias = bias;
		this.level = level;
		this.level_unit = level_unit;
		this.speed = speed;
		this.corr = corr;
	}
	
	public void run() {
		try {
	        spHandler.sendSerialPort("FUNC:IMP " + this.func + "\n");
	        sleep(100);
	        // A range other than "AUTO" has "OHM" appended, so "100" is sent as "FUNC:IMP:RANG
	        // 100OHM".
	        if (this.range.equals("AUTO")) {
	        	spHandler.sendSerialPort("FUNC:IMP:RANG:AUTO ON\n");
	        } else {
	        	spHandler.sendSerialPort("FUNC:IMP:RANG " + this.range + "OHM\n");
	        }
	        sleep(100);
	        // The frequency string is always taken as kilohertz.
	        spHandler.sendSerialPort("FREQ " + this.freq + "KHZ\n");
	        sleep(100);
	        spHandler.sendSerialPort("BIAS:VOLT " + this.bias + "\n");
	        sleep(100);
	        // Any level unit other than "V" is sent as a current in milliamps.
	        if (this.level_unit.equals("V")) {
	            spHandler.sendSerialPort("VOLT " + this.level + "\n");
	        } else {
	        	spHandler.sendSerialPort("CURR " + this.level + "MA\n");
	        }
	        sleep(100);
	        spHandler.sendSerialPort("APER " + this.speed + "\n");
	        sleep(200);
	        
	        // When corr is true, correction and open correction are turned on, then an
	        // open-circuit correction is started. When false, both states are only switched off.
	        if (this.corr) {
	            spHandler.sendSerialPort("CORR:STAT 1\n");
	            sleep(200);
	            spHandler.sendSerialPort("CORR:OPEN:STAT 1\n");
	            sleep(300);
	            spHandler.sendSerialPort("CORR:OPEN\n");
	        } else {
	          	spHandler.sendSerialPort("CORR:STAT 0\n");
	          	sleep(100);
	          	spHandler.sendSerialPort("CORR:OPEN:STAT 0\n");
	        }
		} catch (InterruptedException e) {}
	}
}
