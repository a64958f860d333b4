package belrator;

import selrodor.TestPlanTest;

/** BELRATOR is the ST9201B under another name, without the login lock: its test plan runs from the program's
    start; stop, editing and the protocol take ST9201BTest's path, so they are not run again here */
public class BELRATORTest extends TestPlanTest {

    @Override
    protected String device() {
        return "BELRATOR";
    }

    /**
     * Left empty, so none of these three checks runs against this device.
     */
    @Override
    public void stopEndsARunAndTheNextStartRunsAgain() {
    }

    @Override
    public void aPlanIsEditedSavedAndLoadedAgain() {
    }

    @Override
    public void theProtocolWithItsHeaderImageAndTheResultsAreExported() {
    }
}
