package st9201b.testplan.test;

import java.util.ArrayList;
import java.util.List;

import selrodor.utils.Tuple;

/**
 * a test-plan step that names the attributes a barcode holds: each a tuple of name and length
 */
public class Barcode implements ITest {
	private String name;
	/**
	 * Final list handed out by getAttributes; callers fill it directly.
	 */
	private final List<Tuple> attributes = new ArrayList<>();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public List<Tuple> getAttributes() {
		return attributes;
	}
}
