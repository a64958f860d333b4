/*
 * Centered status text that starts as grey READY; Display rewrites its text and style for each
 * state.
 */
package st9320.display.state;

import javafx.geometry.Pos;
import javafx.scene.control.Label;

public class StateLabel extends Label {

    public StateLabel() {
        setAlignment(Pos.CENTER);
        setText("READY");
        setStyle("-fx-text-fill: #939498; -fx-font-size: 52px;");
    }
}
