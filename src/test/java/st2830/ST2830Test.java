/*
 * Runs the shared LcrMeterTest checks against the ST2830, the name device() returns.
 */
package st2830;

import selrodor.LcrMeterTest;

public class ST2830Test extends LcrMeterTest {

    @Override
    protected String device() {
        return "ST2830";
    }
}
