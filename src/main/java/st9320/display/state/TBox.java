/*
 * Pairs a fixed T caption with a value label starting at "0,0 s". MainBox puts it in the third
 * column and writes readings through setValue.
 */
package st9320.display.state;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class TBox extends VBox {

    Label lblT = new Label("T");
    Label lblTVal = new Label("0,0 s");

    public TBox() {
        lblT.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        lblTVal.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        getChildren().add(lblT);
        getChildren().add(lblTVal);
    }

    public void setValue(String t) {
        lblTVal.setText(t);
    }


}
