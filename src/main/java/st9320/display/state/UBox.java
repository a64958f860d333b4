/*
 * Pairs a fixed U caption with a value label starting at "0,0 V". MainBox puts it in the middle
 * column and writes readings through setValue.
 */
package st9320.display.state;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class UBox extends VBox {

    Label lblU = new Label("U");
    Label lblUVal = new Label("0,0 V");

    public UBox() {
        lblU.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        lblUVal.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        getChildren().add(lblU);
        getChildren().add(lblUVal);
    }

    public void setValue(String u) {
        lblUVal.setText(u);
    }


}
