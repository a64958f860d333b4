package calvirex;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import selrodor.SerialPortHandler;

/** the parser of the readings that CalviRex streams */
public class TableValuesTest {

    @Test
    public void aReadingItCannotReadIsLeftOutAndTheNextIsRead() {
        TableValues values = new TableValues(new SerialPortHandler());
        // five characters, no space after the number, no number
        for (String unreadable : new String[]{"12345", "12.3456mR", "OL.OL  mR"}) {
            assertDoesNotThrow(() -> values.addValue(unreadable), unreadable);
        }
        // A number, a space and mR is the form it reads, shown with Ω as unit.
        values.addValue("12.345 mR");
        // Only that last reading became a row.
        assertEquals(1, values.getValues().size());
        assertEquals("12.345 mΩ", values.getValues().get(0).getValue1());
    }
}
