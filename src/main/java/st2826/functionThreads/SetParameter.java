/*
 * Sends one set of measurement settings to the instrument in a fixed order: function, range,
 * frequency, bias, level and aperture speed. A 100 ms pause separates each command, and commas in
 * numeric fields are turned into decimal points.
 */
package st2826.functionThreads;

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

    public SetParameter(SerialPortHandler spHandler, String func, String range, String freq, String bias, String level, String level_unit, String speed) {
        this.spHandler = spHandler;
        this.func = func;
        this.range = range;
        this.freq = freq;
        this.bias = bias;
        this.level = level;
        this.level_unit = level_unit;
        this.speed = speed;
    }

    @Override
    public void run() {

        try {
            spHandler.sendSerialPort("FUNC:IMP " + func + "\n");
            // An interrupt during any pause ends the thread silently, with the remaining settings
            // unsent.
            sleep(100);
            // "AUTO" turns on auto-ranging. Any other value is sent as a resistance, so "1,5"
            // becomes "FUNC:IMP:RANG 1.5OHM".
            if (range.equals("AUTO")) {
                spHandler.sendSerialPort("FUNC:IMP:RANG:AUTO ON\n");
            } else {
                spHandler.sendSerialPort("FUNC:IMP:RANG " + range.replace(',', '.') + "OHM\n");
            }
            sleep(100);
            // The frequency is always sent in kHz.
            spHandler.sendSerialPort("FREQ " + freq.replace(',', '.') + "KHZ\n");
            sleep(100);
            spHandler.sendSerialPort("BIAS:VOLT " + bias.replace(',', '.') + "\n");
            sleep(100);
            // Only exactly "V" selects a voltage level; any other unit sends the level as a
            // current in mA.
            if (level_unit.equals("V")) {
                spHandler.sendSerialPort("VOLT " + level.replace(',', '.') + "\n");
            } else {
                spHandler.sendSerialPort("CURR " + level.replace(',', '.') + "MA\n");
            }
            sleep(100);
            spHandler.sendSerialPort("APER " + speed + "\n");

        } catch (InterruptedException ex) {
        }
    }
}
