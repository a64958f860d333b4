package selrodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import selrodor.tableValue.TableValue;

/**
 * Starts SelroDor as its main does, in the scratch working directory that surefire runs in,
 * with a fresh copy of the project's config/ and lib/.
 */
public abstract class AppTest extends FxRobot {

    /**
     * Static, so one program serves the tests of every class in the JVM while shared() holds.
     */
    protected static SelroDor app;
    /** the near end of the virtual serial line: surefire names it in gnu.io.rxtx.SerialPorts */
    protected static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");
    private static Process line, instrument;
    /** the shared program is connected to the line */
    private static boolean connected;

    static { // the line and the stand-in end with the tests
        Runtime.getRuntime().addShutdownHook(new Thread(AppTest::stopLine));
    }

    /** tests that begin at a device's connected pane share one start of the program, across classes;
        a class whose tests need a fresh start says so */
    protected boolean shared() {
        return true;
    }

    @BeforeEach
    public void startApp() throws Exception {
        // Without basedir, the project root is taken as two levels above the working directory.
        Path root = Paths.get(System.getProperty("basedir", "../.."));
        // A class that does not share stops program and line before each test too, in case a
        // shared class left them running.
        if (!shared()) {
            stopAll();
        }
        // config/ is copied anew before every test, so one test's changes to it do not reach the
        // next; lib/ only before a launch.
        copy(root.resolve("config"), Paths.get("config"));
        if (app == null) {
            copy(root.resolve("lib"), Paths.get("lib"));
            launch();
        }
    }

    /** starts the program as its main does, with the config/ it finds */
    protected void launch() throws Exception {
        // TestFX needs its primary stage registered before it can set up the application.
        FxToolkit.registerPrimaryStage();
        app = (SelroDor) FxToolkit.setupApplication(SelroDor.class);
    }

    /** closes the program and starts it again */
    protected void restart() throws Exception {
        closeProgram();
        launch();
    }

    /** a shared program keeps its main window, and the next test begins when this one's threads have ended */
    @AfterEach
    public void stopApp() throws Exception {
        if (shared()) {
            awaitIdle(15);
            // The next test finds its controls by their English text.
            if (!"en".equals(java.util.Locale.getDefault().getLanguage())) {
                chooseLanguage(0);
            }
            // A copy, as hiding a window takes it out of getWindows while the stream walks it.
            interact(() -> new ArrayList<>(javafx.stage.Window.getWindows()).stream()
                    .filter(w -> w != app.getStage()).forEach(javafx.stage.Window::hide));
        } else {
            stopAll();
        }
    }

    private static void stopAll() throws Exception {
        closeProgram();
        stopLine();
        connected = false;
    }

    private static void stopLine() {
        for (Process p : new Process[]{instrument, line}) {
            if (p != null) {
                p.destroy();
                p.onExit().join();
            }
        }
    }

    private static void closeProgram() throws Exception {
        if (app != null) {
            FxToolkit.cleanupStages();
            FxToolkit.cleanupApplication(app);
            app = null;
        }
        // Outside the check: the serial handler is static on SelroDor and may hold the port
        // without a program.
        SelroDor.spHandler.closeSerialPort();
    }

