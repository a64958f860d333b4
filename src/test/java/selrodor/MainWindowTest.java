/*
 * Tests of the main window, each from a fresh start of the program, since shared() returns false.
 * They go through the licence dialogs, language choice, help and about windows, device choice, CSV
 * export, exit and the pane's error dialogs. What should last across starts is read back from the
 * stored settings with config(key) and then checked again after restart().
 */
package selrodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javafx.scene.control.TextField;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;

/** the main window's own jobs, from the program's start */
public class MainWindowTest extends AppTest {

    @Override
    protected boolean shared() {
        return false;
    }

    @Test
    public void noLicenceExitClosesTheProgram() {
        // Exit in the no-licence dialog also hides the main stage.
        clickOn("#btnExit");
        assertFalse(app.getStage().isShowing());
    }

    @Test
    public void licenceServerRefusesAndNoKeyIsWritten() throws Exception {
        // OK in the no-licence dialog leads to the Licence dialog rather than into the program.
        clickOn("#btnOK");
        assertTrue(showing("Licence"));

        // With no customer name, Activate stops at the empty-name message before any key is
        // checked.
        clickOn("#btnActivate");
        assertTrue(lookup("Customer name is empty!").tryQuery().isPresent());
        clickOn("OK");

        // A made-up customer and key are refused, and the settings then hold no key.
        clickOn("#txtCustomer").write("ACME");
        clickOn("#txtKey").write("0123-4567");
        clickOn("#btnActivate");
        assertTrue(lookup("Activation failed! Wrong key?").tryQuery().isPresent());
        assertNull(config("key"));

        // As no key was stored, the next start shows the no-licence dialog again.
        restart();
        assertTrue(showing("No Licence"));
    }

    @Test
    public void languageRelabelsMenusAndDeviceAndHolds() throws Exception {
        passLicence();
        chooseDevice("ST2515");
        // Toggle 1 is the German entry; choosing it relabels menus, toolbar and the open device
        // pane at once and stores "de".
        interact(() -> app.lang_group.selectToggle(app.lang_group.getToggles().get(1)));

        assertEquals("Datei", app.fileMenu.getText());
        assertEquals("Verbinden", app.btnConnect.getText());
        assertTrue(lookup("Testzeit:").tryQuery().isPresent());
        assertEquals("de", config("language"));

        // The stored language sets the default Locale at the next start, so labels come up in
        // German without choosing again.
        restart();
        assertEquals("Datei", app.fileMenu.getText());
        assertEquals(new Locale("de"), Locale.getDefault());
        assertTrue(lookup("Testzeit:").tryQuery().isPresent());
    }

    @Test
    public void helpOpensThePageOfTheLanguageAndAboutOpens() {
        passLicence();
        interact(() -> app.help.fire());
        // Help opens a WebView; in English its page ends in index.html.
        WebView page = lookup(".web-view").query();
        assertTrue(page.getEngine().getLocation().endsWith("help/html/index.html"));

        // After switching to German a second help window opens, so any WebView showing
        // index_de.html is enough, as the first window may still be open.
        interact(() -> app.lang_group.selectToggle(app.lang_group.getToggles().get(1)));
        interact(() -> app.help.fire());
        assertTrue(lookup(".web-view").queryAll().stream()
                .anyMatch(v -> ((WebView) v).getEngine().getLocation().endsWith("help/html/index_de.html")));

        interact(() -> app.about.fire());
        assertTrue(showing("About"));
        clickOn("OK");
        assertFalse(showing("About"));
    }

    @Test
    public void chosenDeviceIsStoredAndLoadedAtTheNextStart() throws Exception {
        passLicence();
        chooseDevice("ST2515");
        assertEquals("ST2515", config("device"));

        // Choosing the "Choose Device" entry leaves the stored device as it was.
        chooseDevice("Choose Device");
        assertEquals("ST2515", config("device"));

        restart();
        passLicence();
        // After restart and the licence, the stored device's pane fills the window's center, named
        // by its class.
        assertEquals("ST2515", app.getRoot().getCenter().getClass().getSimpleName());
    }

    @Test
    public void exportWritesTheTableAsCsvAndExitCloses() throws Exception {
        passLicence();
        chooseDevice("ST2515");
        Path csv = saveAs(() -> app.save.fire(), "export.csv");
        // Everything but commas is stripped from the header line, and two commas mean three
        // columns.
        assertEquals(",,", Files.readAllLines(csv).get(0).replaceAll("[^,]", ""));

        interact(() -> app.exit.fire());
        assertFalse(app.getStage().isShowing());
    }

    @Test
    public void errorDialogsOpenAndClose() throws Exception {
        passLicence();
        chooseDevice("ST2515");
        // With no connection Start shows the no-connection message, and OK closes it.
        clickOn("Start");
        assertTrue(lookup("No connection to the device! Please connect first. / Keine Verbindung zum Gerät!").tryQuery().isPresent());
        clickOn("OK");
        assertFalse(showing("Failed"));

        // A virtual line with an answering device brings a real connection, so Start now checks
        // its fields and refuses the empty ones.
        openLine();
        startInstrument("ST2515");
        connect();
        clickOn("Start");
        assertTrue(lookup("Please fill in all test values. / Bitte alle Testwerte eingeben.").tryQuery().isPresent());
        clickOn("OK");

        // After switching devices both fields are filled, so the message is the invalid-values one
        // rather than fill-in.
        chooseDevice("ST2819");
        interact(() -> {
            this.<TextField>field("testTime").setText("1");
            this.<TextField>field("increment").setText("5");
        });
        clickOn("Start");
        assertTrue(lookup("The values are not valid. / Die Werte sind ungültig.").tryQuery().isPresent());
        clickOn("OK");
        assertFalse(showing("Failed"));
    }
}
