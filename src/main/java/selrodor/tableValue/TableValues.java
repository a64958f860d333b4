/*
 * Collects measurement values read from a serial port handler into a row list and two chart-point
 * lists, and subclasses decide how each raw string is parsed. startFetch launches a polling thread
 * that every 100 ms takes the handler's pending strings, sends each one by its length and the
 * comparator mode to getFunctions, addValue or addComparatorResult, then clears the handler's
 * buffer. Helpers turn a mantissa and exponent into a number and pick SI-prefixed unit signs for
 * resistance, capacitance, conductance, inductance and current.
 */
package selrodor.tableValue;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.chart.XYChart;

import selrodor.SerialPortHandler;

public abstract class TableValues {
	protected ArrayList<TableValue> data = new ArrayList<>();
	protected ArrayList<XYChart.Data> chartData1 = new ArrayList<>();
	protected ArrayList<XYChart.Data> chartData2 = new ArrayList<>();
	protected double increment = 0.00000;
	protected double mod;
	protected String val1;
	protected String val2;
	protected String func;
	/**
	 * Static, so a unit set through any instance is seen by all instances.
	 */
	protected static String unit;
	protected SerialPortHandler spHandler;
	/**
	 * Volatile so the polling thread sees a stopFetch made from another thread at its next loop
	 * check.
	 */
	protected volatile boolean fetch = false;
	protected volatile SpData spD; // the reader of the last start; an earlier one ends at its next round
	protected boolean isComparotorMode = false;

	public TableValues(SerialPortHandler spHandler) {
		this.spHandler = spHandler;
	}

	public void startFetch() {
		// spD is assigned before the thread starts, so the new thread passes its spD == this
		// check, while any earlier reader thread now sees a different spD and leaves its loop.
		spD = new SpData();
		fetch = true;
		spD.start();
	}

	public void stopFetch() {
		fetch = false;
	}

	public void setModInc(double mod, double inc) {
		this.mod = mod;
		this.increment = inc;
	}

	protected abstract void addValue(String value);

	/**
	 * Computes man × 10^exp as a double string; with getExp true the exponent is first reduced to
	 * its place within a group of three, e.g. man "2.5", exp "-4" gives 2.5 × 10^2 = "250.0".
	 * Throws NumberFormatException if either string is not a number.
	 */
	protected String getVal(String man, String exp, boolean getExp) {
		// return propper measurementvalues as string for functions consists
		// of one value (e.g. Cs, Cp...)
		NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		nf.setMaximumFractionDigits(4);
		String value;
		if (getExp) {
			value = String.valueOf(Double.parseDouble(man) * Math.pow(10.0, getExp(Double.parseDouble(exp))));
		} else {
			value = String.valueOf(Double.parseDouble(man) * Math.pow(10.0, Double.parseDouble(exp)));
		}

		return value;
	}

	public abstract String[] getUnits(String mod);

	public abstract String[] getFunctions(String mod);

	public String[] getFunc() {
		String[] funcSigns = new String[2];
		funcSigns[0] = val1;
		funcSigns[1] = val2;

		return funcSigns;
	}

	public ArrayList<TableValue> getValues() {
		return data;
	}

	public ArrayList<XYChart.Data> getChartValues1() {
		return chartData1;
	}

	public ArrayList<XYChart.Data> getChartValues2() {
		return chartData2;
	}

	/**
	 * Replaces the three lists with new empty ones, so lists handed out earlier by the getters
	 * keep their old contents; also clears the handler's pending strings.
	 */
	public void resetValues() {
		spHandler.resetValues();
		data = new ArrayList<>();
		chartData1 = new ArrayList<>();
		chartData2 = new ArrayList<>();
	}

	public void setModUnit(String newunit) {
		unit = newunit;
	}

	public String getModUnit() {
		return unit;
	}

	public void setIsComparotorMode(boolean is) {
		isComparotorMode = is;
	}

	public abstract void addComparatorResult(String value);

