package st9320.testplan.test;

/**
 * Interface for test data objects
 * 
 */
public interface ITest {

    /**
     * The name is the only member the test types share through this interface.
     */
    public String getName();

    public void setName(String name);
}
