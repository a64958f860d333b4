/*
 * Builds the comparator view as a vertical split of three parts: PASS/FAIL indicator boxes, a
 * large bin-number label and a nine-row bin table. `init` creates the widgets and fills the table
 * once. `addBin` then replaces rows with configured limits, and `setPass`/`setFail` light one
 * indicator while greying the other. `setBinNo` adds one to a bin's count for each result it
 * reports. `binList` is the single list the table shows, so every row change goes through it and
 * appears in the table.
 */
package st2832;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import selrodor.SelroDor;
import selrodor.tableValue.BinEntry;

public class PassFailAndTable extends SplitPane {
    
    private final TableValues tblValues;
    private final SelroDor stm;
    private TableView<BinEntry> table;
    private TableColumn<BinEntry, String> binCol;
    private TableColumn<BinEntry, String> lowCol;
    private TableColumn<BinEntry, String> highCol;
    private TableColumn<BinEntry, String> countCol;
    private ObservableList<BinEntry> binList;
    
    private HBox passOrFail;
    private HBox binNo;
    private VBox pass;
    private VBox fail;
    private Label lblPass;
    private Label lblFail;
    private Label lblBinNo;
    
    
    public PassFailAndTable(TableValues tblValues, SelroDor stm) {
        this.tblValues = tblValues;
        this.stm = stm;
        init();
    }

    /**
     * Children are added to the split pane in this order (indicators, bin label, table), which
     * sets their top-to-bottom order. The table must exist before `getInitialBins` runs, because
     * that method sets its items.
     */
    private void init() {
        orientationProperty().setValue(Orientation.VERTICAL);
        
        passOrFail = new HBox();
        
        //PASS
        pass = new VBox();
        pass.setAlignment(Pos.CENTER);
        pass.setStyle("-fx-border-style: solid");
        // Both `pass` and `fail` use `Priority.ALWAYS`, so they share the width equally.
        HBox.setHgrow(pass, Priority.ALWAYS);
        
        //FAIL
        fail = new VBox();
        fail.setAlignment(Pos.CENTER);
        fail.setStyle("-fx-border-style: solid");
        HBox.setHgrow(fail, Priority.ALWAYS);
        
        lblPass = new Label("PASS");
        lblPass.setStyle("-fx-text-fill: grey;-fx-font: 100px Tahoma;");
        pass.getChildren().add(lblPass);
        
        lblFail = new Label("FAIL");
        lblFail.setStyle("-fx-text-fill: grey;-fx-font: 100px Tahoma;");
        fail.getChildren().add(lblFail);
        
        passOrFail.getChildren().addAll(pass,fail);
        
        
        binNo = new HBox();
        binNo.setAlignment(Pos.CENTER);
        lblBinNo = new Label("BIN -");
        lblBinNo.setStyle("-fx-text-fill: grey;-fx-font: 100px Tahoma;");
        binNo.getChildren().add(lblBinNo);
        
        table = new TableView();
        
        binCol = new TableColumn("Bin no.");
        // `PropertyValueFactory` reads each cell by the name of a `BinEntry` property, so these
        // strings must match that class's getters.
        binCol.setCellValueFactory(new PropertyValueFactory("binNo"));
        
        lowCol = new TableColumn("Low Limit");
        lowCol.setCellValueFactory(new PropertyValueFactory("lowLimit"));
        
        highCol = new TableColumn("High Limit");
        highCol.setCellValueFactory(new PropertyValueFactory("highLimit"));
        
        countCol = new TableColumn("Count");
        countCol.setCellValueFactory(new PropertyValueFactory("count"));
        
        table.getColumns().addAll(binCol,lowCol,highCol,countCol);
        
        getInitialBins();
        
        getItems().addAll(passOrFail,binNo,table);
    }
    
