/*
 * Builds the main JavaFX window: a menu bar, and a toolbar for choosing a device module, serial
 * port and baud rate. The chosen module is loaded by reflection from a JAR and its pane is placed
 * in the center of the root BorderPane. Menu actions such as save, save protocol and export
 * settings are passed on to that pane through Method handles looked up on the module's class.
 * Language, device, port, baud rate and licence key are kept in config/config.properties, which
 * each change handler reads again, updates and writes back. One static SerialPortHandler is shared
 * with every module, and the licence check compares an MD5 hex of the motherboard serial number
 * with the stored key.
 */
package selrodor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import selrodor.about.About;
import selrodor.error.noLicence.NoLicence;
import selrodor.help.Help;
import selrodor.licence.Licence;
import selrodor.userLogin.LockDialog;
import selrodor.userLogin.LoginDialog;
import selrodor.userLogin.UserManager;

/**
 * MAIN FILE
 * UI THAT GENERATES MENUBAR AND TOOLBAR
 *
 */

public class SelroDor extends Application {

    // STATIC
    protected SelroDor selroDor;
    /**
     * Shared by the toolbar and by every loaded module, which receives it as its first constructor
     * argument; the Exit item and the window close request both close its port.
     */
    protected static final SerialPortHandler spHandler = new SerialPortHandler();

    // GLOBAL OVERALL VIEW
    protected Stage stage;
    protected Scene scene;
    protected BorderPane root;
    protected VBox top;
    protected MenuBar menuBar;
    protected ToolBar settingsToolBar;

    // DYNAMIC FILE RELATED
    protected Method saveM, saveProtocol, exportSettings, changeLangM, closeSecSP;
    /**
     * After loadDevice, at most one of testPane and borderPane is non-null; the menu handlers
     * invoke the cached Methods on whichever one is set.
     */
    protected SplitPane testPane;
    protected BorderPane borderPane;

    // TOOLBAR ITEMS
    protected Label lblDevice;
    /**
     * Items are the device names from the lib folder plus, while nothing is chosen, an English or
     * German placeholder value.
     */
    public ComboBox<String> devicesBox;
    protected Label lblPort;
    protected ComboBox<String> ports;
    protected ComboBox<String> baudRate;
    protected Label lblBaudrate;
    protected Button btnConnect;
    protected Button btnRefresh;
    protected Label status;
    protected ImageView disconnected_imageView; // icon = disconnect.png, used in status
    protected ImageView connected_imageView; // icon = connect.png, used in status

    // MAIN MENU ITEMS
    protected Menu fileMenu;
    protected MenuItem save;
    protected MenuItem export;
    protected MenuItem exit;
    protected Menu settingsMenu;
    protected Menu languageMenu;
    /**
     * The toggles are English at index 0 and Deutsch at index 1, in the order initMenuBar adds
     * them; start and the language listener both rely on that order.
     */
    final ToggleGroup lang_group = new ToggleGroup();
    protected Menu loginMenu;
    protected MenuItem login,logout;
    protected Menu helpMenu;
    protected MenuItem help, about, licence, userManager, saveP, exportSettingsMenu;
    protected boolean userLoggedIn = false;
    protected ResourceBundle bundle;
    protected Properties properties;

    // PLUS RELATED
    protected Label user;
    public boolean isPlus = false;
    /**
     * Read and flipped by toggleLock and changeUser, and set by the logout handler; while true,
     * the module pane in the center is expected to be disabled.
     */
    public boolean appLocked = false; // used for module lock
    /**
     * Stays true until the first toggleLock call, or until a non-plus module is loaded, and sends
     * the first toggleLock call into its unlocking branch.
     */
    public boolean iniState = true;

    // LOCK RELATED
    private ImageView lock_ImageView; // if appLocked = true -> enabled
    private Label lblLock;
    private ImageView unlock_ImageView; // if appLocked = false -> enabled

