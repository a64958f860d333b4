/*
 * Sends one set of measurement settings to the device as text commands, in a fixed order with
 * short pauses between them, then ends. The function, range, frequency, bias, level and speed
 * strings are inserted exactly as given. Only range, level_unit and corr choose between different
 * commands. An interrupt during any pause skips the remaining commands.
 */
package st2832a.functionThreads;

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

    public SetParameter(SerialPortHandler spHandler, String func, String range, String freq, String bias, String level, String level_unit, String speed, boolean corr) {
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

    @Override
    public void run() {
        try {
            spHandler.sendSerialPort("FUNC:IMP " + func + "\n");
            sleep(100);
            // "AUTO" turns auto-ranging on. Any other value is sent as a fixed range with an OHM
            // suffix.
            if (range.equals("AUTO"))
                spHandler.sendSerialPort("FUNC:IMP:RANG:AUTO ON\n");
            else spHandler.sendSerialPort("FUNC:IMP:RANG " + range + "OHM\n");
            sleep(100);
            // The frequency is always sent in kHz, so "1" means 1 kHz.
            spHandler.sendSerialPort("FREQ " + freq + "KHZ\n");
            sleep(100);
            spHandler.sendSerialPort("BIAS:VOLT " + bias + "\n");
            sleep(100);
            // A unit of "V" sends a voltage level. Any other unit sends a current level in mA.
            if (level_unit.equals("V"))
                spHandler.sendSerialPort("VOLT " + level + "\n");
            else
                spHandler.sendSerialPort("CURR " + level + "MA\n");
            sleep(100);
            spHandler.sendSerialPort("APER " + speed + "\n");
            sleep(200);
            // When corr is true, correction and open correction are switched on and then an open
            // correction is started. When it is false, both are switched off.
            if (corr) {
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
        } catch (InterruptedException ignored) {

        }
    }


}
