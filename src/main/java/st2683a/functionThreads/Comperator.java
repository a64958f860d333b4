/*
 * Runs a one-shot comparator test on a serial-connected instrument. It sets the trigger to bus and
 * turns on the comparator, the measurement page and the PLIM setting. It then writes one bin-limit
 * command for each entry in binList, triggers once and sends FETC?. Last, it restores the HOLD
 * trigger source and tells tblValues to stop fetching. The commands are sent one after another,
 * with fixed sleeps between them to pace the device.
 */
package st2683a.functionThreads;

import javafx.collections.ObservableList;

import st2683a.TableValues;

import selrodor.SerialPortHandler;
import selrodor.tableValue.BinEntry;

public class Comperator extends Thread{

    SerialPortHandler spHandler;
    private final TableValues tblValues;
    String mode;
    ObservableList<BinEntry> binList;

    public Comperator(SerialPortHandler spHandler, TableValues tblValues, String mode, ObservableList<BinEntry> binList){
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        this.mode = mode;
        this.binList = binList;
    }

    @Override
    public void run() {
        try {
            spHandler.sendSerialPort("TRIG:SOUR BUS\n");
            sleep(100);
            spHandler.sendSerialPort("COMP:FUNC ON\n");
            sleep(100);
            spHandler.sendSerialPort("DISP:PAGE MEAS\n");
            sleep(100);

            spHandler.sendSerialPort("COMP:PLIM ON\n");
            sleep(100);

            // The match is exact and case-sensitive, so any other mode string takes the current
            // branch.
            if(mode.equals("Resistance")){
                spHandler.sendSerialPort("COMP:ITEM RES\n");
                sleep(100);
                for(BinEntry binEntry: binList){
                    // Each entry becomes a line such as "COMP:RES:BIN1 10,20" when its bin number
                    // is 1 and its limits are 10 and 20; an empty list sends no bin commands.
                    spHandler.sendSerialPort("COMP:RES:BIN"+binEntry.getBinNo()+" "+binEntry.getLowLimit()+","+binEntry.getHighLimit()+"\n");
                    sleep(100);
                }
            }
            else{
                for(BinEntry binEntry: binList){
                    // Unlike the resistance branch, the item command is sent once for each bin, so
                    // an empty list sends no item command at all.
                    spHandler.sendSerialPort("COMP:ITEM CURR\n");
                    sleep(100);
                    spHandler.sendSerialPort("COMP:CURR:BIN"+binEntry.getBinNo()+" "+binEntry.getLowLimit()+","+binEntry.getHighLimit()+"\n");
                    sleep(100);
                }
            }



            spHandler.sendSerialPort("TRIG\n");
            // The two-second wait gives the triggered measurement time to finish before the result
            // is fetched.
            sleep(2000);
            spHandler.sendSerialPort("FETC?\n");
            sleep(500);
            spHandler.sendSerialPort("DISC\n");
            sleep(200);
            spHandler.sendSerialPort("TRIG:SOUR HOLD\n");
            // This is reached only if no sleep is interrupted; an interrupt skips the remaining
            // commands and stopFetch without any notice.
            tblValues.stopFetch();
        } catch (InterruptedException ignored) {
        }
    }
}
