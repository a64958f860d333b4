/*
 * Runs a list of tests one after another on a background thread against an instrument reached
 * through a serial port, and reports the results to the display. For each AC or DC test it sends
 * the step setup commands, then starts the output and polls readings every half second for the
 * test's total time. A Comparator entry instead checks two earlier results on the display against
 * a percentage tolerance and marks the test as passed or failed. The loop stops early when the
 * plan's run flag goes false; at the end the plan is marked as not running and, if configured, a
 * protocol dialog opens. UI work is handed to the JavaFX thread with Platform.runLater.
 */
package st9320.testplan;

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

import st9320.ST9320;
import st9320.TableValues;
import st9320.display.Display;
import st9320.display.testList.TestTableValue;
import st9320.protocol.ExportSettings;
import st9320.protocol.ProtocolDialog;
import st9320.testplan.test.ACTest;
import st9320.testplan.test.Comparator;
import st9320.testplan.test.DCTest;
import st9320.testplan.test.IRTest;
import st9320.testplan.test.ITest;

import selrodor.SelroDor;
import selrodor.SerialPortHandler;


public class TestProcedure extends Thread{
    
    SerialPortHandler spHandler;
    List<ITest> testList;
    TableValues tblValues;
    /**
     * Per-test polling flag: runTest loops only while it is true. stopFETCH clears it and run sets
     * it again before each test, so a stop ends only the current test.
     */
    boolean run=true;
    /**
     * Its run flag stops the whole plan: it is checked before each test and on every poll, and set
     * false when run ends.
     */
    TestPlan tstPlan;
    final Display dsp;
    SelroDor stm;
    
