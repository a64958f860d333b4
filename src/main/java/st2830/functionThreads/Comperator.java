/*
 * Sets up and runs one comparator (bin-sorting) measurement on its own thread. It sends a fixed
 * sequence of text commands through the serial handler: bus trigger, comparator on, clear the
 * bins, tolerance mode, swap, nominal value and one limit pair per bin. It then fires a single
 * trigger, asks for the result and returns the trigger source to internal. Last, it calls
 * tblValues.stopFetch(). Pauses between commands keep them apart on the serial line.
 */
package st2830.functionThreads;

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
	
	public Comperator(SerialPortHandler spHandler, TableValues tblValues, 
			String mode, ObservableList<BinEntry> binList,String nom, boolean swap) {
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
			// Waits 2.1 s before sending the first command.
			sleep(2100);
			spHandler.sendSerialPort("TRIG:SOUR BUS\n");
			sleep(300);
			spHandler.sendSerialPort("COMP ON\n");
			sleep(300);
			spHandler.sendSerialPort("COMP:BIN:CLE\n");
			sleep(300);
			if (mode.equals("%"))
				spHandler.sendSerialPort("COMP:MODE PTOL\n");
			else 
				spHandler.sendSerialPort("COMP:MODE ATOL\n");
			sleep(300);	
			if (swap)
				spHandler.sendSerialPort("COMP:SWAP ON\n");
			else
				spHandler.sendSerialPort("COMP:SWAP OFF\n");
			sleep(300);	
			
			System.err.println("nom:" + nom);
			// An empty nominal string is sent as 0, so the instrument always receives a nominal
			// value.
			if (nom.length()>0)
				spHandler.sendSerialPort("COMP:TOL:NOM " + nom + "\n");
			else
				spHandler.sendSerialPort("COMP:TOL:NOM 0\n");
			sleep(300);
			
			// Each entry becomes one command, e.g. bin 1 with limits -5 and 5 gives "COMP:TOL:BIN1
			// -5,5", in the list's order.
			for (BinEntry binEntry :binList) {
				spHandler.sendSerialPort("COMP:TOL:BIN" + binEntry.getBinNo() + " " 
						+ binEntry.getLowLimit() + "," 
						+ binEntry.getHighLimit() + "\n");
				sleep(300);			
			}
			
			spHandler.sendSerialPort("TRIG\n");
			sleep(300);
			spHandler.sendSerialPort("FETC?\n");
			sleep(300);
			spHandler.sendSerialPort("TRIG:SOUR INT\n");
			sleep(500);
			// If the thread is interrupted, the empty catch skips the remaining commands and this
			// call.
			tblValues.stopFetch();

		} catch (InterruptedException e) {
		}
	}
}
