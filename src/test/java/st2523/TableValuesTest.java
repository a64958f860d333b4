/*
 * Unit-tests TableValues with no screen: setFunc picks the function, and addValue parses one reply
 * string into a row whose values carry a prefixed unit.
 */
package st2523;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import selrodor.SerialPortHandler;

/** the parser of ST2521's and ST2523's readings */
public class TableValuesTest {

    @Test
    public void aMantissaIsShownInTheUnitOfItsPrefix() {
        TableValues values = new TableValues(new SerialPortHandler());
        values.setFunc("r");
        values.addValue("+5.13999E+01");
        assertEquals("51.3999 Ω", values.getValues().get(0).getValue1());
        values.setFunc("rv");
        // For "rv", the second field, 3.4E-01, becomes 340 mV in value2 of row 1, since the first
        // addValue made row 0.
        values.addValue("+5.13999E+01,+3.40000E-01,+0");
        assertEquals("340 mV", values.getValues().get(1).getValue2());
    }
}
