/*
 * Shows every test row of the plan in a five-column table and colors each result cell by its
 * state. The constructor hands its TestTableValues to the TestPlan, through which rows are added
 * and reset. The rows expose only getters, so each change reaches the screen through updateItems,
 * which swaps in a fresh copy of the row list. changeLang retitles three headers from the resource
 * bundle.
 */
package st9320.display.testList;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;

import st9320.testplan.TestPlan;

public class TestTable extends TableView {

    TestTableValues ttValues = new TestTableValues(this);
    TableColumn testNr, testName, testType, testValue, testResult;

    public TestTable(TestPlan tstPlan) {
        tstPlan.setTestTableValues(ttValues);

        testNr = new TableColumn("Nr");
        testName = new TableColumn("Name");
        testType = new TableColumn("Type");
        testValue = new TableColumn("Value");
        testResult = new TableColumn("Result");

        // Each name maps to a getter of TestTableValue, for example "nr" to getNr. With no
        // nrProperty method, the factory wraps the getter's value once, so cells do not follow
        // later setter calls by themselves.
        testNr.setCellValueFactory(new PropertyValueFactory<>("nr"));
        testName.setCellValueFactory(new PropertyValueFactory<>("name"));
        testType.setCellValueFactory(new PropertyValueFactory<>("type"));
        testValue.setCellValueFactory(new PropertyValueFactory<>("value"));
        testResult.setCellValueFactory(new PropertyValueFactory<>("result"));


        // Nr takes a tenth of the table width and each other column 1/4.45 of it. At 890 pixels
        // that is 89 plus four times 200, 889 pixels in all.
        testNr.prefWidthProperty().bind(widthProperty().divide(10));
        testName.prefWidthProperty().bind(widthProperty().divide(4.45));
        testType.prefWidthProperty().bind(widthProperty().divide(4.45));
        testValue.prefWidthProperty().bind(widthProperty().divide(4.45));
        testResult.prefWidthProperty().bind(widthProperty().divide(4.45));

        getColumns().addAll(testNr, testName, testType, testValue, testResult);

        updateItems();


        testResult.setCellFactory(column -> {
            return new TableCell<TestTableValue, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    // Cells are reused as the table refreshes, so every branch sets the text, fill
                    // and style again; otherwise a cell could keep the color of an earlier row.
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        //if the new value is PASS set the cell background green & so on
                        switch (item) {
                            case "PASS":
                                setText(item);
                                setTextFill(Color.web("0xffffff"));
                                setStyle("-fx-background-color: green");
                                break;
                            case "FAIL":
                                setText(item);
                                setTextFill(Color.web("0xffffff"));
                                setStyle("-fx-background-color: #dc0101");
                                break;
                            case "TEST":
                                setText(item);
                                setTextFill(Color.web("0x939498"));
                                setStyle("-fx-background-color: #e6e600");
                                break;
                            default: // not tested: a plain cell, also where one held a result before
                                setText(item);
                                setTextFill(Color.BLACK);
                                setStyle("");
                                break;
                        }
                    } else {
                        setText(null);
                        setStyle("");
                    }
                }
            };
        });


    }


    /**
     * Builds a new observable copy of the current rows. Later changes to the list or to a row stay
     * hidden until this runs again.
     */
    public void updateItems() {
        getItems().clear();
        ObservableList<TestTableValue> items = FXCollections.observableArrayList(getTTValues());
        setItems(items);
    }

    public List<TestTableValue> getTTValues() {
        return ttValues.getTTValues();
    }

    public void changeLang(Locale locale){
        Locale.setDefault(locale);
        // Looks up the SelroDor bundle for the new default locale. The Nr and Name headers are not
        // taken from it and keep their fixed text.
        ResourceBundle bundle = ResourceBundle.getBundle("selrodor.SelroDor");
        testType.setText(bundle.getString("testType"));
        testValue.setText(bundle.getString("testValue"));
        testResult.setText(bundle.getString("testResult"));
    }
}
