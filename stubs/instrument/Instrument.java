/*
 * STAND-IN for the measuring instruments, which are not to be had here.
 * It answers on the far end of a virtual serial line (a pty pair made by socat) as the named device:
 * it keeps what the set commands send (function, frequency, test voltage, time, limits, comparator bins),
 * stays silent on them, and answers each query in the format that device's parser reads, with readings
 * it computes from those settings and from the time since start.
 *
 *   java -cp target/classes instrument.Instrument <DEVICE> <far end, e.g. /tmp/ttyS91>
 */
package instrument;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TreeMap;

public class Instrument {

    // the measured parts: a resistor with a capacitor in series, or with an inductor, and an insulation
    static final double R_PART = 50, C_PART = 1e-6, L_PART = 10e-3, R_LEAK = 1e6, R_INSULATION = 5e8;

    final String device;
    final long start = System.currentTimeMillis();
    String function;
    double frequency = 1000, voltage, lowLimit, highLimit, testTime, nominal;
    boolean compare, percentTolerance = true, running, currentItem, failed;
    long testStart;
    String mode = "AC";
    final TreeMap<Integer, double[]> bins = new TreeMap<>();
    OutputStream out;

    Instrument(String device) {
        this.device = device;
        switch (device) {
            case "ST2810D":
                function = "CD";
                break;
            case "ST2515":
            case "ST2521":
            case "ST2523":
            case "CalviRex":
                function = "r";
                break;
            default:
                function = "cpd";
        }
    }