    /**
     * Resets the table to bins 1 to 9, each with "-" limits and a count of "0". Bin n sits at
     * index n-1, which `addBin` and `setBinNo` rely on. `binList` is replaced and bound to the
     * table. The list returned is a second observable list built from the same entries, so adding
     * or removing through it does not change the table's rows.
     */
    public ObservableList getInitialBins() {
        ArrayList<BinEntry> bins = new ArrayList<>();
        
        bins.add(new BinEntry("1","-","-","0"));
        bins.add(new BinEntry("2","-","-","0"));
        bins.add(new BinEntry("3","-","-","0"));
        bins.add(new BinEntry("4","-","-","0"));
        bins.add(new BinEntry("5","-","-","0"));
        bins.add(new BinEntry("6","-","-","0"));
        bins.add(new BinEntry("7","-","-","0"));
        bins.add(new BinEntry("8","-","-","0"));
        bins.add(new BinEntry("9","-","-","0"));
        
        binList = FXCollections.observableArrayList(bins);
        table.setItems(binList);
        
        return FXCollections.observableArrayList(bins);
    }
    
    public ObservableList getBinList() {
        return binList;
    }
    
    /**
     * Replaces the row for bin `no` with new limits, and its count goes back to "0". For example,
     * `no` = "3" gives index 2, so row three is swapped in place. A non-numeric `no` throws
     * `NumberFormatException`. A number outside 1 to 9 throws an index error from the list, and
     * since `remove` comes first, no row is changed.
     */
    public void addBin(String no, String low, String high) {
        int no_int = Integer.parseInt(no)-1;
        binList.remove(no_int);
        binList.add(no_int, new BinEntry(no,low,high,"0"));
    }
    
    public void setPass() {
        pass.setStyle("-fx-background-color: green;-fx-border-style: solid;");
        lblPass.setStyle("-fx-text-fill: white;-fx-font: 100px Tahoma;");
        // The other box is reset explicitly, so a FAIL shown earlier does not stay lit after a
        // PASS.
        fail.setStyle("-fx-background-color: -fx-background;-fx-border-style: solid;");
        lblFail.setStyle("-fx-text-fill: grey;-fx-font: 100px Tahoma;");
    }
    
    public void setFail() {
        fail.setStyle("-fx-background-color: red;-fx-border-style: solid;");
        lblFail.setStyle("-fx-text-fill: white;-fx-font: 100px Tahoma;");
        pass.setStyle("-fx-background-color: -fx-background;-fx-border-style: solid;");
        lblPass.setStyle("-fx-text-fill: grey;-fx-font: 100px Tahoma;");
    }
    
    /**
     * Shows "BIN " plus `no`. For a numeric bin it also adds one to that row's count, held as a
     * string: "4" becomes "5". "OUT" only updates the label, because it has no row. The count is
     * changed on the existing entry instead of replacing it, so the list itself does not change.
     */
    public void setBinNo(String no) {
        if(!no.equals("OUT")) {
            int no_int = Integer.parseInt(no)-1;
            int current_count = Integer.parseInt(binList.get(no_int).getCount());
            binList.get(no_int).setCount(String.valueOf(current_count+1));
            // toggle column visibility to force the table to redraw the updated count
            table.getColumns().get(0).setVisible(false);
            table.getColumns().get(0).setVisible(true);
        }
        lblBinNo.setText("BIN "+no);
    }
    
    /**
     * Returns both indicators to grey and the label to "BIN -". Bin counts are left as they are.
     */
    public void resetPassOrFail() {
        fail.setStyle("-fx-background-color: -fx-background;-fx-border-style: solid;");
        lblFail.setStyle("-fx-text-fill: grey;-fx-font: 100px Tahoma;");
        pass.setStyle("-fx-background-color: -fx-background;-fx-border-style: solid;");
        lblPass.setStyle("-fx-text-fill: grey;-fx-font: 100px Tahoma;");
        lblBinNo.setText("BIN -");
    }
    
    public TableView getTable() {
        return table;
    }
    
}
