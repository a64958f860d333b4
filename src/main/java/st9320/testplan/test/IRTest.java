/*
 * Holds the settings of one IR test step: voltage, high and low resistance limits as strings, a
 * ramp flag, and rise, time and fall values; the name accessors satisfy ITest.
 */
package st9320.testplan.test;

/**
 * IR Test Data Object
 * 
 */
public class IRTest implements ITest {
    private String name;
    private String voltage;
    /**
     * Resistance limits take the place of the current limits used by ACTest and DCTest.
     */
    private String rHiLim;
    private String rLoLim;
    private boolean ramp;
    private String rise;
    private String time;
    private String fall;

    /**
     * Every field is assigned straight from its argument with no checks.
     */
    public IRTest(String name, String voltage, String rHiLim, String rLoLim,
            boolean ramp, String rise, String time, String fall) {
        this.name = name;
        this.voltage = voltage;
        this.rHiLim = rHiLim;
        this.rLoLim = rLoLim;
        this.ramp = ramp;
        this.rise = rise;
        this.time = time;
        this.fall = fall;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getVoltage() {
        return voltage;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getrHiLim() {
        return rHiLim;
    }

    public void setrHiLim(String rHiLim) {
        this.rHiLim = rHiLim;
    }

    public String getrLoLim() {
        return rLoLim;
    }

    public void setrLoLim(String rLoLim) {
        this.rLoLim = rLoLim;
    }

    public boolean isRamp() {
        return ramp;
    }

    public void setRamp(boolean ramp) {
        this.ramp = ramp;
    }

    /**
     * Returns the stored value as is: unlike ACTest and DCTest, an empty rise, time or fall is not
     * replaced with "0", so callers see "" exactly as it was set.
     */
    public String getRise() {
        return rise;
    }

    public void setRise(String rise) {
        this.rise = rise;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFall() {
        return fall;
    }

    public void setFall(String fall) {
        this.fall = fall;
    }
}
