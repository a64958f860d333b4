package selrodor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

/**
 * Starts SelroDor as its main does, in the scratch working directory that surefire runs in,
 * with a fresh copy of the project's config/ and lib/.
 */
public abstract class AppTest extends FxRobot {

    protected SelroDor app;

    @BeforeEach
    public void startApp() throws Exception {
        Path root = Paths.get(System.getProperty("basedir", "../.."));
        copy(root.resolve("config"), Paths.get("config"));
        copy(root.resolve("lib"), Paths.get("lib"));
        FxToolkit.registerPrimaryStage();
        app = (SelroDor) FxToolkit.setupApplication(SelroDor.class);
    }

    @AfterEach
    public void stopApp() throws Exception {
        FxToolkit.cleanupStages();
        FxToolkit.cleanupApplication(app);
        SelroDor.spHandler.closeSerialPort();
    }

    private static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        try (Stream<Path> files = Files.list(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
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

    protected void chooseDevice(String device) {
        interact(() -> app.devicesBox.setValue(device));
    }
}
