/*
 * Runs the shared LcrMeterTest checks against the ST2832, the name device() returns.
 */
package st2832;

import selrodor.LcrMeterTest;

public class ST2832Test extends LcrMeterTest {

    @Override
    protected String device() {
        return "ST2832";
    }
}
