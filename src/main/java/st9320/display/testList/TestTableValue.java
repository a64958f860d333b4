/*
 * Holds one row of the test table, with each column's text in a JavaFX string property. TestTable
 * reads the columns nr, name, type, value and result through the matching getters.
 */
package st9320.display.testList;

import javafx.beans.property.SimpleStringProperty;

/**
 * one row of the result table: number, name and type of a test, its value and its result
 */
public class TestTableValue {

    private final SimpleStringProperty nr;
    private final SimpleStringProperty name;
    private final SimpleStringProperty type;
    private final SimpleStringProperty value;
    private final SimpleStringProperty result;

    /**
     * value always starts empty; TestTableValues passes "not tested" as the starting result.
     */
    public TestTableValue(String nr, String name, String type, String result) {
        this.nr = new SimpleStringProperty(nr);
        this.name = new SimpleStringProperty(name);
        this.type = new SimpleStringProperty(type);
        this.value = new SimpleStringProperty("");
        this.result = new SimpleStringProperty(result);
    }

    /**
     * There are no nrProperty-style accessors, so PropertyValueFactory falls back to these
     * getters, and the table sees a new value only after TestTable.updateItems rebuilds its items.
     */
    public String getNr() {
        return nr.get();
    }

    public void setNr(String value) {
        nr.set(value);
    }

    public String getName() {
        return name.get();
    }

    public String getType() {
        return type.get();
    }

    public String getValue() {
        return value.get();
    }

    public void setValue(String value) {
        this.value.set(value);
    }

    public String getResult() {
        return result.get();
    }

    public void setResult(String value) {
        result.set(value);
    }
}
