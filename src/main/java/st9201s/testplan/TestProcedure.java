/*
 * Runs a test plan on a background thread: for each test in the list it configures the connected
 * instrument over the serial port, polls it once per second while the test runs, and shows results
 * on the Display. AC, DC and IR tests each get a setDevParams method that sends the step settings,
 * followed by runTest. Comparator entries send no serial commands; instead they compare two
 * results already listed in the display's test table. Two flags end a polling loop: the run field,
 * set by startFETCH and cleared by stopFETCH, and the plan's own run flag. When the list is done
 * or the plan stops, the protocol dialog may be opened on the FX thread.
 */
package st9201s.testplan;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import st9201s.ST9201S;
import st9201s.TableValues;
import st9201s.display.Display;
import st9201s.display.testList.TestTableValue;
import st9201s.protocol.ExportSettings;
import st9201s.protocol.ProtocolDialog;
import st9201s.testplan.test.ACTest;
import st9201s.testplan.test.Comparator;
import st9201s.testplan.test.DCTest;
import st9201s.testplan.test.IRTest;
import st9201s.testplan.test.ITest;

import selrodor.SelroDor;
import selrodor.SerialPortHandler;

public class TestProcedure extends Thread {

    SerialPortHandler spHandler;
    List<ITest> testList;
    TableValues tblValues;
    /**
     * Polling flag for runTest; startFETCH sets it before each test and stopFETCH clears it, which
     * ends the current test's loop without stopping the whole plan.
     */
    boolean run = true;
    TestPlan tstPlan;
    final Display dsp;
    SelroDor stm;

    /**
     * Creates the TableValues shared with the display, passing it the port, the display and this
     * procedure, and registers it with the display so both use the same instance; setModInc(1.0,
     * 1.0) here matches the reset runTest performs after every test.
     */
    public TestProcedure(SerialPortHandler spHandler, Display dsp, List<ITest> testList, TestPlan tstPlan, SelroDor stm) {
        this.spHandler = spHandler;
        this.testList = testList;
        tblValues = new TableValues(spHandler, dsp, this);
        this.tstPlan = tstPlan;
        tblValues.setModInc(1.0, 1.0);
        this.dsp = dsp;
        this.stm = stm;
        dsp.setTableValues(tblValues);
        tblValues.setModUnit("s");
    }