    @Override
    public void start(Stage stage) throws FileNotFoundException, IOException {

        // Kept in a field so handlers can hand the application to dialogs and modules, including
        // the anonymous EventHandler in initToolBar, where this would refer to the handler.
        this.selroDor = this;

        this.stage = stage;
        stage.setTitle("ST®Meter");
        // Must follow the stage assignment above, because setPlus writes the title through stage;
        // with true it replaces the title with the Plus one.
        setPlus(true); // PLUS VERSION
        stage.getIcons().add(new Image(getClass().getResource("/selrodor/images/icon.png").toExternalForm()));

        // Load config properties
        properties = new Properties();
        // The path is relative to the working directory; a missing file is only logged and leaves
        // properties empty, while other IOExceptions propagate out of start.
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
            properties.load(stream);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Set Language
        if (properties.getProperty("language").equals("de")) {
            Locale.setDefault(new Locale("de"));
        } else {
            Locale.setDefault(new Locale("en"));
        }
        bundle = ResourceBundle.getBundle("selrodor.SelroDor");

        // Initiate the root Borderpane
        root = new BorderPane();
        root.setId("root");

        // Initiate the Scene
        scene = new Scene(root, 1280, 720);

        // Initiate the menus
        setPlusMenus();
        initMenuBar();
        initToolBar();

        // Load StyleSheet
        loadCSS();

        // Initiate the top bar container
        top = new VBox();
        top.getChildren().add(menuBar);
        top.getChildren().add(settingsToolBar);
        root.setTop(top);

        // Show Scene
        stage.setScene(scene);
        stage.show();

        // On close request
        stage.setOnCloseRequest(we -> {
            spHandler.closeSerialPort(); // close serial port
            if(closeSecSP != null){
                try {
                    closeSecSP.invoke(borderPane); // close secondary serial port in not needed anymore
                } catch (Exception e) {

                }
            }
        });

        // Set Language after Properties are loaded
        if (properties.getProperty("language").equals("de")) {
            lang_group.getToggles().get(1).setSelected(true);
        } else {
            lang_group.getToggles().get(0).setSelected(true);
        }

        // Check Licence - disable scene if not valid
        if (!checkLicence(properties.getProperty("key"))) {
            new NoLicence(selroDor);
        }
    }

    /*
        MENUBAR
     */

    // Main Menu bar
    protected void initMenuBar() {
        // Creates the File, Settings and Help menus; the plus items from setPlusMenus are inserted
        // later by loadDevice, at fixed indexes that depend on this order.
        menuBar = new MenuBar();

        fileMenu = new Menu("File");

        // File -> save (Save Menu Item)
        Image save_image = new Image(getClass().getResource("/selrodor/images/save.png").toExternalForm());
        ImageView save_imageView = new ImageView();
        save_imageView.setImage(save_image);
        // The initial label is replaced by the bundle's "save" text in changeLang, and by the xlsx
        // label when the HYPOT_III_3770 module loads.
        save = new MenuItem("Export...", save_imageView);
        save.setAccelerator(KeyCombination.keyCombination("Ctrl+S"));
        // saveM belongs to the last loaded module; if no module has been loaded, both panes are
        // null and nothing is invoked.
        save.setOnAction((ActionEvent event) -> {
            try {
                if (testPane != null) {
                    saveM.invoke(testPane);
                }
                if (borderPane != null) {
                    saveM.invoke(borderPane);
                }
            } 
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        // File -> exit (Exit Menu Item)
        Image exit_image = new Image(getClass().getResource("/selrodor/images/Exit.png").toExternalForm());
        ImageView exit_imageView = new ImageView();
        exit_imageView.setImage(exit_image);
        exit = new MenuItem("Exit", exit_imageView);
        // Closes the shared port before closing the stage.
        exit.setOnAction((ActionEvent event) -> {
            spHandler.closeSerialPort();
            stage.close();
        });

        fileMenu.getItems().add(save);
        fileMenu.getItems().add(exit);

        settingsMenu = new Menu("Settings");

        // Language Menu Item
        Image lang_image = new Image(getClass().getResource("/selrodor/images/lang.png").toExternalForm());
        ImageView lang_imageView = new ImageView();
        lang_imageView.setImage(lang_image);
        languageMenu = new Menu("Language", lang_imageView);

        ArrayList<RadioMenuItem> languages = new ArrayList<>();
        // The locale code is taken from the first two letters of the label, so "English" gives
        // "en" and "Deutsch" gives "de"; a new language needs a label that begins with its code.
        languages.add(new RadioMenuItem("English"));
        languages.add(new RadioMenuItem("Deutsch"));

        ObservableList<RadioMenuItem> languageS = FXCollections.observableArrayList(languages);
        languageS.stream().forEach((item) -> {
            item.setToggleGroup(lang_group);
        });

        languageMenu.getItems().addAll(languageS);

        // Load .properties and set the selected
        lang_group.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> ov, Toggle toggle, Toggle newToggle) -> {
            if (lang_group.getSelectedToggle() != null) {

                // Open config.properties
                properties = new Properties();
                try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
                    properties.load(stream);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
                }

                RadioMenuItem item = (RadioMenuItem) lang_group.getSelectedToggle();

                // Set Default Locale
                Locale.setDefault(new Locale(item.getText().substring(0, 2).toLowerCase()));

                // Set property
                properties.setProperty("language", item.getText().substring(0, 2).toLowerCase());

                // Store property
                try {
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("config/config.properties"));
                    // store writes every loaded key back, with an empty comment line.
                    properties.store(out, "");
                } catch (IOException ex) {
                    Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Change language components
                changeLang();
            }
        });

        settingsMenu.getItems().add(languageMenu);

