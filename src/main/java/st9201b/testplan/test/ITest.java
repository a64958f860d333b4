/*
 * Common contract letting any test kind be named or renamed through one type.
 */
package st9201b.testplan.test;

public interface ITest {

	String getName();

	void setName(String name);
	
}
