/*
 * Holds one table row of four text values (bin number, low limit, high limit and count), each in a
 * JavaFX string property; the setters for the number and both limits turn a decimal comma into a
 * dot, so "1,5" is stored as "1.5".
 */
package selrodor.tableValue;

import javafx.beans.property.SimpleStringProperty;

public class BinEntry {

	private final SimpleStringProperty binNo;
	private final SimpleStringProperty lowLimit;
	private final SimpleStringProperty highLimit;
	private final SimpleStringProperty count;

	/**
	 * The constructor stores the strings unchanged, without the comma replacement the setters
	 * apply.
	 */
	public BinEntry(String binNo, String lowLimit, String highLimit, String count) {
		this.binNo = new SimpleStringProperty(binNo);
		this.lowLimit = new SimpleStringProperty(lowLimit);
		this.highLimit = new SimpleStringProperty(highLimit);
		this.count = new SimpleStringProperty(count);
	}

	public String getBinNo() {
		return binNo.get();
	}

	public void setBinNo(String value) {
		binNo.set(value.replace(',', '.'));
	}

	public String getLowLimit() {
		return lowLimit.get();
	}

	public void setLowLimit(String value) {
		lowLimit.set(value.replace(',', '.'));
	}

	public String getHighLimit() {
		return highLimit.get();
	}

	public void setHighLimit(String value) {
		highLimit.set(value.replace(',', '.'));
	}

	public String getCount() {
		return count.get();
	}

	public void setCount(String value) {
		count.set(value);
	}
}
