/*
 * Unit-tests the ST2810D reply parser: with function CD\r set, a capacitance below one picofarad
 * is shown with the femto prefix.
 */
package st2810d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import selrodor.SerialPortHandler;

/** the parser of ST2810D's readings */
public class TableValuesTest {

    @Test
    public void aReadingBelowAPicofaradIsShownInFemtofarad() {
        TableValues values = new TableValues(new SerialPortHandler());
        values.setFunc("CD\r");
        // 5e-13 F is 0.5 pF, below a picofarad, so it shows as 500 fF.
        values.addValue("+5.00000e-13, +1.00000e-03");
        assertEquals("500 fF", values.getValues().get(0).getValue1());
    }
}
