package du5011;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.chart.XYChart;

import selrodor.SerialPortHandler;
import selrodor.tableValue.TableValue;

/**
 * This class controls the fetching of data from the serial port listener and
 * the processing
 * 
 */
public class TableValues {

	ArrayList<TableValue> data = new ArrayList<>();
	ArrayList<XYChart.Data> chartData1 = new ArrayList<>(),
			chartData2 = new ArrayList<>();
	double increment = 0, mod;
	String val1, val2, func;
	/**
	 * Static, so setModUnit on any TableValues changes the unit for all of them.
	 */
	static String unit;
	SerialPortHandler spHandler;
	boolean fetch = false;
	volatile SpData spD; // the reader of the last start; an earlier one ends at its next round

	/**
	 * Constructor
	 * 
	 * @param spHandler the serial port handler instance
	 */
	public TableValues(SerialPortHandler spHandler) {
		this.spHandler = spHandler;
	}

	/**
	 * starts fetching values from SerialPortHandler
	 * 
	 */
	public void startFetch() {
		setFunc("");
		// spD is assigned before start() because run() tests spD == this at once; the reader of a
		// previous start then sees it is replaced and ends.
		spD = new SpData();
		fetch = true;
		spD.start();
	}

	/**
	 * stops fetching values from SerialPortHandler
	 * 
	 */
	public void stopFetch() {
		fetch = false;
	}

	/**
	 * saves the mod value and mod increment into class variables
	 * 
	 * @param mod the mod (mode) value
	 * @param inc the mod (mode) increment value
	 */
	void setModInc(double mod, double inc) {
		this.mod = mod;
		increment = inc;
	}

	/**
	 * saves value that has been measured into arraylist
	 * 
	 * @param value a string containing either data or function
	 */
	synchronized void addValue(String value) {
		// Accepts two shapes split on single spaces: "<number> <prefix+unit>" and, with a leading
		// space, "" then "<number> <prefix+unit>". Readings "0,OK" and "----" add nothing.
		String[] valueP = value.split(" ");
		Double[] chartValue;
		String modUnit;
		NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		nf.setMaximumFractionDigits(4);
		if (!valueP[0].equals("0,OK") && !valueP[0].equals("----") && !valueP[0].isEmpty()) {
			chartValue = new Double[2];
			// An empty second token means two spaces after the number, taken as no prefix. For
			// "12.5 M…" the chart gets 1.25E7 and the table gets "12.5 MΩ".
			if (!valueP[1].isEmpty()) {
				chartValue[0] = getOhmSign(Double.parseDouble(valueP[0]), valueP[1].substring(0, 1));
				valueP[0] = valueP[0] + " " + valueP[1].substring(0, 1) + "Ω";
			} else {
				chartValue[0] = getOhmSign(Double.parseDouble(valueP[0]), "");
				valueP[0] = valueP[0] + " Ω";
			}
			
			// BigDecimal(mod) is the exact binary value and nf rounds it to at most 4 fraction
			// digits with English grouping, so mod 0.1 + 0.2 shows as "0.3".
			modUnit = nf.format(new BigDecimal(mod)) + " " + unit;
			chartData1.add(new XYChart.Data(mod, chartValue[0]));
			data.add(new TableValue(modUnit, valueP[0], ""));

			// mod advances only for accepted readings, so x positions count stored points, not
			// incoming lines.
			mod += increment;
		} else if (valueP[0].isEmpty() && !valueP[1].equals("----")) {
			chartValue = new Double[2];
			chartValue[0] = getOhmSign(Double.parseDouble(valueP[1]), valueP[2].substring(0, 1));
			valueP[1] = valueP[1] + " " + valueP[2].substring(0, 1) + "Ω";
			
			modUnit = nf.format(new BigDecimal(mod)) + " " + unit;
			chartData1.add(new XYChart.Data(mod, chartValue[0]));
			data.add(new TableValue(modUnit, valueP[1], ""));

			mod += increment;
		}
	}

	/**
	 * returns the value built from mantisse and exponent
	 * 
	 * @param man the mantisse
	 * @param exp the exponent
	 * @param getExp whether the String exp has to be converted into a double by
	 * the getExp() method
	 * 
	 * @return the value represented by double "man" and exponent "exp"
	 */
	private String getVal(String man, String exp, boolean getExp) {
		String value2;
		NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		nf.setMaximumFractionDigits(4);
		if (getExp) {
			// With getExp, man 2.5 and exp 4 give 2.5 * 10^1 = "25.0", which pairs with the "k"
			// prefix the sign methods return for 4.
			value2 = String.valueOf(Double.parseDouble(man)
					* Math.pow(10, getExp(Double.parseDouble(exp))));
		} else {
			value2 = String.valueOf(Double.parseDouble(man)
					* Math.pow(10, Double.parseDouble(exp)));
		}
		return value2;
	}

