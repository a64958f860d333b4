/*
 * Runs the shared LcrMeterTest checks against the ST2827A, the name device() returns.
 */
package st2827a;

import selrodor.LcrMeterTest;

public class ST2827ATest extends LcrMeterTest {

    @Override
    protected String device() {
        return "ST2827A";
    }
}
