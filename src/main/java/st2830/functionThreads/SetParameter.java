/*
 * Applies a set of measurement settings to the instrument in a single background pass. The
 * constructor stores the UI strings, turning commas into dots in the numeric fields. run() then
 * sends function, range, frequency, bias, level, speed and, if chosen, correction commands, with
 * pauses between them. An empty string skips its command.
 */
package st2830.functionThreads;

import selrodor.SerialPortHandler;

public class SetParameter extends Thread {

	SerialPortHandler spHandler;
	String func;
	String range; 
	String freq;
	String bias;
	String level;
	String level_unit;
	String speed;
	private boolean corr;

	public SetParameter(SerialPortHandler spHandler, String func, String range, String freq, String bias, String level,
			String level_unit, String speed, boolean corr) {
		this.spHandler = spHandler;
		this.func = func;
		this.range = range;
		this.freq = freq.replace(",", "."); // for european format
		this.bias = bias.replace(",", "."); // for european format
		this.level = level.replace(",", "."); // for european format
		this.level_unit = level_unit;
		this.speed = speed;
		this.corr = corr;
	}

	@Override
	public void run() {
		try {
			spHandler.sendSerialPort("FUNC:IMP " + func + "\n");
			sleep(300);
			// "AUTO" enables auto range; any other value gets an OHM suffix, e.g. "100" becomes
			// "FUNC:IMP:RANG 100OHM".
			if (range.equals("AUTO"))
				spHandler.sendSerialPort("FUNC:IMP:RANG:AUTO ON\n");
			else 
				spHandler.sendSerialPort("FUNC:IMP:RANG " + range + "OHM\n");
			sleep(300); 
			
			// The frequency is always taken as kHz.
			if (!freq.isEmpty())
				spHandler.sendSerialPort("FREQ " + freq + "KHZ\n");
			sleep(300);
			
			// Only the exact string "0" turns bias off; any other non-empty value, including
			// "0.0", turns bias on and sets the voltage. An empty string leaves bias unchanged.
			if (bias.equals("0")) {
				sleep(300);			
				spHandler.sendSerialPort("BIAS:STAT OFF\n");
			}
			else if (!bias.isEmpty()) {
				sleep(300);			
				spHandler.sendSerialPort("BIAS:STAT ON\n");
				spHandler.sendSerialPort("BIAS:VOLT " + bias + "\n");
			}
			sleep(300);
			
			// Any unit other than "V" is treated as current in milliamps.
			if (level_unit.equals("V")) {
				if (level.length() > 0)
					spHandler.sendSerialPort("VOLT " + level + "\n");
			}
			else {
				if (level.length() > 0)
					spHandler.sendSerialPort("CURR " + level + "MA\n");
			}
			sleep(300);
			spHandler.sendSerialPort("APER "+ speed + "\n");
			sleep(300);
			
			// Switches correction on and runs the open correction, with no pause after the last
			// command.
			if (corr) {
				spHandler.sendSerialPort("CORR:STAT 1\n");
				sleep(300);
				spHandler.sendSerialPort("CORR:OPEN:STAT 1\n");
				sleep(300);
				spHandler.sendSerialPort("CORR:OPEN\n");
			}
			
		} catch (InterruptedException e) {
		}
	}
}