	/**
	 * sets fixed function signs (resistance); the received function is ignored
	 * 
	 * @param function the function as received by the serial port
	 */
	void setFunc(String function) {
		// The argument is ignored; every call resets to resistance.
		func = "r";
		val1 = "R";
		val2 = "";
	}

	/**
	 * returns function signs
	 * 
	 * @return function signs
	 */
	public String[] getFunc() {
		String[] funcSigns = {val1, val2};
		return funcSigns;
	}

	/**
	 * returns data ArrayList
	 * 
	 * @return saved data
	 */
	public synchronized ArrayList<TableValue> getValues() {
		return new ArrayList<>(data); // a copy: the fetch thread goes on adding
	}

	/**
	 * returns chart data ArrayList1; who changes it holds this TableValues' lock
	 * 
	 * @return saved data
	 */
	public ArrayList<XYChart.Data> getChartValues1() {
		return chartData1;
	}

	/**
	 * returns chart data Arraylist2
	 * 
	 * @return saved data
	 */
	public ArrayList<XYChart.Data> getChartValues2() {
		return chartData2;
	}

	/**
	 * removes all values
	 * 
	 */
	public synchronized void resetValues() {
		// Fresh lists are assigned, so lists handed out earlier by getChartValues1/2 keep their
		// old points; callers must fetch them again.
		spHandler.resetValues();
		data = new ArrayList<>();
		chartData1 = new ArrayList<>();
		chartData2 = new ArrayList<>();
	}

	/**
	 * sets mod unit
	 * 
	 * @param newunit the current mod unit
	 */
	public void setModUnit(String newunit) {
		unit = newunit;
	}

	/**
	 * returns set mod unit
	 * @return the current mod unit
	 */
	public String getModUnit() {
		return unit;
	}

	/**
	 * internal class for saving serial port values periodically
	 * 
	 */
	private class SpData extends Thread {

