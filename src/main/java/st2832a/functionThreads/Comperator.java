/*
 * Runs on its own thread and sends the constructor's settings to the device over the serial
 * handler as newline-terminated text commands, pausing after each write. It switches to bus
 * triggering, sets up the comparator and its bins, takes one triggered reading and then returns to
 * internal triggering. It calls stopFetch on the shared TableValues at the end. An interrupt
 * during any sleep ends run at once, skipping the remaining commands and stopFetch.
 */
package st2832a.functionThreads;

import javafx.collections.ObservableList;

import st2832.TableValues;

import selrodor.SerialPortHandler;
import selrodor.tableValue.BinEntry;

public class Comperator extends Thread {
    SerialPortHandler spHandler;
    private final TableValues tblValues;
    String mode;
    ObservableList<BinEntry> binList;
    String nom;
    boolean swap;

    public Comperator(SerialPortHandler spHandler, TableValues tblValues, String mode, ObservableList<BinEntry> binList, String nom, boolean swap) {
        this.spHandler = spHandler;
        this.tblValues = tblValues;
        this.mode = mode;
        this.nom = nom;
        this.binList = binList;
        this.swap = swap;
    }

    @Override
    public void run() {
        try {
            sleep(500);
            spHandler.sendSerialPort("TRIG:SOUR BUS\n");
            sleep(100);
            spHandler.sendSerialPort("COMP ON\n");
            sleep(100);
            spHandler.sendSerialPort("COMP:BIN:CLE\n");
            sleep(100);
            // A mode of exactly "%" selects PTOL. Any other string, including an empty one,
            // selects ATOL.
            if (mode.equals("%"))
                spHandler.sendSerialPort("COMP:MODE PTOL\n");
            else
                spHandler.sendSerialPort("COMP:MODE ATOL\n");
            sleep(100);
            if (swap)
                spHandler.sendSerialPort("COMP:SWAP ON\n");
            else
                spHandler.sendSerialPort("COMP:SWAP OFF\n");
            sleep(100);
            // The nominal value is sent exactly as given, with no formatting. An empty string
            // sends a nominal of 0 instead.
            if (!nom.isEmpty()) {
                spHandler.sendSerialPort("COMP:TOL:NOM " + nom + "\n");
                System.out.println("nom: " + nom);
            } else spHandler.sendSerialPort("COMP:TOL:NOM 0\n");
            sleep(100);
            // Each bin becomes one command in list order. For example, bin 2 with limits -5 and 5
            // is sent as "COMP:TOL:BIN2 -5,5".
            for (BinEntry binEntry : binList) {
                spHandler.sendSerialPort("COMP:TOL:BIN" + binEntry.getBinNo() + " " + binEntry.getLowLimit() + "," + binEntry.getHighLimit() + "\n");
                sleep(100);
            }
            spHandler.sendSerialPort("TRIG\n");
            sleep(100);
            // The FETC? reply is not read here. This thread only waits 200 ms for it before
            // restoring internal triggering.
            spHandler.sendSerialPort("FETC?\n");
            sleep(200);
            spHandler.sendSerialPort("TRIG:SOUR INT\n");
            tblValues.stopFetch();

        } catch (InterruptedException ignored) {

        }
    }
}