        // Help Menu
        helpMenu = new Menu("Help");

        // Help Menu Item - Help
        Image help_image = new Image(getClass().getResource("/selrodor/images/Help.png").toExternalForm());
        ImageView help_imageView = new ImageView();
        help_imageView.setImage(help_image);
        help = new MenuItem("Help", help_imageView);
        // Each click constructs a new Help window; About below works the same way.
        help.setOnAction((ActionEvent event) -> new Help());

        // Help Menu Item - About
        Image about_image = new Image(getClass().getResource("/selrodor/images/icon_small.png").toExternalForm());
        ImageView about_imageView = new ImageView();
        about_imageView.setImage(about_image);
        about = new MenuItem("About", about_imageView);
        about.setOnAction((ActionEvent event) -> new About());

        // Help Menu Item - Licence
        Image licence_image = new Image(getClass().getResource("/selrodor/images/licence.png").toExternalForm());
        ImageView licence_imageView = new ImageView();
        licence_imageView.setImage(licence_image);
        licence = new MenuItem("Licence", licence_imageView);
        // The Licence window receives the application, as NoLicence does in start.
        licence.setOnAction((ActionEvent event) -> new Licence(selroDor));

        helpMenu.getItems().add(help);
        helpMenu.getItems().add(licence);
        helpMenu.getItems().add(about);