    /** a virtual serial line (a socat pty pair): the program sees PORT, the instrument the far end */
    protected void openLine() throws Exception {
        Files.deleteIfExists(Paths.get(PORT));
        Files.deleteIfExists(Paths.get("/var/lock/LCK.." + Paths.get(PORT).getFileName())); // RXTX's lock, left by a killed run
        // raw,echo=0: bytes pass unchanged and nothing written is echoed back to its writer.
        line = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + PORT + "-far")
                .inheritIO().start();
        // Waits up to 5 s, 50 × 100 ms, for socat's far link; past that it goes on without
        // failing.
        for (int i = 0; i < 50 && !Files.exists(Paths.get(PORT + "-far")); i++) {
            Thread.sleep(100);
        }
    }

    /** the instrument stand-in answering as `device` on the far end of the line */
    protected void startInstrument(String device) throws Exception {
        if (instrument != null) { // a fresh one for each test
            instrument.destroy();
            instrument.waitFor();
        }
        instrument = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "instrument.Instrument", device, PORT + "-far").inheritIO().start();
        // The real pty device, since /proc shows each fd by what it points at, not by the link.
        Path far = Paths.get(PORT + "-far").toRealPath();
        for (int i = 0; i < 50 && !opened(instrument, far); i++) { // until it holds the far end
            Thread.sleep(100);
        }
    }

    private static boolean opened(Process process, Path file) {
        // Linux only, through /proc/<pid>/fd. A process or fd that cannot be read counts as not
        // holding the file.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/" + process.pid() + "/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    return false;
                }
            });
        } catch (IOException e) {
            return false;
        }
    }

    /** Refresh, the line's port, 9600 Bd and Connect, through the toolbar */
    protected void connect() {
        clickOn(app.btnRefresh);
        interact(() -> app.ports.setValue(PORT));
        interact(() -> app.baudRate.setValue("9600"));
        clickOn(app.btnConnect);
    }

    private static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        try (Stream<Path> files = Files.list(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Only the files directly in `from`; a subdirectory comes over empty.
                Files.copy(f, to.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** the start behind the licence check: NoLicence OK, then the Licence window's Cancel */
    protected void passLicence() {
        clickOn("#btnOK");
        clickOn("#btnCancel");
    }

    protected boolean showing(String title) {
        return listTargetWindows().stream()
                .anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing());
    }

    protected String config(String key) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("config/config.properties"))) {
            p.load(in);
        }
        return p.getProperty(key);
    }

    /** answers the native save dialog that `action` opens with a file name in the working directory */
    protected Path saveAs(Runnable action, String name) throws Exception {
        Path file = Paths.get(name).toAbsolutePath();
        try (Stream<Path> files = Files.list(file.getParent())) { // no file name for the dialog to complete
            for (Path f : (Iterable<Path>) files::iterator) {
                // Only regular files, so the config and lib directories stay.
                if (Files.isRegularFile(f)) {
                    Files.delete(f);
                }
            }
        }
        // The dialog counts as answered once the file exists.
        answerFileDialog(action, name, () -> Files.exists(file));
        return file;
    }

    /** types `path` into the native file dialog that `action` opens, and Enter until `done` holds */
    protected void answerFileDialog(Runnable action, String path, java.util.function.BooleanSupplier done) throws Exception {
        // The windows before the action, so the dialog is whatever is new after it.
        List<String> before = windows();
        Platform.runLater(action);
        List<String> dialog = new ArrayList<>();
        // Up to 10 s. A dialog that never shows leaves the list empty, and the keys go to whatever
        // has the focus.
        for (int i = 0; i < 100 && dialog.isEmpty(); i++) { // until the native dialog shows
            sleep(100);
            dialog.addAll(windows());
            dialog.removeAll(before);
        }
        sleep(300); // it takes keys once drawn
        // the native dialog holds the FX thread: type with the plain AWT robot
        Robot keys = new Robot();
        keys.setAutoDelay(10);
        java.awt.Rectangle screen = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        keys.mouseMove(screen.width / 2, screen.height / 2); // no window manager: the keys go where the pointer is
        for (String w : dialog) { // the dialog, should a stage have kept the focus
            new ProcessBuilder("xdotool", "windowfocus", w).inheritIO().start().waitFor();
        }
        if (path.startsWith("/")) { // an open dialog: paste into its location field, where typing would be completed
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new java.awt.datatransfer.StringSelection(path), null);
            type(keys, KeyEvent.VK_CONTROL, KeyEvent.VK_L);
            type(keys, KeyEvent.VK_CONTROL, KeyEvent.VK_A);
            type(keys, KeyEvent.VK_CONTROL, KeyEvent.VK_V);
            // Emptied, so the typing below adds nothing to what was pasted.
            path = "";
        }
        type(keys, KeyEvent.VK_CONTROL, KeyEvent.VK_A);
        for (char c : path.toCharArray()) {
            // '_' is the '-' key with Shift, as on a US layout; an upper-case letter also takes
            // Shift.
            int code = KeyEvent.getExtendedKeyCodeForChar(c == '_' ? '-' : c);
            if (Character.isUpperCase(c) || c == '_') {
                type(keys, KeyEvent.VK_SHIFT, code);
            } else {
                type(keys, code);
            }
        }
        // Up to 6 s, with Enter at 0, 2 and 4 s.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            if (i % 20 == 0) {
                type(keys, KeyEvent.VK_ENTER); // again if the dialog let the first one pass
            }
            sleep(100);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** the visible windows of the display wider than 300 pixels (stages and native dialogs) */
    private static List<String> windows() throws IOException, InterruptedException {
        Process p = new ProcessBuilder("sh", "-c", "for w in $(xdotool search --onlyvisible --name '.*'); do"
                + " eval $(xdotool getwindowgeometry --shell $w); [ $WIDTH -gt 300 ] && echo $w; done").start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the shell.
        List<String> ids = new String(p.getInputStream().readAllBytes()).lines().collect(Collectors.toList());
        p.waitFor();
        return ids;
    }

    /**
     * Keys go down in order and up in reverse: Ctrl+L is released as L, then Ctrl.
     */
    private static void type(Robot keys, int... codes) {
        for (int code : codes) {
            keys.keyPress(code);
        }
        for (int i = codes.length - 1; i >= 0; i--) {
            keys.keyRelease(codes[i]);
        }
    }

    /** a run of 3 s paused and at once resumed goes on alone from where it paused: each time once, as many rows
        as a run of its own has (one more where the pause cut a step); the next run starts with an empty table */
    protected void resumeGoesOnAloneAndTheNextRunStartsAfresh(int rows) {
        enter("testTime", "3");
        enter("increment", "1");
        clickIn("Data Logging", "Start");
        await(6, () -> !table().getItems().isEmpty());
        clickIn("Data Logging", "Pause");
        // The threads of the paused run, to tell the resumed run's thread from them.
        Set<Thread> paused = programThreads();
        clickIn("Data Logging", "Start"); // while the paused run's thread still sleeps
        await(6, () -> !paused.containsAll(programThreads())); // the resumed run's thread has started
        await(2, () -> readers() == 1);
        assertEquals(1, readers()); // one thread reads the line's replies into the table, not the paused run's too
        awaitIdle(15);
        List<String> times = table().getItems().stream().map(TableValue::getMod).collect(Collectors.toList());
        // No time is logged twice, so the resumed run does not go over the paused part again.
        assertEquals(times.size(), times.stream().distinct().count(), times.toString());
        assertTrue(times.size() == rows || times.size() == rows + 1, times.toString());

        // A plain run of 2 s after the resumed one.
        log(2);
        List<String> next = table().getItems().stream().map(TableValue::getMod).collect(Collectors.toList());
        assertEquals(next.size(), next.stream().distinct().count(), next.toString());
    }

    /** the device's pane from the program's start, connected to the stand-in answering as that device;
        in a shared program, a new pane of the device and a new stand-in on the line it is connected to */
    protected void connectTo(String device) throws Exception {
        boolean again = connected;
        if (!again) {
            openLine();
        }
        startInstrument(device);
        if (again) {
            // "Choose Device" first, since choosing the device it already shows would not change
            // the box's value, and no new pane would load.
            chooseDevice("Choose Device");
        } else {
            passLicence();
        }
        chooseDevice(device);
        chosen();
        if (!again) {
            connect();
        }
        SelroDor.spHandler.resetValues(); // nothing of the last test's replies
        // A class that does not share leaves connected false, so each of its tests opens a line
        // and connects.
        connected = shared();
    }

    /** what a test does on the device's pane before it connects */
    protected void chosen() {
    }

    /** types into a text field of the device's pane */
    protected void enter(String field, String text) {
        interact(() -> {
            Object control = field(field);
            (control instanceof Spinner ? ((Spinner<?>) control).getEditor() : (TextInputControl) control).setText(text);
        });
    }

    protected TableView<TableValue> table() {
        return field("table");
    }

    /** waits up to `seconds` until `done` holds */
    protected void await(int seconds, java.util.function.BooleanSupplier done) {
        // seconds × 10 polls of 100 ms. A timeout does not fail; the caller's assertions do.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            sleep(100);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** waits up to `seconds` until the threads of the program's own classes (a pane's set, fetch, logging
        or sweep threads) have ended, each time after the FX thread has handled what is queued (a click
        whose handler starts a thread after a pause) */
    protected void awaitIdle(int seconds) {
        await(seconds, () -> {
            WaitForAsyncUtils.waitForFxEvents();
            return idle();
        });
    }

    /** no thread of the program's own classes runs */
    protected static boolean idle() {
        return programThreads().isEmpty();
    }

    private static long readers() {
        // SpData is the thread that reads the line's replies into the table.
        return programThreads().stream().filter(t -> t.getClass().getSimpleName().equals("SpData")).count();
    }

    /**
     * Goes by the class of the Thread object, so only Thread subclasses from the program's own
     * packages count; a plain Thread running a program's Runnable does not.
     */
    private static Set<Thread> programThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !t.getClass().getName().matches("(java|javax|javafx|jdk|sun|com\\.sun|org|gnu)\\..*"))
                .collect(Collectors.toSet());
    }

    /** Start on the pane `title` (its fields filled in), and Start again while that run goes on: one run is
        left, and Stop ends it */
    protected void secondStartLeavesOneRun(String title) {
        clickIn(title, "Start");
        await(10, () -> !table().getItems().isEmpty());
        clickIn(title, "Start");
        await(10, () -> !table().getItems().isEmpty());
        clickIn(title, "Stop");
        awaitIdle(6);
        assertTrue(idle());
    }

    /** chooses `value` in the combo box `combo` of the parameter pane `title`, presses Set and waits
        until the commands are sent */
    protected void setParameter(String title, String combo, String value) {
        interact(() -> this.<ComboBox<String>>field(combo).setValue(value));
        clickIn(title, "Set");
        awaitIdle(10);
    }

    /** a logging run of `seconds` with one reading a second; waits until it ends */
    protected void log(int seconds) {
        enter("testTime", String.valueOf(seconds));
        enter("increment", "1");
        clickIn("Data Logging", "Start");
        await(seconds + 5, () -> table().getItems().size() >= seconds);
        awaitIdle(10); // the run's last update of table and chart
    }

    /** a frequency sweep on the pane "Frequency Sweep" (fields startFrq, stopFrq, frqInc in the unit shown,
        kHz by default); waits until it has `steps` readings */
    protected void sweep(String start, String stop, String inc, int steps) {
        enter("startFrq", start);
        enter("stopFrq", stop);
        enter("frqInc", inc);
        clickIn("Frequency Sweep", "Start");
        await(steps * 4 + 5, () -> table().getItems().size() >= steps);
        awaitIdle(10);
    }

    /** a reading as shown, e.g. "976.5 nF", in its unit without prefix */
    protected static double reading(String shown) {
        String[] parts = shown.replace(",", "").split(" ");
        // "pnµm kMGT" has the space at index 4 for no prefix, as does a one-letter unit. "976.5
        // nF" gives 976.5 × 1000^(1−4) = 9.765e-7.
        int prefix = parts[1].length() > 1 ? "pnµm kMGT".indexOf(parts[1].charAt(0)) : 4;
        return Double.parseDouble(parts[0]) * Math.pow(1000, prefix - 4);
    }

    /** the part's Cp falls with the frequency (500, 1000, 1500 Hz: 0.98, 0.91, 0.82 µF): each row was read
        at its own frequency */
    protected static void assertFallingWithFrequency(List<TableValue> rows) {
        List<Double> cp = rows.stream().map(r -> reading(r.getValue1())).collect(Collectors.toList());
        // The floor of 0.7 µF lies below the third reading of 0.82 µF.
        assertTrue(cp.get(0) > cp.get(1) && cp.get(1) > cp.get(2) && cp.get(2) > 0.7e-6, cp.toString());
    }

    /** a logging run on the device's pane: readings arrive in the table and chart, hold while paused,
        go on at the next Start, end at Stop, and Clear empties the table */
    protected void logStartPauseStopClear() {
        enter("testTime", "30");
        enter("increment", "1");
        clickIn("Data Logging", "Start");
        await(6, () -> !this.<XYChart.Series<?, ?>>field("series1").getData().isEmpty());
        assertFalse(this.<XYChart.Series<?, ?>>field("series1").getData().isEmpty());
        clickIn("Data Logging", "Pause");
        awaitIdle(10);
        int paused = table().getItems().size();
        sleep(500);
        assertEquals(paused, table().getItems().size());

        clickIn("Data Logging", "Start");
        await(6, () -> table().getItems().size() > paused);
        assertTrue(table().getItems().size() > paused);
        clickIn("Data Logging", "Stop");
        awaitIdle(10);
        clickIn("Data Logging", "Clear");
        await(3, () -> table().getItems().isEmpty());
        assertEquals(0, table().getItems().size());
    }

    /** a control of the loaded device's pane, by its field name; the LCR meters keep theirs in their function panes */
    @SuppressWarnings("unchecked")
    protected <T> T field(String name) {
        Object pane = app.getRoot().getCenter();
        try {
            return (T) fieldOf(pane, name);
        } catch (NoSuchFieldException e) {
            // Otherwise the field is looked for in each field of the pane that is a Node from a
            // package starting with "st"; the first part that has it wins.
            for (java.lang.reflect.Field f : pane.getClass().getDeclaredFields()) {
                try {
                    Object part = fieldOf(pane, f.getName());
                    if (part instanceof javafx.scene.Node && part.getClass().getPackageName().startsWith("st")) {
                        return (T) fieldOf(part, name);
                    }
                } catch (NoSuchFieldException ignored) {
                    // not in this part
                }
            }
            throw new IllegalStateException(e);
        }
    }

    protected static Object fieldOf(Object owner, String name) throws NoSuchFieldException {
        Class<?> type = owner.getClass();
        // Walks up until a class declares the name. If none does, getDeclaredField on Object
        // throws NoSuchFieldException.
        while (type.getSuperclass() != null && java.util.Arrays.stream(type.getDeclaredFields()).noneMatch(d -> d.getName().equals(name))) {
            type = type.getSuperclass(); // a device under another name, such as BELRATOR
        }
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        try {
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** opens the function pane whose title starts with `title` and presses its button `text` */
    protected void clickIn(String title, String text) {
        javafx.scene.control.TitledPane pane = lookup(".titled-pane").queryAllAs(javafx.scene.control.TitledPane.class).stream()
                .filter(p -> p.getText().startsWith(title)).findFirst().orElseThrow();
        interact(() -> pane.setExpanded(true)); // as its title does, which takes clicks only in a focused window
        javafx.scene.Node button = from(pane.getContent()).lookup(text).query();
        javafx.geometry.Bounds[] last = {null};
        // Up to 3 s: the button's scene bounds must equal those of the poll before and lie inside
        // the pane and the window. The click follows even after a timeout.
        await(3, () -> WaitForAsyncUtils.waitForAsyncFx(1000, () -> { // the pane has opened: the button stands still inside it
            javafx.geometry.Bounds in = pane.localToScene(pane.getBoundsInLocal()), at = button.localToScene(button.getBoundsInLocal());
            boolean still = at.equals(last[0]);
            last[0] = at;
            return still && at.getMinY() >= in.getMinY() && at.getMaxY() <= Math.min(in.getMaxY(), pane.getScene().getHeight());
        }));
        clickOn(button);
    }

    /** File -> Export into `name` */
    protected Path exportCsv(String name) throws Exception {
        return saveAs(() -> app.save.fire(), name);
    }

    /** the chart's context menu -> Export to .PNG into `name` */
    protected Path exportPng(String chart, String name) throws Exception {
        javafx.scene.Node node = field(chart);
        // A secondary-button click at 0, 0 in the chart and 300, 300 on the screen, with the
        // secondary button held and no popup trigger.
        interact(() -> node.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED,
                0, 0, 300, 300, javafx.scene.input.MouseButton.SECONDARY, 1,
                false, false, false, false, false, false, true, false, false, false, null)));
        javafx.scene.control.ContextMenu menu = (javafx.scene.control.ContextMenu) javafx.stage.Window.getWindows().stream()
                .filter(w -> w instanceof javafx.scene.control.ContextMenu && w.isShowing()).findFirst().orElseThrow();
        // The item is fired from code, so the menu is hidden first and given half a second before
        // the dialog opens.
        interact(menu::hide);
        sleep(500);
        return saveAs(() -> menu.getItems().get(0).fire(), name);
    }

    /** answers the User Login dialog, then presses Login */
    protected void login(String user, String password) {
        javafx.scene.Parent dialog = javafx.stage.Window.getWindows().stream()
                .filter(w -> w instanceof selrodor.userLogin.LoginDialog && w.isShowing())
                .findFirst().orElseThrow().getScene().getRoot();
        // Matched by exact class, as a PasswordField is also a TextField and would match an
        // instanceof test.
        TextInputControl name = from(dialog).lookup((javafx.scene.Node n) -> n.getClass() == javafx.scene.control.TextField.class).query();
        TextInputControl secret = from(dialog).lookup(".password-field").query();
        interact(() -> {
            name.setText(user);
            secret.setText(password);
        });
        clickOn(from(dialog).lookup("Login").<javafx.scene.Node>query());
    }

    /** Login -> Logout, Login -> User Login, Login -> User Manager (admin only) */
    protected void logout() {
        interact(() -> app.logout.fire());
    }

    protected void openLogin() {
        interact(() -> app.login.fire());
    }

    protected void openUserManager() {
        interact(() -> app.userManager.fire());
    }

    /** Settings -> Language: 0 English, 1 Deutsch */
    protected void chooseLanguage(int item) {
        interact(() -> app.lang_group.selectToggle(app.lang_group.getToggles().get(item)));
    }

    protected void chooseDevice(String device) {
        interact(() -> app.devicesBox.setValue(device));
    }
}
