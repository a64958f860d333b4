package st2826;

import selrodor.LcrMeterTest;

public class ST2826Test extends LcrMeterTest {

    @Override
    protected String device() {
        return "ST2826";
    }
}
