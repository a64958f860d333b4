/*
 * Unit-tests the ST2684A reply parser on its own. After setModIncAndLimit, addValue gets one reply
 * whose first field lacks an exponent and one well-formed reply, and only the latter must become a
 * row.
 */
package st2684a;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import selrodor.SerialPortHandler;

/** the parser of ST2684A's readings */
public class TableValuesTest {

    @Test
    public void aFieldWithoutExponentIsNoReadingAndTheNextIsRead() {
        TableValues values = new TableValues(new SerialPortHandler());
        values.setModIncAndLimit(0, 1, 0, 0, null);
        // A first field without E must not throw, and this reply must add no row to the single one
        // counted below.
        assertDoesNotThrow(() -> values.addValue("+1.23000,+2.00000E-09"));
        values.addValue("+1.23000E+09,+2.00000E-09");
        assertEquals(1, values.getValues().size());
    }
}
