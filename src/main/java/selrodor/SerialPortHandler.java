package selrodor;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TooManyListenersException;

public class SerialPortHandler {

    public Boolean serialPortOpen = false;
    CommPortIdentifier serialPortId;
    Enumeration enumComm;
    SerialPort serialPort;
    OutputStream outputStream;
    InputStream inputStream;
    StringBuffer input = new StringBuffer();
    ArrayList<String> inputDataArr = new ArrayList<String>();
    private static int baudrate = 115200;
    private static final int dataBits = SerialPort.DATABITS_8;
    private static final int stopBits = SerialPort.STOPBITS_1;
    private static final int parity = SerialPort.PARITY_NONE;

    public SerialPortHandler() {
    }

    public void openSerialPort(String _portName) {
        Boolean foundPort = false;

        //Ist bereits ein Port geöffnet, wird abgebrochen.
        //Außerdem wird zur Sicherheit noch ein Abgleich durchgeführt, ob der ausgewählte Port auch wirklich im System vorhanden ist
        if (serialPortOpen == true) {
            // A handler holds one port at a time; closeSerialPort must run before another can be
            // opened.
            return;
        }

        enumComm = CommPortIdentifier.getPortIdentifiers();
        while (enumComm.hasMoreElements()) {
            serialPortId = (CommPortIdentifier) enumComm.nextElement();

            // serialPortId keeps the matching identifier after the break, and open uses it below.
            if (_portName.contentEquals(serialPortId.getName())) {
                foundPort = true;
                break;
            }
        }

        if (foundPort == false) {
            return;
        }

        //Der ausgewählte Port wird geöffnet, sofern der Port noch nicht in Benutzung ist.
        try {
            // The first argument is the owner name; the call waits up to 500 ms for the port to be
            // released.
            serialPort = (SerialPort) serialPortId.open("Oeffnen und Senden", 500);
        } catch (PortInUseException e) {
            return; // held by another program: the port stays closed
        }

        //Hier wird ein OutputStream zum senden von Daten eingerichtet
        try {
            outputStream = serialPort.getOutputStream();
        } catch (IOException e) {
        }

        //Hier wird ein InputStream zum Empfangen von Daten eingerichtet
        try {
            inputStream = serialPort.getInputStream();
        } catch (IOException e) {
        }
        try {
            //Hier wird ein Eventlistener eingerichtet, welcher immer wenn neue Daten am Port liegen diese aus dem InputStream einließt
            serialPort.addEventListener(new serialPortEventListener());
        } catch (TooManyListenersException e) {
        }

        //Automatisches vorhandensein von neuen Daten am Port anzeigen lassen (Siehe serialEvent())
        serialPort.notifyOnDataAvailable(true);

        try {
            // The baud rate is read only here, so a call to setBaudRate takes effect on the next
            // open.
            serialPort.setSerialPortParams(baudrate, dataBits, stopBits,
                    parity);
        } catch (UnsupportedCommOperationException e) {
        }

        serialPortOpen = true;

    }

    public void closeSerialPort() {

        if (serialPortOpen == true) {
            serialPort.close();
            // Resetting the flag lets openSerialPort open a port again.
            serialPortOpen = false;
        }
    }

    public ArrayList<String> refreshSerialPort() {
        ArrayList<String> ports = new ArrayList<String>();

        //Hier werden alle verfügbaren Com Ports gesucht
        enumComm = CommPortIdentifier.getPortIdentifiers();
        while (enumComm.hasMoreElements()) {
            serialPortId = (CommPortIdentifier) enumComm.nextElement();

            //Wenn der Port kein Seriellerport ist, wird er ignoriert
            if (serialPortId.getPortType() != CommPortIdentifier.PORT_SERIAL) {
                continue;
            }

            ports.add(serialPortId.getName());
        }

        return ports;
    }

    public void sendSerialPort(String message) {
        if (serialPortOpen == false) {
            return;
        }

        try {
            // No line ending is appended; the caller supplies any terminator.
            outputStream.write(message.getBytes());
        } catch (IOException e) {
        }
    }

    protected class serialPortEventListener implements SerialPortEventListener {

        //Beim Empfang von Daten wird je nach Art des Events die passende Methode ausgeführt:
        @Override
        public void serialEvent(SerialPortEvent inputData) {
            // Only data-available notification is enabled at open, so other event types fall
            // through unhandled.
            switch (inputData.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE:
                    serialPortDataAvailable();
                    break;

            }
        }
    }

    private void serialPortDataAvailable() {//Wenn Daten am Seriell Port empfangen werden, werden diese hier aus dem InputStream gelesen
        try {
            // At most 150 bytes are read per pass; the loop keeps reading while more are
            // available.
            byte[] dataBytes = new byte[150]; //Buffergröße
            String temp;
            int num; // Anzahl Zeichen

            while (inputStream.available() > 0) {//Solange der Inputstream Daten bereit vorliegen hat, wird die Schleife durchlaufen
                num = inputStream.read(dataBytes, 0, dataBytes.length);//Zeichen werden gelesen, deren Anzahl wird ermittelt.
                temp = new String(dataBytes, 0, num);
                input.append(temp);  //die ermittelten Zeichen werden dem String input angehängt
                // Chunks build up in input across events; only once the text ends in "\n" or
                // "\n\r" is it handed on, so a partial line waits for the next event.
                if (input.toString().endsWith("\n")
                    || input.toString().endsWith("\n\r")) { //wenn der String input mit "\n" endet, werden die Eingangsdaten aufbereitet
                    
                    filterStream(input.toString());
                }
            }
        } catch (IOException e) {
        }
    }

    private void filterStream(String input_temp) {
        // The buffer is emptied first, so bytes read after this start a new message instead of
        // repeating lines already stored.
        input = new StringBuffer();
        System.out.println(input_temp); //Zum debuggen

        // Split drops trailing empty strings, so "a\nb\n" adds two entries, "a" and "b".
        String[] inputDataArr_temp = input_temp.split("\n");
        inputDataArr.addAll(Arrays.asList(inputDataArr_temp));
    }

    public ArrayList<String> getValues() {
        return new ArrayList<>(inputDataArr); // a copy: the port's listener adds to the list while a reader goes through it
    }
    
    public void resetValues() {
        inputDataArr = new ArrayList<>();
    }

    public static void setBaudRate(int new_baudrate) {
        // Zero is ignored and the previous rate kept; the rate is static and shared by every
        // handler.
        if (new_baudrate == 0) {
            return;
        }
        
        baudrate = new_baudrate;
    }
    
    public static int getBaudRate() {
        return baudrate;
    }

}
