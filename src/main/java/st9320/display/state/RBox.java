/*
 * Pairs a fixed R caption with a value label that starts at "0,0 ohm"; setValue changes only the
 * value text.
 */
package st9320.display.state;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class RBox extends VBox {

    Label lblR = new Label("R");
    Label lblRVal = new Label("0,0 ohm");

    public RBox() {
        lblR.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        lblRVal.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        getChildren().add(lblR);
        getChildren().add(lblRVal);
    }

    public void setValue(String r) {
        lblRVal.setText(r);
    }


}
