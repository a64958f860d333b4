/*
 * Common contract for every test step: a readable and settable name.
 */
package st9201s.testplan.test;

public interface ITest {
	String getName();
	void setName(String name);
}
