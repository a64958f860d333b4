/*
 * Runs the shared TestPlanTest checks against the ST9201B, with loginFirst() returning true.
 */
package st9201b;

import selrodor.TestPlanTest;

public class ST9201BTest extends TestPlanTest {

    @Override
    protected String device() {
        return "ST9201B";
    }

    @Override
    protected boolean loginFirst() {
        return true;
    }
}
