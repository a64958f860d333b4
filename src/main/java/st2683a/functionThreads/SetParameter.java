/*
 * Sends a fixed set of measurement settings to the instrument over the serial port. These are
 * output voltage, a manual or automatic range, averaging, speed and the MIRE value. Each command
 * is followed by a 100 ms pause, and an interrupt ends the sequence silently at that point.
 */
package st2683a.functionThreads;

import selrodor.SerialPortHandler;

//Thread to send commands that are static

public class SetParameter extends Thread{

    SerialPortHandler spHandler;
    String outVolt;
    String range;
    boolean rangeSet;
    String average;
    String speed;
    String rI;

    public SetParameter(SerialPortHandler spHandler, String outVolt, String range, boolean rangeSet, String average, String speed, String rI){
        this.spHandler = spHandler;
        this.outVolt = outVolt;
        this.range = range;
        this.rangeSet = rangeSet;
        this.average = average;
        this.speed = speed;
        this.rI = rI;

    }

    @Override
    public void run() {
        try {
            spHandler.sendSerialPort("FUNC:OVOL "+outVolt+"\n");
            sleep(100);
            // With rangeSet true, auto-ranging is turned off before the given range is applied;
            // otherwise range is ignored and auto-ranging is turned on.
            if (rangeSet) {
                spHandler.sendSerialPort("FUNC:RANG:AUTO OFF\n");
                sleep(100);
                // The micro sign is swapped for a plain u, so a range such as "100µA" is sent as
                // "100uA".
                spHandler.sendSerialPort("FUNC:RANG "+range.replace('\u00B5', 'u')+"\n");
            } else {
                spHandler.sendSerialPort("FUNC:RANG:AUTO ON\n");
            }
            // This pause follows whichever range branch ran, so both paths wait before the
            // averaging command.
            sleep(100);
            spHandler.sendSerialPort("FUNC:AVER " + average+"\n");
            sleep(100);
            spHandler.sendSerialPort("FUNC:MSP " + speed+"\n");
            sleep(100);
            spHandler.sendSerialPort("FUNC:MIRE " + rI+"\n");

        }catch(InterruptedException ignored){}
    }
}
