/*
 * Holds the settings of one DC test step as strings plus a ramp flag, set all at once by the
 * constructor and changed one at a time through setters; the name accessors satisfy ITest. Unlike
 * ACTest there is no frequency field.
 */
package st9320.testplan.test;

/**
 * DC Test Data Object
 * 
 */
public class DCTest implements ITest {
    private String name;
    private String voltage;
    private String curHiLim;
    private String curLoLim;
    private boolean ramp;
    private String rise;
    private String time;
    private String fall;

    /**
     * No argument is checked; strings are stored as given, so empty or null values only matter
     * when they are read back through the getters.
     */
    public DCTest(String name, String voltage, String curHiLim, String curLoLim,
            boolean ramp, String rise, String time, String fall) {
        this.name = name;
        this.voltage = voltage;
        this.curHiLim = curHiLim;
        this.curLoLim = curLoLim;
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

    public String getCurHiLim() {
        return curHiLim;
    }

    public void setCurHiLim(String curHiLim) {
        this.curHiLim = curHiLim;
    }

    public String getCurLoLim() {
        return curLoLim;
    }

    public void setCurLoLim(String curLoLim) {
        this.curLoLim = curLoLim;
    }

    public boolean isRamp() {
        return ramp;
    }

    public void setRamp(boolean ramp) {
        this.ramp = ramp;
    }

    /**
     * An empty rise reads as "0" while null passes through unchanged; getTime and getFall apply
     * the same rule, so a stored "" is never seen by callers of these getters.
     */
    public String getRise() {
        if("".equals(rise))
            return "0";
        return rise;
    }

    public void setRise(String rise) {
        this.rise = rise;
    }

    public String getTime() {
        if("".equals(time))
            return "0";
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFall() {
        if("".equals(fall))
            return "0";
        return fall;
    }

    public void setFall(String fall) {
        this.fall = fall;
    }


}
