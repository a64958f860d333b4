package belrator;

import selrodor.SelroDor;
import selrodor.SerialPortHandler;
import st9201b.ST9201B;

/** the BELRATOR: the ST9201B device under this name */
public class BELRATOR extends ST9201B {

    /**
     * Hands both arguments unchanged to the ST9201B constructor and adds no behaviour of its own.
     */
    public BELRATOR(SerialPortHandler spHandler, SelroDor stm) {
        super(spHandler, stm);
    }
}