    @Override
    public void run() {
        // Index of the current test on the display; it advances only after a test has finished its
        // one-second pause.
        int i = 0;
        for (ITest tstP : testList) {
            dsp.resetMaxVal();
            tblValues.setTestNr(i);
            try {
                // Re-arms the polling flag, since the previous test's loop may have ended through
                // stopFETCH.
                startFETCH();
                // Checked before each test: once the plan's run flag is cleared, the remaining
                // tests are skipped and the loop breaks.
                if (tstPlan.getRun()) {
                    if (tstP instanceof ACTest) {
                        tblValues.setFunc("I", "U");
                        sleep(100);
                        ACTest acTest = (ACTest) tstP;
                        setDevParamsAC(acTest);
                        // The time text must parse as a number; the same value decides in
                        // setDevParamsAC and in runTest how the end of the test is handled.
                        runTest(Double.parseDouble(acTest.getTime()));
                    } else if (tstP instanceof DCTest) {
                        tblValues.setFunc("I", "U");
                        sleep(100);
                        DCTest dcTest = (DCTest) tstP;
                        setDevParamsDC(dcTest);
                        runTest(Double.parseDouble(dcTest.getTime()));
                    } else if (tstP instanceof IRTest) {
                        tblValues.setFunc("R", "U");
                        sleep(100);
                        IRTest irTest = (IRTest) tstP;
                        setDevParamsIR(irTest);
                        runTest(Double.parseDouble(irTest.getTime()));
                    } else if (tstP instanceof Comparator) {
                        tblValues.setFunc("Deviation", "-");
                        Comparator cpTest = (Comparator) tstP;
                        TestTableValue ttValT1 = null;
                        TestTableValue ttValT2 = null;
                        // Looks up both referenced tests by name among the display's result rows;
                        // if several rows share a name, the last one wins.
                        for (TestTableValue ttVal : dsp.getTTValues()) {
                            if (ttVal.getName().equals(cpTest.getTest1())) {
                                ttValT1 = ttVal;
                            }
                            if (ttVal.getName().equals(cpTest.getTest2())) { // also the same test twice
                                ttValT2 = ttVal;
                            }
                        }
                        // A copy of i is needed because the lambdas below run later on the FX
                        // thread and may only capture effectively final locals.
                        int j = i;
                        if (ttValT1 != null && ttValT2 != null && compareTestResults(ttValT1, ttValT2, cpTest)) { // a test no longer in the plan fails
                            Platform.runLater(() -> {
                                dsp.pass(j);
                            });
                        } else {
                            Platform.runLater(() -> {
                                dsp.fail(j);
                            });
                        }
                    }
                    // One-second gap between tests; for a Comparator it is the only pause.
                    sleep(1000);
                    i++;
                } else {
                    break;
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(TestProcedure.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Queued on the FX thread once all tests ran or the plan stopped; the config file is read
        // fresh each time, and if it is missing or unreadable the error is logged and properties
        // stay empty, so no protocol dialog opens.
        Platform.runLater(() -> {
            Properties properties = new Properties();
            try ( BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
                properties.load(stream);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(SelroDor.class
                        .getName()).log(
                                Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ExportSettings.class
                        .getName()).log(
                                Level.SEVERE, null, ex);
            }
            if ("1".equals(properties.getProperty("autoDialog"))) {
                new ProtocolDialog(tstPlan, stm);
            }
        });
        // Cleared right after the dialog task is queued, not after that task runs or the dialog
        // closes.
        tstPlan.setRun(false);
    }

    /**
     * Polls the device once per second while both run and the plan's run flag are true, then winds
     * down. For times under 999 s the counted seconds are never compared to testTime, so the loop
     * exits only when stopFETCH or the plan clears its flag. The cleanup after the loop runs in
     * the order shown: stop fetching, reset table values, restore the 1.0 increments and send the
     * stop command, so the next test starts from the same table state.
     */
    public void runTest(double testTime) {
        try {
            tblValues.startFetch();
            spHandler.sendSerialPort(":SOUR:SAFE:START\n");
            double i = 0.0;
            while (run && tstPlan.getRun()) {
                spHandler.sendSerialPort(":TEST:FETCH2?\n");
                sleep(1000);
                i = i + 1.0;
                // times of 999 s or more run on the device without limit, so the end is counted here
                if (testTime >= 999) {
                    // Example: testTime 1000 posts the pass once i reaches 1001, about 1001
                    // one-second polls after the start, then breaks to the cleanup below.
                    if (i > testTime) {
                        Platform.runLater(() -> {
                            dsp.pass(tblValues.getTestNr());
                        });
                        break;
                    }
                }
            }
            tblValues.stopFetch();
            tblValues.resetValues();
            tblValues.setModInc(1.0, 1.0);
            spHandler.sendSerialPort(":SOUR:SAFE:STOP\n");
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Only clears the flag; the running loop notices it after its current one-second sleep.
     */
    public void stopFETCH() {
        run = false;
    }

    public void startFETCH() {
        run = true;
    }

    /**
     * Configures step 1 as an AC test: ALLSET3 first, followed by a 300 ms pause, then one command
     * per setting with 100 ms between them. Both current limits are divided by 1000 before
     * sending, so a limit typed as 5 goes out as 0.005. With ramp off, rise and fall are sent as
     * 0. An interrupt logs the exception and abandons the remaining commands.
     */
    private void setDevParamsAC(ACTest acTest) {
        try {
            spHandler.sendSerialPort(":ALLSET3 1,0,0,0,0,0,0,0,0,0,0,0\n");
            sleep(300);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:LEV " + acTest.getVoltage() + "\n");
            sleep(100);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:LIM:HIGH " + Double.parseDouble(acTest.getCurHiLim()) / 1000 + "\n");
            sleep(100);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:LIM:LOW " + Double.parseDouble(acTest.getCurLoLim()) / 1000 + "\n");
            sleep(100);
            if (acTest.isRamp()) {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:RAMP " + acTest.getRise() + "\n");
                sleep(100);
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:FALL " + acTest.getFall() + "\n");
                sleep(100);
            } else {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:RAMP 0\n");
                sleep(100);
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:FALL 0\n");
                sleep(100);
            }
            // Same 999 threshold as runTest: for example 1200 sends 0, while 60 is sent as typed.
            if (Double.parseDouble(acTest.getTime()) >= 999) {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:TEST 0\n");
            } else {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:TIME:TEST " + acTest.getTime() + "\n");
            }
            sleep(100);
            if (acTest.isFrq()) {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:FREQ 50\n");
            } else {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:FREQ 60\n");
            }
            sleep(100);
            // Channels are numbered from 1 in list order; a null entry is sent as LOW, so a list
            // of three with the middle one null sends channel 2 as LOW.
            int i = 1;
            for (String ch : acTest.getChannel()) {
                if (ch != null) {
                    spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:CHAN " + i + ":" + ch + "\n");
                } else {
                    spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:AC:CHAN " + i + ":LOW" + "\n");
                }
                sleep(100);
                i++;
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(ST9201S.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends the same sequence as setDevParamsAC, but with DC commands, a different first ALLSET3
     * value and no frequency setting. Limits are again divided by 1000, a time of 999 or more
     * sends 0, and an extra 100 ms pause follows the channels.
     */
    private void setDevParamsDC(DCTest dcTest) {
        try {
            spHandler.sendSerialPort(":ALLSET3 2,0,0,0,0,0,0,0,0,0,0,0\n");
            sleep(300);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:LEV " + dcTest.getVoltage() + "\n");
            sleep(100);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:LIM:HIGH " + Double.parseDouble(dcTest.getCurHiLim()) / 1000 + "\n");
            sleep(100);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:LIM:LOW " + Double.parseDouble(dcTest.getCurLoLim()) / 1000 + "\n");
            sleep(100);
            if (dcTest.isRamp()) {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:RAMP " + dcTest.getRise() + "\n");
                sleep(100);
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:FALL " + dcTest.getFall() + "\n");
                sleep(100);
            } else {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:RAMP 0\n");
                sleep(100);
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:FALL 0\n");
                sleep(100);
            }
            if (Double.parseDouble(dcTest.getTime()) >= 999) {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:TEST 0\n");
            } else {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:TEST " + dcTest.getTime() + "\n");
            }
            sleep(100);
            int i = 1;
            for (String ch : dcTest.getChannel()) {
                if (ch != null) {
                    spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:CHAN " + i + ":" + ch + "\n");
                    // Non-null channel commands are also echoed to standard output.
                    System.out.println(":SOUR:SAFE:STEP 1:DC:CHAN " + i + ":" + ch + "\n");
                } else {
                    spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:CHAN " + i + ":LOW" + "\n");
                }
                sleep(100);
                i++;
            }
            sleep(100);
        } catch (InterruptedException ex) {
            Logger.getLogger(ST9201S.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same sequence for IR: the resistance limits from getrHiLim and getrLoLim are also divided by
     * 1000, so 200 becomes 0.2, and there is no frequency command.
     */
    private void setDevParamsIR(IRTest irTest) {
        try {
            spHandler.sendSerialPort(":ALLSET3 3,0,0,0,0,0,0,0,0,0,0\n");
            sleep(300);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:LEV " + irTest.getVoltage() + "\n");
            sleep(100);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:LIM:HIGH " + Double.parseDouble(irTest.getrHiLim()) / 1000 + "\n");
            sleep(100);
            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:LIM:LOW " + Double.parseDouble(irTest.getrLoLim()) / 1000 + "\n");
            sleep(100);
            if (irTest.isRamp()) {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:RAMP " + irTest.getRise() + "\n");
                sleep(100);
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:FALL " + irTest.getFall() + "\n");
                sleep(100);
            } else {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:RAMP 0\n");
                sleep(100);
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:FALL 0\n");
                sleep(100);
            }
            if (Double.parseDouble(irTest.getTime()) >= 999) {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:TEST 0\n");
            } else {
                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:TIME:TEST " + irTest.getTime() + "\n");
            }
            sleep(100);
            int i = 1;
            for (String ch : irTest.getChannel()) {
                if (ch != null) {
                    spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:CHAN " + i + ":" + ch + "\n");
                    System.out.println(":SOUR:SAFE:STEP 1:IR:CHAN " + i + ":" + ch + "\n");
                } else {
                    spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:CHAN " + i + ":LOW" + "\n");
                }
                sleep(100);
                i++;
            }
            sleep(100);
        } catch (InterruptedException ex) {
            Logger.getLogger(ST9201S.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads both displayed results, keeps only digits, dots and commas, and parses them as v1 and
     * v2. The test passes when v1 - v2 lies within plus or minus v1 / 100 * delta, so the
     * difference may be at most delta percent of v1. The first branch covers v1 >= v2 and the
     * second v1 < v2. In every branch the display shows (v2 - v1) / v1 * 100 with four decimals,
     * followed by " %". Example: v1 100, v2 103, delta 5 gives a difference of -3, within -5, so
     * it returns true and shows 3.0000 %.
     */
    public boolean compareTestResults(TestTableValue t1, TestTableValue t2, Comparator cp) {
        // Locale.ENGLISH fixes the decimal separator to a dot regardless of the default locale.
        DecimalFormat f = new DecimalFormat("#0.0000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        // Writes both raw values to standard output before comparing.
        System.out.println(t1.getValue() + " und " + t2.getValue());
        if (Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))
                - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))
                <= (Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))
                / (double) 100)
                * Double.parseDouble(cp.getDelta())
                && Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))
                - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))
                >= 0) {
            Platform.runLater(() -> {
                System.out.println("<=");
                dsp.setDisplayPrarams("", "", String.valueOf(f.format(-((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))) / ((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) / 100))))) + " %");
            });
            return true;
        } else if (Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))
                - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))
                >= -((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))
                / (double) 100)
                * Double.parseDouble(cp.getDelta()))
                && Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))
                - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))
                < 0) {
            Platform.runLater(() -> {
                System.out.println(">=");
                dsp.setDisplayPrarams("", "", String.valueOf(f.format(-((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))) / ((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) / 100))))) + " %");
            });
            return true;
        } else {
            // Outside the band: for v1 100, v2 110 and delta 5 the difference -10 is below -5, so
            // false is returned and 10.0000 % is shown; either way the display update is queued on
            // the FX thread.
            if (Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))
                    - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))
                    > 0) {
                Platform.runLater(() -> {
                    dsp.setDisplayPrarams("", "", String.valueOf(f.format(-((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))) / ((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) / 100))))) + " %");
                });
            } else {
                Platform.runLater(() -> {
                    dsp.setDisplayPrarams("", "", String.valueOf(f.format(-((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))) / ((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) / 100))))) + " %");
                });
            }
            return false;
        }
    }
}