    /**
     * Only sets things up; the caller must start the thread. The TableValues object receives this
     * instance and is registered with the display, so all three share it.
     */
    public TestProcedure(SerialPortHandler spHandler,Display dsp,List<ITest> testList,TestPlan tstPlan,SelroDor stm){
      this.spHandler=spHandler;
      this.testList=testList;
      tblValues=new TableValues(spHandler,dsp,this);
      this.tstPlan=tstPlan;
      tblValues.setModInc(0, 0.5);
      this.dsp=dsp;
      this.stm=stm;
      dsp.setTableValues(tblValues);
      tblValues.setModUnit("s");
    }
    @Override
    public void run(){
      // Test number passed to the display. It advances only after a test's one-second pause, so
      // the number of an interrupted test is reused by the next one.
      int i=0;
      for(ITest test:testList){
           
           dsp.resetMaxVal();
           tblValues.setTestNr(i); 
        try {
            // Re-arms the polling flag in case stopFETCH ended the previous test.
            startFETCH();          
            // A cleared plan flag breaks out before the next test and skips the rest of the list.
            if(tstPlan.getRun()==true){
                if(test instanceof ACTest){  
                      tblValues.setFunc("I","U");
                      ACTest temp = (ACTest)test;
                      sleep(100);
                      setDevParamsAC((ACTest)test);
                      
                      // Total seconds are the test time plus rise and fall, when ramping is on and
                      // those fields are neither empty nor "0". For example, time "10", rise "2"
                      // and fall "3" with ramp give 15. The time field must parse as an integer.
                      int time = Integer.parseInt(temp.getTime());
                        System.err.println('"' + temp.getRise() + '"');
                        if(!"".equals(temp.getRise())&&!"0".equals(temp.getRise())&&temp.isRamp()){
                            
                           time=time+Integer.parseInt(temp.getRise());
                        }
                        if(!"".equals(temp.getFall())&&!"0".equals(temp.getFall())&&temp.isRamp()){
                           time=time+Integer.parseInt(temp.getFall()); 
                        }
                      runTest(time);
                
                }else if(test instanceof DCTest){
                       tblValues.setFunc("I","U");
                       DCTest temp = (DCTest)test;
                       sleep(100);
                       setDevParamsDC((DCTest)test);
                      
                       int time = Integer.parseInt(temp.getTime());
                        if(!"".equals(temp.getRise())&&!"0".equals(temp.getRise())&&temp.isRamp()){
                           time=time+Integer.parseInt(temp.getRise());
                        }
                        if(!"".equals(temp.getFall())&&!"0".equals(temp.getFall())&&temp.isRamp()){
                           time=time+Integer.parseInt(temp.getFall()); 
                        }
                       runTest(time);
               }else if(test instanceof Comparator){
                    tblValues.setFunc("Deviation","-");
                    Comparator cpTest= (Comparator)test;
                    TestTableValue ttValT1=null;
                    TestTableValue ttValT2=null;
                    
                   // Matches by name over every row shown; when names repeat, the last matching
                   // row wins.
                   for(TestTableValue ttVal:dsp.getTTValues()){
                       if(ttVal.getName().equals(cpTest.getTest1())){  
                           ttValT1=ttVal;
                       }
                       if(ttVal.getName().equals(cpTest.getTest2())){ // also the same test twice
                           ttValT2=ttVal;
                       }
                   }
                   
                   // Effectively final copy of i, needed by the lambdas below.
                   int j=i;
                   
                    if(ttValT1 != null && ttValT2 != null && compareTestResults(ttValT1, ttValT2, cpTest)){ // a test no longer in the plan fails
                         
                         Platform.runLater(() -> dsp.pass(j));
                     }else{
                         Platform.runLater(() -> dsp.fail(j));
                     }
                   
                }
                   
                  // This pause between tests is also taken after a Comparator and after any test
                  // type that has no branch here.
                  sleep(1000);
                  i++;
              }else{
              break;
              }
            } catch (InterruptedException ex) {
                Logger.getLogger(TestProcedure.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
      // The config file is read relative to the working directory. If it cannot be read, the
      // properties stay empty and no dialog opens, since autoDialog must be exactly "1".
      Platform.runLater(() -> {
          Properties properties=new Properties();
          try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
                 properties.load(stream);          
             } catch (FileNotFoundException ex) {
                 Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
             } catch (IOException ex) {
                 Logger.getLogger(ExportSettings.class.getName()).log(Level.SEVERE, null, ex);
             }
            if("1".equals(properties.getProperty("autoDialog"))){
            new ProtocolDialog(tstPlan,stm);
            }
        });
      // This runs on this thread right away, so it can take effect before the queued block above
      // runs.
      tstPlan.setRun(false);
   }
  /**
   * Blocks for about sec seconds: it starts the output, polls with FETCH?, then stops the output
   * and tells TableValues whether the full time ran. Example: sec 15 becomes 30; the loop polls
   * while time <= 30, which is 31 polls, ends with time 31 and reports true. If stopFETCH ends it
   * after 10 polls, time is 10 and false is reported. A sec of 0 still polls once.
   */
  public void runTest(int sec){
      // polled every 500 ms, so two iterations per second
      sec=sec*2;
      int time=0;
      try {
            tblValues.startFetch();
            spHandler.sendSerialPort("FUNC:START\n");
            while(run && tstPlan.getRun() && time<=sec){
                   spHandler.sendSerialPort("FETCH?\n");
                   //TODO Schauen ob das mit sleep wirklich gut ist
                   sleep(500);
                   time++;
             }if(time>=sec){
                 tblValues.stopFetch(true);
             }else{
                 tblValues.stopFetch(false);
             }
            // Restores the TableValues setup from the constructor for the next test.
            tblValues.resetValues();
            tblValues.setModInc(0,0.5);
          
            spHandler.sendSerialPort("FUNC:STOP\n");
            
        } catch (InterruptedException ex) {     
            tblValues.stopFetch(false); // the output goes off as after a stop
            spHandler.sendSerialPort("FUNC:STOP\n");
        }
    }
   /**
    * Takes effect at runTest's next loop check, after its current 500 ms sleep.
    */
   public void stopFETCH(){
        run=false;
    }
    
    public void startFETCH(){
     run=true;
    }
     
    /**
     * Sends the AC step setup one command at a time, with a pause after each: 300 ms after the NEW
     * command and 100 ms otherwise. Current limits are the entered values divided by 1000, so "5"
     * is sent as 0.005, and a non-numeric limit makes parseDouble throw. With ramp off, rise and
     * fall are sent as 0, which matches run adding no rise or fall time.
     */
    private void setDevParamsAC(ACTest acTest){
                       
                          try {
                                spHandler.sendSerialPort("FUNC:SOUR:STEP NEW\n");
                                sleep(300);
                                spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:VOLT " + acTest.getVoltage() + "\n");
                                sleep(100);
                                spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:UPPC " + Double.parseDouble(acTest.getCurHiLim())/1000 + "\n");
                                sleep(100);
                                spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:LOWC " + Double.parseDouble(acTest.getCurLoLim())/1000 + "\n");
                                sleep(100);
                                if (acTest.isRamp()) {
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:RTIM " + acTest.getRise() + "\n");
                                    sleep(100);
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:FTIM " + acTest.getFall() + "\n");
                                    sleep(100);
                                } else {
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:RTIM 0\n");
                                    sleep(100);
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:FTIM 0\n");
                                    sleep(100);
                                }
                                spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:TTIM " + acTest.getTime() + "\n");
                                sleep(100);
                                // isFrq true selects 50, false selects 60.
                                if (acTest.isFrq()) {
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:FREQ:50\n");
                                } else {
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:AC:FREQ:60\n");
                                }
                                sleep(100);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(ST9320.class.getName()).log(Level.SEVERE, null, ex);
                        } 
    }

    /**
     * Same sequence as the AC setup, using DC commands and no frequency step.
     */
    private void setDevParamsDC(DCTest dcTest){
                 
                          try {
                                spHandler.sendSerialPort("FUNC:SOUR:STEP NEW\n");
                                sleep(300);
                                spHandler.sendSerialPort("FUNC:SOUR:STEP 1:DC:VOLT " + dcTest.getVoltage() + "\n");
                                sleep(100);
                                spHandler.sendSerialPort("FUNC:SOUR:STEP 1:DC:UPPC " + Double.parseDouble(dcTest.getCurHiLim())/1000 + "\n");
                                sleep(100);
                                spHandler.sendSerialPort("FUNC:SOUR:STEP 1:DC:LOWC " + Double.parseDouble(dcTest.getCurLoLim())/1000 + "\n");
                                sleep(100);
                                if (dcTest.isRamp()) {
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:DC:RTIM " + dcTest.getRise() + "\n");
                                    sleep(100);
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:DC:FTIM " + dcTest.getFall() + "\n");
                                    sleep(100);
                                } else {
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:DC:RTIM 0\n");
                                    sleep(100);
                                    spHandler.sendSerialPort("FUNC:SOUR:STEP 1:DC:FTIM 0\n");
                                    sleep(100);
                                }
                                spHandler.sendSerialPort("FUNC:SOUR:STEP 1:DC:TTIM " + dcTest.getTime() + "\n");
                                sleep(100);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(ST9320.class.getName()).log(Level.SEVERE, null, ex);
                        }
    }
                       
    /**
     * Same pattern for an IRTest with its own command set; both limit values are divided by 1000
     * before sending.
     */
    private void setDevParamsIR(IRTest irTest){
                        try {
                            spHandler.sendSerialPort(":ALLSET3 3,0,0,0,0,0,0,0,0,0,0\n");
                            sleep(300);
                            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:IR:LEV " + irTest.getVoltage() + "\n");
                            sleep(100);
                            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:LIM:HIGH " + Double.parseDouble(irTest.getrHiLim())/1000 + "\n");
                            sleep(100);
                            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:LIM:LOW " + Double.parseDouble(irTest.getrLoLim())/1000 + "\n");
                            sleep(100);
                            if (irTest.isRamp()) {
                                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:RAMP " + irTest.getRise() + "\n");
                                sleep(100);
                                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:FALL " + irTest.getFall() + "\n");
                                sleep(100);
                            } else {
                                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:RAMP 0\n");
                                sleep(100);
                                spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:FALL 0\n");
                                sleep(100);
                            }
                            spHandler.sendSerialPort(":SOUR:SAFE:STEP 1:DC:TIME:TEST " + irTest.getTime() + "\n");
                            sleep(100);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(ST9320.class.getName()).log(Level.SEVERE, null, ex);
                        } 
    }
                        
    /**
     * Both display values are reduced to digits, points and commas before parsing, so units and
     * any minus sign are dropped. The difference d = v1 - v2 passes when it lies within delta
     * percent of v1 on either side. Whatever the outcome, the display shows (v2 - v1) as a
     * percentage of v1 with four decimals.
     */
    public boolean compareTestResults(TestTableValue t1, TestTableValue t2, Comparator cp){
      // English symbols keep the point as the decimal separator whatever the default locale is.
      DecimalFormat f=new DecimalFormat("#0.0000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
      System.out.println(t1.getValue() + " und " + t2.getValue());

      // Example: v1 "100 V", v2 "103 V", delta "5" give d = -3 and tolerance 5, so this branch
      // fails and the next one passes, showing 3.0000 %. With v2 at 110, d = -10 lies outside the
      // tolerance, and 10.0000 % is shown as false is returned.
      if((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", "")))<=(Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))/100*Double.parseDouble(cp.getDelta()))&&(Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))-Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", "")))>=0){
          Platform.runLater(() ->{  System.out.println("<="); dsp.setDisplayPrarams("", "",String.valueOf(f.format(-(Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", "")))/(Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))/100))) + " %"); });
        return true;
      }else if((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", "")))>=-(Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))/100*Double.parseDouble(cp.getDelta()))&&(Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))-Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", "")))<0){
         Platform.runLater(() ->{ System.out.println(">="); dsp.setDisplayPrarams("", "",String.valueOf(f.format(-(Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))) / (Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))/100))) + " %"); });
         
        return true;
      }else{     
          if((Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", "")))>0){
              Platform.runLater(() -> dsp.setDisplayPrarams("", "",String.valueOf(f.format(-(Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))) / (Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))/100))) + " %"));
          }else{
              Platform.runLater(() -> dsp.setDisplayPrarams("", "",String.valueOf(f.format(-(Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", "")) - Double.parseDouble(t2.getValue().replaceAll("[^0-9.,]+", ""))) / (Double.parseDouble(t1.getValue().replaceAll("[^0-9.,]+", ""))/100))) + " %"));
          }
          
      }
      return false; 
    }
}