        menuBar.getMenus().add(fileMenu);
        menuBar.getMenus().add(settingsMenu);
        menuBar.getMenus().add(helpMenu);
    }

    /*
        TOOLBAR
     */

    // ToolBar Settings
    protected void initToolBar() {
        // Handlers are attached before the items are filled, so setting the saved values at the
        // end of this method runs them and writes those values back to the config.
        settingsToolBar = new ToolBar();
        settingsToolBar.setId("settingsToolBar");

        // Select Device
        lblDevice = new Label("Device"); // translate
        devicesBox = new ComboBox();
        // loadDevice runs first and does nothing beyond clearing its fields when given a
        // placeholder; the device is saved only for a real selection, in either language.
        devicesBox.setOnAction((Event) -> {
            loadDevice(devicesBox.getValue());
            if(!devicesBox.getValue().equals("Choose Device") && !devicesBox.getValue().equals("Gerät wählen")){
                // Open config.properties
                properties = new Properties();
                try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
                    properties.load(stream);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
                }
                properties.setProperty("device", devicesBox.getValue());
                // Store property
                try {
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("config/config.properties"));
                    properties.store(out, "");
                } catch (IOException ex) {
                    Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        /*
            JAR FILES MUST BE IN "lib" folder
        */
        ObservableList<String> devices = FXCollections.observableArrayList(listFilesForFolder(new File("lib/")));
        // Names come from listFilesForFolder, which strips the .jar suffix, so each one is also
        // the module's class name that loadDevice uses.
        devicesBox.getItems().addAll(devices);

       lblPort = new Label("Port"); // translate

        ports = new ComboBox();
        // Saves the chosen port under "port", keeping every other key from the file on disk.
        ports.setOnAction((Event) -> {
            // Open config.properties
            properties = new Properties();
            try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
                properties.load(stream);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            }
            properties.setProperty("port", ports.getValue());
            // Store property
            try {
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("config/config.properties"));
                properties.store(out, "");
            } catch (IOException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        /** Set items in ports
         *
         * must be set before selecting port in properties set below in the last lines
         *
         */
        lblBaudrate = new Label("Baudrate"); // translate

        // Holds the baud rates as strings; connectToSerialPort parses the selected one with
        // Integer.parseInt.
        baudRate = new ComboBox();
        // Saves the chosen rate under "baudrate", in the same read, set and store pattern as the
        // port box.
        baudRate.setOnAction((Event) -> {
            // Open config.properties
            properties = new Properties();
            try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
                properties.load(stream);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            }
            properties.setProperty("baudrate", baudRate.getValue());
            // Store property
            try {
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("config/config.properties"));
                properties.store(out, "");
            } catch (IOException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        btnConnect = new Button("Connect");
        // The same button connects and disconnects; connectToSerialPort decides from the handler's
        // serialPortOpen flag.
        btnConnect.setOnAction((Event) -> {
            connectToSerialPort();
        });

        btnRefresh = new Button("Refresh");
        // Replaces the whole list of ports with a fresh scan from the handler.
        btnRefresh.setOnAction((Event) -> {
            ObservableList<String> portsList = FXCollections.observableList(spHandler.refreshSerialPort());
            ports.setItems(portsList);
        });

        Image disconnected_image = new Image(getClass().getResource("/selrodor/images/disconnect.png").toExternalForm());
        disconnected_imageView = new ImageView();
        disconnected_imageView.setImage(disconnected_image);

        Image connected_image = new Image(getClass().getResource("/selrodor/images/connect.png").toExternalForm());
        connected_imageView = new ImageView();
        connected_imageView.setImage(connected_image);

        // The bundle already exists because start loads it before calling initToolBar.
        status = new Label(bundle.getString("disconnected"), disconnected_imageView);

        lock_ImageView = new ImageView(new Image(getClass().getResource("/selrodor/images/lock.png").toExternalForm()));
        unlock_ImageView = new ImageView(new Image(getClass().getResource("/selrodor/images/unlock.png").toExternalForm()));
        // Starts with the unlocked icon; toggleLock swaps it, and a click opens the LockDialog
        // with the application.
        lblLock = new Label("", unlock_ImageView);

        lblLock.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                new LockDialog(selroDor);
            }
        });

        // adds separator
        Region spacer = new Region();
        // The growing spacer pushes the lock label to the right edge; loadDevice inserts the user
        // label at size minus one, just before that last item.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Append components to ToolBar
        settingsToolBar.getItems().add(lblDevice);
        settingsToolBar.getItems().add(devicesBox);
        settingsToolBar.getItems().add(lblPort);
        settingsToolBar.getItems().add(ports);
        settingsToolBar.getItems().add(btnRefresh);
        settingsToolBar.getItems().add(lblBaudrate);
        settingsToolBar.getItems().add(baudRate);
        settingsToolBar.getItems().add(btnConnect);
        settingsToolBar.getItems().add(status);
        settingsToolBar.getItems().add(spacer);
        settingsToolBar.getItems().add(lblLock);

        // Set Ports
        ObservableList<String> portsList = FXCollections.observableList(spHandler.refreshSerialPort());
        // The port list must be filled before the saved port is selected below.
        ports.setItems(portsList);
        
        // Baudrate
        baudRate.getItems().add("4800");
        // The list is fixed, running from 4800 to 115200.
        baudRate.getItems().add("9600");
        baudRate.getItems().add("19200");
        baudRate.getItems().add("28800");
        baudRate.getItems().add("38400");
        baudRate.getItems().add("48000");
        baudRate.getItems().add("57600");
        baudRate.getItems().add("67200");
        baudRate.getItems().add("76800");
        baudRate.getItems().add("86400");
        baudRate.getItems().add("96000");
        baudRate.getItems().add("105600");
        baudRate.getItems().add("115200");
         
        // Set Baudrate selected
        if (!baudRate.getItems().isEmpty()) {
            // Selects the stored rate only if it matches a listed string exactly; for example, a
            // stored "9600" is selected, while a stored "9601" leaves the box empty.
            baudRate.getItems().stream().filter((baudrate) -> (baudrate.equals(properties.getProperty("baudrate")))).forEach((baudrate) -> {
                baudRate.setValue(baudrate);
            });
        }
        
        // Set Port selected
        if (!ports.getItems().isEmpty()) {
            // This selection runs the port handler, which reloads and stores the config;
            // properties here may already be a reloaded copy from the baud rate handler.
            ports.getItems().stream().filter((portStr) -> (portStr.equals(properties.getProperty("port")))).forEach((portStr) -> {
                ports.setValue(portStr);
            });
        }
        
        // Set Device selected
        if (!devicesBox.getItems().isEmpty()) {
            // Reloaded so that the device lookup sees the file as the handlers above last stored
            // it.
            properties = new Properties();
            try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
                properties.load(stream);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            }
            // An empty stored device shows the placeholder in the current language instead of
            // loading a module.
            if(!properties.getProperty("device").equals("")){
                devicesBox.getItems().stream().filter((deviceStr) -> (deviceStr.equals(properties.getProperty("device")))).forEach((deviceStr) -> {
                    devicesBox.setValue(deviceStr);
                });
                // The explicit ActionEvent runs the device box handler, which loads the saved
                // module and writes the device key again.
                devicesBox.fireEvent(new ActionEvent());
            }
            else{
                // Only a default locale of exactly "en" gets the English placeholder; every other
                // locale gets the German one.
                if(Locale.getDefault().toString().equals("en")){
                    devicesBox.setValue("Choose Device");
                }
                else{
                    devicesBox.setValue("Gerät wählen");
                }
            }
        }
    }

    /**
     * When the app is locked, or on the first call, this enables the center and flips appLocked;
     * otherwise it shows the lock icon and disables the center, and if the login menu is present
     * it logs out and opens the login dialog. For example, with appLocked true and iniState false,
     * the first branch runs and leaves appLocked false.
     */
    public void toggleLock(){
        if(appLocked || iniState){
            lblLock.setGraphic(unlock_ImageView); // set icon
            root.getCenter().setDisable(false);
            appLocked = !appLocked;
        }
        else{
            lblLock.setGraphic(lock_ImageView); // set icon
            if(root.getCenter() != null)
                root.getCenter().setDisable(true);
            if(menuBar.getMenus().contains(loginMenu)) {
                logout.fire();
                login.fire();
            }
            appLocked = true;
        }
        iniState = false;
    }
    
    /**
     * The items are created here but not attached; loadDevice adds them only for the ST9201B,
     * ST9201S, BELRATOR and ST9320 modules, and removes them for others.
     */
    protected void setPlusMenus(){
        // Plus Toolbar Item
        Image user_image = new Image(getClass().getResource("/selrodor/images/user.png").toExternalForm());
        ImageView user_imageView = new ImageView(user_image);
        user = new Label("", user_imageView);
        
        // Login Menu
        loginMenu = new Menu("Login");
        
        // Login -> User Manager Menu Item
        userManager = new MenuItem("User Manager (admin only)");
        userManager.setOnAction((Event) -> {
            new UserManager();
        });
        // Enabled only when changeUser receives "admin".
        userManager.setDisable(true);
        
        // Login Menu Item
        login = new MenuItem("User Login");
        login.setOnAction((Event) -> {
            new LoginDialog(selroDor);
        });
        
        // Logout Menu Item
        logout = new MenuItem("Logout");
        // Disables both the module pane and the toolbar, so that only a later login through
        // changeUser enables them again.
        logout.setOnAction((Event) -> {
            user.setText("No User Login");
            userManager.setDisable(true);
            logout.setDisable(true);
            root.getCenter().setDisable(true);
            settingsToolBar.setDisable(true);
            appLocked = true; // the next login unlocks
        });
        logout.setDisable(true);
        
        // append components to loginMenu
        loginMenu.getItems().add(userManager);
        loginMenu.getItems().add(login);
        loginMenu.getItems().add(logout);
        
        // File Menu Item - Save Protocol
        Image saveP_image = new Image(getClass().getResource("/selrodor/images/save.png").toExternalForm());
        ImageView saveP_imageView = new ImageView();
        saveP_imageView.setImage(saveP_image);
        // Bound to Ctrl+P; its label comes from the bundle in changeLang.
        saveP = new MenuItem("Save Protocol (.pdf)...", saveP_imageView);
        saveP.setAccelerator(new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN));
        saveP.setOnAction((ActionEvent event) -> {
            try {
                if (testPane != null) {
                    saveProtocol.invoke(testPane);
                }
                if (borderPane != null) {
                    saveProtocol.invoke(borderPane);
                }
            } 
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        
        // Settings Menu Item - Export Settings
        Image settings_image = new Image(getClass().getResource("/selrodor/images/settings.png").toExternalForm());
        ImageView settings_imageView = new ImageView();
        settings_imageView.setImage(settings_image);
        // Created with empty text, which changeLang fills from the bundle's "exportSettings"
        // entry.
        exportSettingsMenu = new MenuItem("", settings_imageView);
        exportSettingsMenu.setOnAction((ActionEvent event) -> {
            try {
                // Prefers testPane and falls back to borderPane, which is set only for the
                // HYPOT_III_3770 module.
                exportSettings.invoke(testPane != null ? testPane : borderPane);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /*
        ConnectToSerialPort
     */

    // Connect to selected Port
    void connectToSerialPort() {
        // The method toggles: with the port open it disconnects and resets the labels; otherwise
        // it opens the port, sends a probe and keeps the connection only if the device answers or
        // is one of two devices accepted without a reply.
        try {
            if (spHandler.serialPortOpen) { // if connected => disconnect
                spHandler.closeSerialPort();
                status.setText(bundle.getString("disconnected"));
                status.setGraphic(disconnected_imageView);
                btnConnect.setText(bundle.getString("connect"));
            } else { // else => connected
                // A null or non-numeric selection throws NumberFormatException, an
                // IllegalArgumentException, which is caught and logged below before the port is
                // opened.
                SerialPortHandler.setBaudRate(Integer.parseInt(baudRate.getValue()));
                spHandler.openSerialPort(ports.getValue());
                switch (devicesBox.getValue()) { // according to selected device
                    case "ST9201C":
                        spHandler.sendSerialPort("*IDN?\n");
                        break;
                    case "ST2683A":
                        spHandler.sendSerialPort("*IDN?\n");
                        break;
                    case "ST9201B":
                        spHandler.sendSerialPort("*IDN?\n");
                        break;
                    case "ST9201S":
                        spHandler.sendSerialPort("*IDN?\n");
                        break;
                    case "BELRATOR":
                        spHandler.sendSerialPort("*IDN?\n");
                        break;
                    case "ST9320":
                        spHandler.sendSerialPort("*IDN?\n");
                        break;
                    case "DU5011":
                        // DU5011 is the only listed device sent *RMT with a CR LF ending; the
                        // other named cases send *IDN? ending in LF.
                        spHandler.sendSerialPort("*RMT\r\n");
                        break;
                    case "ST2684A":
                        spHandler.sendSerialPort("*IDN?\n");
                        break;
                    case "HYPOT_III_3770":
                        spHandler.sendSerialPort("*IDN?\n");
                        break;
                    default:
                        // Devices not named above are sent TRIG followed by FETC?.
                        spHandler.sendSerialPort("TRIG\n");
                        spHandler.sendSerialPort("FETC?\n");
                        break;
                }
                
                // Waits one second so that replies to the probe can collect in the handler before
                // getValues is read.
                Thread.sleep(1000);
                ArrayList<String> values = spHandler.getValues(); 

                // Connected when any reply arrived, or when the device is MPK253 or CalviRex; the
                // buffer is then reset so the module starts without the probe's reply. Otherwise
                // the port is closed and the labels stay on disconnected.
                if (!values.isEmpty() || devicesBox.getValue().equals("MPK253") || devicesBox.getValue().equals("CalviRex")) {
                    status.setText(bundle.getString("connected"));
                    status.setGraphic(connected_imageView);
                    btnConnect.setText(bundle.getString("disconnect"));
                    spHandler.resetValues();
                } else {
                    // close port as device cannot be connected
                    spHandler.closeSerialPort();
                }
            }
        } catch (InterruptedException | IllegalArgumentException ex) {
            Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /*
        LOAD DEVICE
    */

    // Load Device via reflection - passes the SerialPortHandler to the called JAR class
    public void loadDevice(String jarName) {
        // Clears the references to the previous module first, so menu actions cannot reach its
        // pane; with a placeholder name, nothing else changes and the plus items keep their
        // previous state.
        testPane = null;
        borderPane = null;
        closeSecSP = null;

        if(!jarName.equals("Choose Device") && !jarName.equals("Gerät wählen")){
            // The thread's current context class loader is kept as oldCCL and becomes the parent
            // of the JAR class loader below.
            ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            } finally {
                Thread.currentThread().setContextClassLoader(oldCCL);
            }

            try {

                // Load config properties
                Properties properties_temp;
                properties_temp = new Properties();
                try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"))) {
                    properties_temp.load(stream);
                } catch (IOException ex) {
                    Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
                }

                // The URL is built from the device name, so "ST9320" gives file:ST9320.jar.
                URL url = new URL("file:" + jarName + ".jar");
                try (URLClassLoader loader = new URLClassLoader(new URL[]{url}, oldCCL)) {

                    // The class is named after the module, in a package that is its lowercased
                    // name, so "ST9320" resolves to st9320.ST9320; its constructor must take a
                    // SerialPortHandler and a SelroDor.
                    Class cl = Class.forName(jarName.toLowerCase() + "." + jarName, true, loader);
                    Constructor con = cl.getConstructor(SerialPortHandler.class, SelroDor.class);

                    // A null saveProtocol marks the plus items as detached; they are inserted
                    // between Export and Exit, before the lock label, between Settings and Help,
                    // and at the end of Settings.
                    if(jarName.equals("ST9201B") || jarName.equals("ST9201S") || jarName.equals("BELRATOR") || jarName.equals("ST9320")){
                        testPane = (SplitPane) con.newInstance(spHandler, selroDor);
                        if(saveProtocol == null){
                            fileMenu.getItems().add(1, saveP);
                            settingsToolBar.getItems().add(settingsToolBar.getItems().size()-1, user);
                            menuBar.getMenus().add(2, loginMenu);
                            settingsMenu.getItems().add(exportSettingsMenu);
                        }
                        saveProtocol = cl.getMethod("saveProtocol");
                        exportSettings = cl.getMethod("exportSettings");
                    }
                    else if (jarName.equals("ST2516_Amrhein")) {
                        // This module gets export settings but no plus items; any plus items left
                        // from an earlier module are removed.
                        testPane = (SplitPane) con.newInstance(spHandler, selroDor);
                        exportSettings = cl.getMethod("exportSettings");
                        settingsMenu.getItems().add(exportSettingsMenu);

                        // Reset Plus Menu Items and Toolbar Items
                        if(saveProtocol != null){
                            saveProtocol = null;
                            fileMenu.getItems().remove(saveP);
                            settingsToolBar.getItems().remove(user);
                            menuBar.getMenus().remove(loginMenu);
                        }
                    }      
                    else if (jarName.equals("HYPOT_III_3770")) {
                        save.setText("Export to .xlsx...");
                        // The only module whose pane is a BorderPane; it also supplies closeSecSP,
                        // which the close request in start invokes.
                        borderPane = (BorderPane) con.newInstance(spHandler, selroDor);
                        exportSettings = cl.getMethod("exportSettings");
                        settingsMenu.getItems().add(exportSettingsMenu);

                        // Reset Plus Menu Items and Toolbar Items
                        closeSecSP = cl.getMethod("closeSecSP");
                        if(saveProtocol != null){
                            saveProtocol = null;
                            fileMenu.getItems().remove(saveP);
                            settingsToolBar.getItems().remove(user);
                            menuBar.getMenus().remove(loginMenu);
                        }

                    }
                    else {

                        // Any other module gets neither export settings nor plus items; iniState
                        // is cleared so that toggleLock starts from its normal branches.
                        testPane = (SplitPane) con.newInstance(spHandler, selroDor);
                        // Reset Plus Menu Items and Toolbar Items
                        if(exportSettings != null) {
                            exportSettings = null;
                            settingsMenu.getItems().remove(exportSettingsMenu);
                        }
                        if(saveProtocol != null){
                            saveProtocol = null;
                            fileMenu.getItems().remove(saveP);
                            settingsToolBar.getItems().remove(user);
                            menuBar.getMenus().remove(loginMenu);
                        }
                        iniState = false;
                    }

                    if(testPane != null){
                        root.setCenter(testPane);
                        // For a pane whose simple class name starts with ST9201, the user is reset
                        // to "No User Login"; changeUser then locks the pane and the toolbar and
                        // opens the login dialog.
                        if(root.getCenter() != null && root.getCenter().getClass().getSimpleName().substring(0,6).equals("ST9201"))
                            changeUser("No User Login");
                    }
                    else if(borderPane != null){
                        root.setCenter(borderPane);
                    }

                    // Check Licence
                    if(!checkLicence(properties_temp.getProperty("key"))){

                    }
                    
                    // Every module class must declare a public no-argument save and a public
                    // changeLang taking a Locale; these are looked up after the pane is already in
                    // the center.
                    saveM = cl.getMethod("save");
                    changeLangM = cl.getMethod("changeLang", Locale.class);

                    loader.close();

                    try {
                        if(testPane != null){
                            // Applies the current default locale to the newly loaded pane right
                            // away.
                            changeLangM.invoke(testPane, Locale.getDefault());
                        }
                        else if(borderPane != null){
                            changeLangM.invoke(borderPane, Locale.getDefault());
                        }

                    } 
                    catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
                        e.printStackTrace();
                    }

                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException | NoSuchMethodException | SecurityException ex) {
                    // Any failure to load, construct or look up methods is logged; fields that
                    // were already assigned keep their values.
                    Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (MalformedURLException ex) {
                Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /*
        CHANGE LANGUAGE COMPONENTS
    */

    protected void changeLang() {
        // Reloaded because the language listener has just changed the default locale, which
        // getBundle resolves against.
        bundle = ResourceBundle.getBundle("selrodor.SelroDor");

        fileMenu.setText(bundle.getString("file"));
        save.setText(bundle.getString("save"));
        exit.setText(bundle.getString("exit"));
        settingsMenu.setText(bundle.getString("settings"));
        languageMenu.setText(bundle.getString("language"));
        helpMenu.setText(bundle.getString("help"));
        help.setText(bundle.getString("help"));
        about.setText(bundle.getString("about"));
        lblDevice.setText(bundle.getString("device"));
        btnRefresh.setText(bundle.getString("refresh"));
        saveP.setText(bundle.getString("saveProtocol"));
        licence.setText(bundle.getString("licence"));
        login.setText(bundle.getString("login"));
        logout.setText(bundle.getString("logout"));
        userManager.setText(bundle.getString("userMgr"));
        exportSettingsMenu.setText(bundle.getString("exportSettings"));
        
        // The status texts follow the real port state, not the previous labels.
        if (spHandler.serialPortOpen) {
            status.setText(bundle.getString("connected"));
            btnConnect.setText(bundle.getString("disconnect"));
        } else {
            status.setText(bundle.getString("disconnected"));
            btnConnect.setText(bundle.getString("connect"));
        }

        // A real module is asked to translate itself; a placeholder is replaced by the one for the
        // new language, so "Choose Device" becomes "Gerät wählen" after switching to Deutsch.
        if(!devicesBox.getValue().equals("Choose Device") && !devicesBox.getValue().equals("Gerät wählen")){
            try {
                if(testPane != null){
                    changeLangM.invoke(testPane, Locale.getDefault());
                }
                else if(borderPane != null){
                    changeLangM.invoke(borderPane, Locale.getDefault());
                }
            } 
            catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e){ }
        }
        else{
            if(Locale.getDefault().toString().equals("en")){
                devicesBox.setValue("Choose Device");
            }
            else{
                devicesBox.setValue("Gerät wählen");
            }
        }
    }

    // Load CSS
    void loadCSS() {
        // Clearing first keeps the stylesheets from piling up if this is called again; Caspian.css
        // is resolved relative to the SelroDor class on the classpath.
        scene.getStylesheets().removeAll(scene.getStylesheets());
        scene.getStylesheets().add(SelroDor.class.getResource("Caspian.css").toExternalForm());
    }

    /**
     * Create a List with only JAR file in "lib" folder
     *
     */
    public ArrayList<String> listFilesForFolder(final File folder) {

        ArrayList<String> files = new ArrayList<>();

        // Keeps entries whose names start with ST2, ST9, DU, MPK or HYP, plus exactly CalviRex.jar
        // or BELRATOR.jar, and drops the last four characters, so "ST9320.jar" becomes "ST9320".
        for (final File fileEntry : folder.listFiles()) {
            if(fileEntry.getName().substring(0,3).equals("ST2") || fileEntry.getName().substring(0,3).equals("ST9") || fileEntry.getName().substring(0,2).equals("DU") || fileEntry.getName().substring(0,3).equals("MPK") || fileEntry.getName().substring(0,3).equals("HYP") || fileEntry.getName().matches("(CalviRex|BELRATOR)\\.jar")){ // Jar files names start with ST2, ST9, DU, MPK or HYP
                files.add(fileEntry.getName().substring(0,fileEntry.getName().length()-4));
            }
        }

        return files;
    }

    // Licence check
    public static boolean checkLicence(String key){
        // Hashes the UTF-8 bytes of the motherboard serial with MD5 and compares the 32-character
        // lowercase hex with the key; a null or differing key returns false.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(getMotherboardSN().getBytes("UTF-8"));

            //bytes to hex
            StringBuilder sb = new StringBuilder(2 * hash.length);
            for (byte b : hash) {
                // Masking with 0xff keeps negative bytes positive: a byte of -1 becomes 255 and
                // prints "ff", and a byte of 10 prints "0a".
                sb.append(String.format("%02x", b & 0xff));
            }

            if(sb.toString().equals(key)){
                return true;
            }
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException ex) {
            Logger.getLogger(SelroDor.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return false;
    }

    // Get Serial Number
    public static String getMotherboardSN() {
        // Writes a VBScript that asks WMI for the first Win32_BaseBoard serial number, runs it
        // with cscript, and joins the script's output lines; any IOException returns what was read
        // so far, possibly an empty string.
        String result = "";
        try {
            File file = File.createTempFile("realhowto",".vbs");
            // The temporary script is removed only when the JVM exits.
            file.deleteOnExit();
            try (FileWriter fw = new FileWriter(file)) {
                String vbs =
                    "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                        + "Set colItems = objWMIService.ExecQuery _ \n"
                        + "   (\"Select * from Win32_BaseBoard\") \n"
                        + "For Each objItem in colItems \n"
                        + "    Wscript.Echo objItem.SerialNumber \n"
                        + "    exit for  ' do the first cpu only! \n"
                        + "Next \n";
                fw.write(vbs);
            }

            // The output is read until end of stream, which ends once the script's process closes
            // its output.
            Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getPath());
            try (BufferedReader input =
                new BufferedReader
                    (new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = input.readLine()) != null) {
                    result += line;
                }
            }
        }
        catch(IOException e){ }
        return result.trim();
    }

    // Getters and Setters
    public BorderPane getRoot(){
        return root;
    }

    /**
     * "admin" enables the user manager; "No User Login" disables logout and the toolbar, locks an
     * ST9201 pane and opens the login dialog. Any other name enables logout and the toolbar, and
     * calls toggleLock when the app is locked or the pane is an ST9201 one.
     */
    public void changeUser(String username){
        user.setText(username);
        if(username.equals("admin"))
            userManager.setDisable(false);
        else
            userManager.setDisable(true);
        if(username.equals("No User Login")) {
            logout.setDisable(true);
            if (root.getCenter() != null && root.getCenter().getClass().getSimpleName().substring(0, 6).equals("ST9201")) {
                root.getCenter().setDisable(true);
                appLocked = true;
            }
            settingsToolBar.setDisable(true);

            login.fire();
        }
        else {
            logout.setDisable(false);
            if (root.getCenter() != null && (appLocked || root.getCenter().getClass().getSimpleName().substring(0, 6).equals("ST9201"))) {
                toggleLock();
            }
            settingsToolBar.setDisable(false);
        }
    }

    public Stage getStage(){
        return stage;
    }

    public String getUser(){
        return user.getText();
    }

    /**
     * stage must already be assigned; passing false leaves the title unchanged.
     */
    public void setPlus(boolean isPlus){
        this.isPlus = isPlus;
        if(isPlus){
            stage.setTitle("ST®Meter Plus");
        }
    }

    public boolean getPlus(){
        return isPlus;
    }

    /**
     * Hands control to the JavaFX launcher, which creates the application and calls start on the
     * FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
