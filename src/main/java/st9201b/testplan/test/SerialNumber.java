package st9201b.testplan.test;

/**
 * a test-plan step for the serial number of the device under test
 */
public class SerialNumber implements ITest {
	/**
	 * TestProcedure sends no device command for this step; it only waits one second.
	 */
	private String name;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
}
