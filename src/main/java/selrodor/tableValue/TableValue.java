/*
 * Holds one row of a results table as three JavaFX string properties: the x value (mod) and two
 * readings, each read back through a plain getter.
 */
package selrodor.tableValue;

import javafx.beans.property.SimpleStringProperty;

public class TableValue {

	private final SimpleStringProperty mod;
	private final SimpleStringProperty value1;
	private final SimpleStringProperty value2;

	public TableValue(String mod, String value1, String value2) {
		this.mod = new SimpleStringProperty(mod);
		this.value1 = new SimpleStringProperty(value1);
		this.value2 = new SimpleStringProperty(value2);
	}

	public String getMod() {
		return mod.get();
	}

	public String getValue1() {
		return value1.get();
	}

	public String getValue2() {
		return value2.get();
	}
}
