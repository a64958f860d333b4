/*
 * Lays out the I, U and T readings as three equal grid columns holding IBox, UBox and TBox. It
 * routes each new set of readings from Display into them and picks the first column's caption from
 * the function type.
 */
package st9320.display.state;

import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import st9320.display.Display;

public class MainBox extends GridPane {

    IBox iBox = new IBox();
    UBox uBox = new UBox();
    TBox tBox = new TBox();


    public MainBox(Display dsp) {
        setAlignment(Pos.CENTER);
        maxWidthProperty().bind(dsp.widthProperty());
        setGridLinesVisible(true);
        setStyle("-fx-background-color: white;\n");
        // Each column starts at 100 pixels, has no upper limit and grows with the pane, so the
        // three share the width equally.
        ColumnConstraints column1 = new ColumnConstraints(100,100, Double.MAX_VALUE);
        column1.setHgrow(Priority.ALWAYS);
        ColumnConstraints column2 = new ColumnConstraints(100,100, Double.MAX_VALUE);
        column2.setHgrow(Priority.ALWAYS);
        ColumnConstraints column3 = new ColumnConstraints(100,100, Double.MAX_VALUE);
        column3.setHgrow(Priority.ALWAYS);
        getColumnConstraints().addAll(column1, column2, column3);

        iBox.setAlignment(Pos.CENTER);
        uBox.setAlignment(Pos.CENTER);
        tBox.setAlignment(Pos.CENTER);

        add(iBox, 0, 0);
        add(uBox, 1, 0);
        add(tBox, 2, 0);

    }


    public void setDisplayPrarams(String t, String u, String i, String type) {
        // der jeweilige String zu type ist nur für die reine Anzeige im 1. Feld da
        switch(type) {
            case "R":
                iBox.setUnit("R");
                break;
            case "I":
                iBox.setUnit("I");
                break;
            case "Deviation":
                // Only a default locale whose string is exactly "en" gets the English caption;
                // "en_US" or any other locale shows Abweichung.
                if(Locale.getDefault().toString().equals("en")) {
                    iBox.setUnit("Deviation");
                } else
                    iBox.setUnit("Abweichung");
                break;
            // Any other type, such as the "-" set by Display.ready, shows "-".
            default:
                iBox.setUnit("-");
                break;
        }
        iBox.setValue(i);
        uBox.setValue(u);
        tBox.setValue(t);
    }

}
