package st9320.testplan.test;

/**
 * a test-plan step that compares the values of the tests test1 and test2:
 * it passes when they differ by at most delta percent (TestProcedure.compareTestResults)
 */
public class Comparator implements ITest {
	private String name;
	/**
	 * Matched by name against the display's rows when the comparison runs.
	 */
	private String test1;
	private String test2;
	/**
	 * A percentage of test1's value, kept as text and parsed only when compared.
	 */
	private String delta;

	public Comparator(String name, String test1, String test2, String delta) {
		this.name = name;
		this.test1 = test1;
		this.test2 = test2;
		this.delta = delta;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getTest1() {
		return test1;
	}

	public String getTest2() {
		return test2;
	}

	public String getDelta() {
		return delta;
	}
}