    public static void main(String[] args) {
        Instrument instrument = new Instrument(args[0]);
        try (InputStream in = new FileInputStream(args[1]); OutputStream out = new FileOutputStream(args[1])) {
            instrument.out = out;
            if (args[0].equals("CalviRex")) {
                instrument.stream();
            }
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') {
                    try {
                        instrument.command(line.toString().replace("\r", "").trim());
                    } catch (RuntimeException e) {
                        System.err.println("not understood: " + line + " (" + e + ")");
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException e) {
            System.err.println("line closed: " + e.getMessage());
        }
    }

    /** CalviRex sends its readings by itself */
    void stream() {
        Thread t = new Thread(() -> {
            while (true) {
                reply("R");
                reply(String.format(Locale.ROOT, "%6.3f mR", R_PART * drift()));
                sleep(500);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    synchronized void command(String cmd) {
        String upper = cmd.toUpperCase(Locale.ROOT);
        String arg = cmd.substring(cmd.lastIndexOf(' ') + 1);
        if (upper.equals("*IDN?")) {
            reply("SELRODOR," + device + ",STAND-IN,1.0");
        } else if (upper.equals("*RMT")) {
            reply("0,OK");
        } else if (upper.equals("*TRG")) {
            reply(du5011());
        } else if (upper.equals("FUNC:IMP?")) {
            reply(device.equals("ST2515") ? function.toUpperCase(Locale.ROOT) : function.toLowerCase(Locale.ROOT));
        } else if (upper.equals("PARA?")) {
            reply(function.toUpperCase(Locale.ROOT) + "\r");
        } else if (upper.equals("FETC?")) {
            reply(fetch());
        } else if (upper.equals(":TEST:FETCH2?")) {
            reply(safetyTest());
        } else if (upper.equals("FETCH?")) {
            reply(st9320());
        } else if (upper.startsWith("FUNC:IMP ") || upper.startsWith("PARA ")) {
            function = arg;
        } else if (upper.startsWith("FREQ ")) {
            frequency = number(arg);
        } else if (upper.startsWith("COMP:TOL:NOM ")) {
            nominal = number(arg);
        } else if (upper.matches("COMP:(TOL|RES|CURR):BIN\\d+ .*")) {
            String[] limits = arg.split(",");
            bins.put(Integer.parseInt(upper.replaceAll("COMP:\\w+:BIN(\\d+) .*", "$1")),
                    new double[]{number(limits[0]), number(limits[1])});
        } else if (upper.equals("COMP:BIN:CLE")) {
            bins.clear();
        } else if (upper.startsWith("COMP:MODE ")) {
            percentTolerance = upper.endsWith("PTOL");
        } else if (upper.equals("COMP ON") || upper.equals("COMP:FUNC ON")) {
            compare = true;
        } else if (upper.equals("COMP OFF") || upper.equals("COMP:FUNC OFF")) {
            compare = false;
        } else if (upper.startsWith("COMP:ITEM ")) {
            currentItem = upper.endsWith("CURR");
        } else if (upper.startsWith("MSET:HTVO ") || upper.startsWith("FUNC:OVOL ")) {
            voltage = number(arg);
        } else if (upper.matches(":SOUR:SAFE:STEP 1:(AC|DC|IR):LEV .*") || upper.matches("FUNC:SOUR:STEP 1:(AC|DC):VOLT .*")) {
            mode = upper.replaceAll(".*STEP 1:(AC|DC|IR):.*", "$1");
            voltage = number(arg);
        } else if (upper.matches(".*STEP 1:(AC|DC|IR):(TIME:TEST|TTIM) .*") && number(arg) > 0) {
            testTime = number(arg);
        } else if (upper.matches(".*STEP 1:(AC|DC|IR):(LIM:LOW|LOWC) .*")) {
            lowLimit = number(arg);
        } else if (upper.matches(".*STEP 1:(AC|DC|IR):(LIM:HIGH|UPPC) .*")) {
            highLimit = number(arg);
        } else if (upper.equals(":SOUR:SAFE:START") || upper.equals("FUNC:START")) {
            running = true;
            failed = false;
            testStart = System.currentTimeMillis();
        } else if (upper.equals(":SOUR:SAFE:STOP") || upper.equals("FUNC:STOP")) {
            running = false;
        }
    }

    /** a slow warming of the part: readings drift by 0.1 % a second */
    double drift() {
        return 1 + (System.currentTimeMillis() - start) / 1e6;
    }

    /** LCR meters: the reading of the set function at the set frequency */
    String fetch() {
        switch (device) {
            case "ST2684A":
            case "ST2683A": {
                double r = R_INSULATION * drift(), i = (voltage == 0 ? 100 : voltage) / r; // unset: its default 100 V
                String reading = String.format(Locale.ROOT, "%+.5E,%+.5E", r, i);
                return compare ? reading + String.format(Locale.ROOT, ",+0,%+d", bin(currentItem ? i : r)) : reading;
            }
            case "ST2515": {
                double r = R_PART * drift(), t = 20 + (drift() - 1) * 100;
                if (function.equalsIgnoreCase("t")) {
                    return String.format(Locale.ROOT, "%+.5E", t);
                }
                return function.toLowerCase(Locale.ROOT).endsWith("rt")
                        ? String.format(Locale.ROOT, "%+.5E,%+.5E,%+.5E", r, t, r) : String.format(Locale.ROOT, "%+.5E", r);
            }
            case "ST2521":
            case "ST2523": { // engineering notation: the parser shows the mantissa with the exponent's prefix
                String f = function.toLowerCase(Locale.ROOT);
                if (f.equals("r") || f.equals("v")) {
                    return engineering(f.equals("r") ? R_PART * drift() : 3.7 * drift());
                }
                double[] v = f.equals("rv") ? new double[]{R_PART * drift(), 3.7 * drift()} : values(f);
                return engineering(v[0]) + "," + engineering(v[1]) + ",+0"; // two values come with a third field
            }
            case "ST2810D": {
                double[] v = values(function.toLowerCase(Locale.ROOT).replace("zq", "ztd").replace("rq", "rsq"));
                return String.format(Locale.ROOT, "%+.5e, %+.5e", v[0], v[1]);
            }
            default: {
                double[] v = values(function.toLowerCase(Locale.ROOT));
                if (function.equalsIgnoreCase("dcr")) {
                    return String.format(Locale.ROOT, "%+.5e", R_PART * drift());
                }
                String reading = String.format(Locale.ROOT, "%+.5e,%+.5e", v[0], v[1]);
                return compare ? reading + String.format(Locale.ROOT, ",+0,%+d", bin(v[0])) : reading;
            }
        }
    }

    /** e.g. "+51.3999E+00", "+314.1593E-03": the exponent a multiple of 3, the mantissa 1 to 999 */
    static String engineering(double value) {
        int exp = value == 0 ? 0 : (int) Math.floor(Math.log10(Math.abs(value)) / 3) * 3;
        return String.format(Locale.ROOT, "%+.4fE%+03d", value / Math.pow(10, exp), exp);
    }

    /** the two values of an LCR function, from the impedance of the part at the set frequency */
    double[] values(String f) {
        double w = 2 * Math.PI * frequency, rs = R_PART * drift();
        double xs = f.startsWith("l") ? w * L_PART : -1 / (w * C_PART);
        double z2 = rs * rs + xs * xs, g = rs / z2, b = -xs / z2;
        double d = rs / Math.abs(xs), q = 1 / d, z = Math.sqrt(z2), theta = Math.atan2(xs, rs), y = 1 / z;
        switch (f) {
            case "cpd": return new double[]{b / w, d};
            case "cpq": return new double[]{b / w, q};
            case "cpg": return new double[]{b / w, g};
            case "cprp": return new double[]{b / w, 1 / g};
            case "csd": return new double[]{-1 / (w * xs), d};
            case "csq": return new double[]{-1 / (w * xs), q};
            case "csrs": return new double[]{-1 / (w * xs), rs};
            case "lpq": case "lq": return new double[]{-1 / (w * b), q};
            case "lpd": return new double[]{-1 / (w * b), d};
            case "lpg": return new double[]{-1 / (w * b), g};
            case "lprp": case "lr": return new double[]{-1 / (w * b), 1 / g};
            case "lsq": return new double[]{xs / w, q};
            case "lsd": return new double[]{xs / w, d};
            case "lsrs": return new double[]{xs / w, rs};
            case "ztd": return new double[]{z, Math.toDegrees(theta)};
            case "ztr": return new double[]{z, theta};
            case "rx": return new double[]{rs, xs};
            case "rsq": case "rq": return new double[]{rs, q};
            case "rpq": return new double[]{1 / g, q};
            case "gb": return new double[]{g, b};
            case "ytd": return new double[]{y, -Math.toDegrees(theta)};
            case "ytr": return new double[]{y, -theta};
            default: return new double[]{b / w, d};
        }
    }

    /** the comparator: the first bin whose limits hold the deviation from the nominal value, 0 when none */
    int bin(double value) {
        double dev = percentTolerance && nominal != 0 ? (value - nominal) / nominal * 100 : value - nominal;
        for (Integer n : bins.keySet()) {
            if (dev >= bins.get(n)[0] && dev <= bins.get(n)[1]) {
                return n;
            }
        }
        return 0;
    }

    /** DU5011: the resistance with its prefix, e.g. "50.012 mΩ" */
    String du5011() {
        return String.format(Locale.ROOT, "%.3f mΩ", R_PART * drift());
    }

    /** ST9201C/B/S, BELRATOR: status (1 test, 2 pass, 3 fail), voltage and current, or resistance for IR */
    String safetyTest() {
        double elapsed = (System.currentTimeMillis() - testStart) / 1000.0;
        double current = voltage / R_LEAK;
        double value = mode.equals("IR") ? R_INSULATION / 1e6 : current; // IR in MΩ, as the parser labels it
        String status = "1";
        if (!running || elapsed >= testTime) {
            running = false;
            boolean pass = mode.equals("IR")
                    ? value / 1e6 >= lowLimit && (highLimit == 0 || value / 1e6 <= highLimit) // the limits come as GΩ / 1000
                    : value >= lowLimit && (highLimit == 0 || value <= highLimit);
            status = pass ? "2" : "3";
        }
        if (device.equals("ST9201C")) {
            return String.format(Locale.ROOT, "%s,%.0f,%.5f", status, voltage, value);
        }
        return String.format(Locale.ROOT, "%s,%.0f,%+.4e", status, voltage, value);
    }

    /** ST9320: mode, voltage, current in µA and the judgement; a current over the high limit (sent in mA for AC,
        in A for DC) stops the step at once with HIFAIL */
    String st9320() {
        double elapsed = (System.currentTimeMillis() - testStart) / 1000.0;
        double microAmps = voltage / R_LEAK * 1e6;
        if (running && highLimit > 0 && microAmps > highLimit * (mode.equals("AC") ? 1e3 : 1e6)) {
            running = false;
            failed = true;
        }
        String status = failed ? "HIFAIL" : !running || elapsed < testTime ? "TEST" : "PASS";
        return String.format(Locale.ROOT, "S1%s,%.0f,%.3f,%s", mode, voltage, microAmps, status);
    }

    /** a number as sent, with its unit: "1.5KHZ", and ST2810D's "1K", "1M" */
    static double number(String s) {
        String n = s.toUpperCase(Locale.ROOT).replace(",", ".").replaceAll("[A-Z]+$", "");
        double v = Double.parseDouble(n.trim());
        String unit = s.toUpperCase(Locale.ROOT).replaceAll("^[^A-Z]*", "");
        if (unit.equals("MHZ") || unit.equals("M")) {
            return v * 1e6;
        }
        return unit.equals("KHZ") || unit.equals("K") ? v * 1e3 : v;
    }

    synchronized void reply(String line) {
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
