/*
 * Keeps the rows of the test table in the order they were added and refreshes the table after each
 * change.
 */
package st9320.display.testList;

import java.util.ArrayList;
import java.util.List;

import st9320.testplan.test.Comparator;
import st9320.testplan.test.ITest;

public class TestTableValues {

    List<TestTableValue> ttValues = new ArrayList<>();
    TestTable tTable;

    public TestTableValues(TestTable tTable) {
        this.tTable = tTable;
    }

    /**
     * A test class named Barcode would show the type "Ba", while a Comparator keeps its full name.
     * A class name shorter than two letters makes substring throw.
     */
    public void addTTValue(ITest test, int testNr) {

        //Wenn test kein Comparator ist dann shorten der Zeile
        if(!(test instanceof Comparator))
            ttValues.add(new TestTableValue(String.valueOf(testNr), test.getName(), test.getClass().getSimpleName().substring(0,2), "not tested"));
        else
            ttValues.add(new TestTableValue(String.valueOf(testNr), test.getName(), test.getClass().getSimpleName(), "not tested"));

        tTable.updateItems();
    }

    public List<TestTableValue> getTTValues() {
        return ttValues;
    }

    public void resetTTValues(){
        // A new list replaces the old one, so a list fetched earlier through getTTValues keeps the
        // old rows.
        ttValues = new ArrayList<>();
        tTable.updateItems();
    }

    public void resetResults(){
        //alle Results = not tested, Value = ''
        ttValues.stream().map(ttVal -> {ttVal.setResult("not tested");
        return ttVal;}).forEach(ttVal -> ttVal.setValue(""));
        update();
    }

    /**
     * Renumbers the rows 1 to n in list order, so rows numbered 1, 3 and 4 become 1, 2 and 3.
     */
    public void update(){
        //alle der Liste richtig durchnummerieren
        int i = 1;
        for(TestTableValue tv : ttValues){
            tv.setNr(String.valueOf(i));
            i++;
        }
        tTable.updateItems();
    }

}