		@Override
		public void run() {
			// Checked once per round, so a stop or a restart takes effect after at most one more
			// batch and one 100 ms sleep.
			while (fetch && spD == this) {
				ArrayList<String> values = spHandler.getValues();
				for (String val : values) {
					// Lines under 5 characters are treated as function codes, longer ones as
					// readings.
					if (val.length() < 5) {
						setFunc(val);
					} else {
						if (!val.isEmpty()) {
							addValue(val);
						}
					}
				}
				// Clears the handler buffer after each batch so the next getValues returns only
				// new lines.
				spHandler.resetValues();
				try {
					sleep(100);
				} catch (InterruptedException ex) {
					// Interruption is logged and the loop goes on; only fetch or a newer spD ends
					// it.
					Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * scales an ohm value by its unit prefix
	 * 
	 * @param value the value without prefix applied
	 * @param unit the unit prefix
	 * @return the scaled value
	 */
	private Double getOhmSign(Double value, String unit) {
		// Prefixes are case-sensitive: "K" is kilo, "M" mega, "m" milli. A null or unknown prefix
		// returns the value unscaled.
		if (null != unit) {
			switch (unit) {
			case "G":
				return value * Math.pow(10, 9);
			case "M":
				return value * Math.pow(10, 6);
			case "K":
				return value * Math.pow(10, 3);
			case "":
				return value;
			case "m":
				return value * Math.pow(10, -3);
			case "µ":
				return value * Math.pow(10, -6);
			case "n":
				return value * Math.pow(10, -9);
			case "p":
				return value * Math.pow(10, -12);
			default:
				break;
			}
		}
		return value;
	}

	/**
	 * converts a value into a String representation, where the double value
	 * represents the unit
	 * 
	 * @param exp exponent, representing a value and a unit
	 * @return the unit (not the value)
	 */
	private String getVSign(Double exp) {
		// Picks the prefix by the exponent's group, e.g. 4 gives "kV". Anything below -12 falls
		// back to plain "V".
		if (exp >= 9) {
			return "GV";
		} else if (exp >= 6) {
			return "MV";
		} else if (exp >= 3) {
			return "kV";
		} else if (exp >= 0) {
			return "V";
		} else if (exp >= -3) {
			return "mV";
		} else if (exp >= -6) {
			return "µV";
		} else if (exp >= -9) {
			return "nV";
		} else if (exp >= -12) {
			return "pV";
		} else {
			return "V";
		}
	}

	/**
	 * converts a value into a String representation, where the double value
	 * represents the unit
	 * 
	 * @param exp exponent, representing a value and a unit
	 * @return the unit (not the value)
	 */
	private String getCpSign(Double exp) {
		if (exp >= 9) {
			return "GF";
		} else if (exp >= 6) {
			return "MF";
		} else if (exp >= 3) {
			return "kF";
		} else if (exp >= 0) {
			return "F";
		} else if (exp >= -3) {
			return "mF";
		} else if (exp >= -6) {
			return "µF";
		} else if (exp >= -9) {
			return "nF";
		} else if (exp >= -12) {
			return "pF";
		} else {
			return "F";
		}
	}

	/**
	 * converts a value into a String representation, where the double value
	 * represents the unit
	 * 
	 * @param exp exponent, representing a value and a unit
	 * @return the unit (not the value)
	 */
	private String getGSign(Double exp) {
		if (exp >= 9) {
			return "GS";
		} else if (exp >= 6) {
			return "MS";
		} else if (exp >= 3) {
			return "kS";
		} else if (exp >= 0) {
			return "S";
		} else if (exp >= -3) {
			return "mS";
		} else if (exp >= -6) {
			return "µS";
		} else if (exp >= -9) {
			return "nS";
		} else if (exp >= -12) {
			return "pS";
		} else {
			return "S";
		}
	}

	/**
	 * converts a value into a String representation, where the double value
	 * represents the unit
	 * 
	 * @param exp exponent, representing a value and a unit
	 * @return the unit (not the value)
	 */
	private String getLpSign(Double exp) {
		if (exp >= 9) {
			return "GH";
		} else if (exp >= 6) {
			return "MH";
		} else if (exp >= 3) {
			return "kH";
		} else if (exp >= 0) {
			return "H";
		} else if (exp >= -3) {
			return "mH";
		} else if (exp >= -6) {
			return "µH";
		} else if (exp >= -9) {
			return "nH";
		} else if (exp >= -12) {
			return "pH";
		} else {
			return "H";
		}
	}

	/**
	 * returns the exponent remaining within the current unit prefix
	 * 
	 * @param exp exponent, representing a value and a unit
	 * @return the exponent
	 */
	private double getExp(Double exp) {
		// Gives exp within its group of three, e.g. 4 gives 1 and -14 gives 1. Any value outside
		// -15..14, or a non-integer, gives 0.
		if (exp == -15) {
			return 0;
		} else if (exp == -14) {
			return 1;
		} else if (exp == -13) {
			return 2;
		} else if (exp == -12) {
			return 0;
		} else if (exp == -11) {
			return 1;
		} else if (exp == -10) {
			return 2;
		} else if (exp == -9) {
			return 0;
		} else if (exp == -8) {
			return 1;
		} else if (exp == -7) {
			return 2;
		} else if (exp == -6) {
			return 0;
		} else if (exp == -5) {
			return 1;
		} else if (exp == -4) {
			return 2;
		} else if (exp == -3) {
			return 0;
		} else if (exp == -2) {
			return 1;
		} else if (exp == -1) {
			return 2;
		} else if (exp == 0) {//0: unit
			return 0;
		} else if (exp == 1) {//1: 10
			return 1;
		} else if (exp == 2) {//2: 100
			return 2;
		} else if (exp == 3) {//3: k
			return 0;
		} else if (exp == 4) {//4: 10k
			return 1;
		} else if (exp == 5) {//5: 100k
			return 2;
		} else if (exp == 6) {//6: M
			return 0;
		} else if (exp == 7) {//7: 10M
			return 1;
		} else if (exp == 8) {//8: 100M
			return 2;
		} else if (exp == 9) {//9: G
			return 0;
		} else if (exp == 10) {//10: 10G
			return 1;
		} else if (exp == 11) {//11: 100G
			return 2;
		} else if (exp == 12) {//12: T
			return 0;
		} else if (exp == 13) {//13: 10T
			return 1;
		} else if (exp == 14) {//14: 100T
			return 2;
		} else {
			return 0;
		}
	}
}
