/*
 * Stacks a caption over a value label in grey 52px text. MainBox replaces the caption through
 * setUnit, based on the function type, and the reading through setValue.
 */
package st9320.display.state;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class IBox extends VBox {

    Label lblI = new Label("I");
    Label lblIVal = new Label("0,0 A");

    public IBox() {
        lblI.setAlignment(Pos.CENTER);
        lblIVal.setAlignment(Pos.CENTER);
        lblI.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        lblIVal.setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
        getChildren().add(lblI);
        getChildren().add(lblIVal);
    }

    public void setValue(String i) {
        lblIVal.setText(i);
    }

    public void setUnit(String u) {
        lblI.setText(u);
    }


}
