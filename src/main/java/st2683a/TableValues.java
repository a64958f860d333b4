/*
 * Turns each ST2683A reading line into one chart point per series and one formatted table row,
 * using the table, chart lists and x counter it inherits from st2832.
 */
package st2683a;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import javafx.scene.chart.XYChart;

import selrodor.SerialPortHandler;
import selrodor.tableValue.TableValue;

/**
 * Readings of the ST2683A, a resistance meter: R and I, e.g. "+1.23000E+09,+2.00000E-09",
 * read as st2684a.TableValues reads them, for st2832's TableAndCharts and PassFailAndTable
 */
public class TableValues extends st2832.TableValues {

    public TableValues(SerialPortHandler spHandler) {
        super(spHandler);
        val1 = "R";
        val2 = "I";
    }

    @Override
    protected void addValue(String value) {
        String[] valueP = value.split(",");
        // A line without a comma is dropped and does not advance mod.
        if (valueP.length < 2) {
            return;
        }
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);

        // Removing '+' and then splitting on 'E' leaves mantissa and exponent: "+1.23000E+09"
        // gives ["1.23000", "09"], and "+2.00000E-09" gives ["2.00000", "-09"].
        String[] r = valueP[0].replace("+", "").split("E");
        String[] i = valueP[1].replace("+", "").split("E");
        chartData1.add(new XYChart.Data(mod, Double.parseDouble(getVal(r[0], r[1], false))));
        chartData2.add(new XYChart.Data(mod, Double.parseDouble(getVal(i[0], i[1], false))));
        valueP[0] = nf.format(new BigDecimal(getVal(r[0], r[1], true))) + " " + getOhmSign(Double.parseDouble(r[1]));
        valueP[1] = nf.format(new BigDecimal(getVal(i[0], i[1], true))) + " " + getAmpereSign(Double.parseDouble(i[1]));

        data.add(new TableValue(nf.format(new BigDecimal(mod)) + " " + unit, valueP[0], valueP[1]));
        // mod is the x value of the next reading, stepped by increment only after a row has been
        // added.
        mod += increment;
    }
}