	protected class SpData extends Thread {
		@Override
		public void run() {
			while (fetch && spD == this) {
				ArrayList<String> values = spHandler.getValues();
				values.stream().forEach((val) -> {
					// Strings shorter than five characters go to getFunctions and its returned
					// array is discarded; longer ones become values, or comparator results in
					// comparator mode.
					if (val.length() < 5) {
						getFunctions(val);
					} else if (!val.isEmpty() && !isComparotorMode) {
						addValue(val);
					} else {
						addComparatorResult(val);
					}
				});
				// Clearing the buffer after each round keeps the same strings from being handled
				// again in the next round.
				spHandler.resetValues();
				try {
					sleep(100);
				} catch (InterruptedException ex) {
					// An interrupt is only logged; the loop goes on as long as fetch and spD
					// allow.
					Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			System.out.println("fetch END!!!");
		}
	}

	/**
	 * Picks the prefix by falling through thresholds, e.g. exp -7 fails >= -6 and passes >= -9,
	 * giving "nΩ"; the other sign methods step through the same groups of three.
	 */
	protected String getOhmSign(Double exp) {
		if (exp >= 12) {
			return "TΩ";
		} else if (exp >= 9) {
			return "GΩ";
		} else if (exp >= 6) {
			return "MΩ";
		} else if (exp >= 3) {
			return "kΩ";
		} else if (exp >= 0) {
			return "Ω";
		} else if (exp >= -3) {
			return "mΩ";
		} else if (exp >= -6) {
			return "µΩ";
		} else if (exp >= -9) {
			return "nΩ";
		} else if (exp >= -12) {
			return "pΩ";
		} else {
			return "Ω";
		}
	}

	protected String getCpSign(Double exp) {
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
		} else if (exp < -12) {
			return "pF";
		} else {
			return "F";
		}
	}

	protected String getGSign(Double exp) {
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
		} else if (exp < -12) {
			return "pS";
		} else {
			return "S";
		}
	}

	protected String getLpSign(Double exp) {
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
		} else if (exp < -12) {
			return "pH";
		} else {
			return "H";
		}
	}

	/**
	 * Maps exponents -15 to 14 onto 0, 1 or 2, repeating every three (-7 gives 2, 4 gives 1),
	 * which is the power left after the SI prefix; any other value, including a fractional one,
	 * gives 0.
	 */
	protected double getExp(Double exp) {
		return exp == -15.0 ? 0 : exp == -14.0 ? 1 : exp == -13.0 ? 2 : exp == -12.0 ? 0 : exp == -11.0 ? 1 :
				exp == -10.0 ? 2 : exp == -9.0 ? 0 : exp == -8.0 ? 1 : exp == -7.0 ? 2 : exp == -6.0 ? 0 : exp == -5.0 ?
				1 : exp == -4.0 ? 2 : exp == -3.0 ? 0 : exp == -2.0 ? 1 : exp == -1.0 ? 2 : exp == 0.0 ? 0 : exp == 1.0 ?
				1 : exp == 2.0 ? 2 : exp == 3.0 ? 0 : exp == 4.0 ? 1 : exp == 5.0 ? 2 : exp == 6.0 ? 0 : exp == 7.0 ? 1
				: exp == 8.0 ? 2 : exp == 9.0 ? 0 : exp == 10.0 ? 1 : exp == 11.0 ? 2 : exp == 12.0 ? 0 : exp == 13.0 ?
				1 : exp == 14.0 ? 2 : 0;
	}

	protected String getAmpereSign(Double exp) {
		if (exp >= 9) {
			return "GA";
		} else if (exp >= 6) {
			return "MA";
		} else if (exp >= 3) {
			return "kA";
		} else if (exp >= 0) {
			return "A";
		} else if (exp >= -3) {
			return "mA";
		} else if (exp >= -6) {
			return "µA";
		} else if (exp >= -9) {
			return "nA";
		} else if (exp >= -12) {
			return "pA";
		} else if (exp < -12) {
			return "pA";
		} else {
			return "A";
		}
	}
}
