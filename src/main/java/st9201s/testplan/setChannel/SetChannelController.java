/*
 * Backs the channel dialog: each of eight radio groups writes the label of its selected button
 * into one slot of a shared string array, with group n filling index n-1. The array is the
 * caller's own and is handed in through setStringArray after the layout is loaded. OK closes the
 * window and keeps all edits. Cancel first copies the snapshot taken at hand-over back into the
 * array, then closes.
 */
package st9201s.testplan.setChannel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

public class SetChannelController implements Initializable{
	
	/**
	 * Injected from the FXML by field name; group n writes channel[n-1].
	 */
	@FXML ToggleGroup togGrpChan1, togGrpChan2, togGrpChan3, togGrpChan4, togGrpChan5, togGrpChan6, togGrpChan7, togGrpChan8;
	@FXML Button btnOK, btnCancel;
	/**
	 * The caller's array, not a copy. It needs at least eight slots, since the listeners write
	 * indices 0 to 7.
	 */
	String[] channel;
	String[] before; // the channels as the dialog opened, for Cancel
	
	@Override
    public void initialize(URL location, ResourceBundle resources){
		
		// Fires on every selection change. The null check skips the moment when nothing is
		// selected in the group, and the cast expects every toggle in the group to be a
		// RadioButton.
		togGrpChan1.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle){
                if(togGrpChan1.getSelectedToggle() != null){
                	System.out.println(((RadioButton)togGrpChan1.getSelectedToggle()).getText());
                	// The button's visible label is stored as is; for example, picking a button
                	// labelled "A" sets channel[0] to "A".
                	channel[0] = ((RadioButton)togGrpChan1.getSelectedToggle()).getText();
                }
            }
        });
		
		togGrpChan2.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle){
                if(togGrpChan2.getSelectedToggle() != null){
                	channel[1] = ((RadioButton)togGrpChan2.getSelectedToggle()).getText();
                }
            }
        });
		
		togGrpChan3.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle){
                if(togGrpChan3.getSelectedToggle() != null){
                	channel[2] = ((RadioButton)togGrpChan3.getSelectedToggle()).getText();
                }
            }
        });
		
		togGrpChan4.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle){
                if(togGrpChan4.getSelectedToggle() != null){
                	channel[3] = ((RadioButton)togGrpChan4.getSelectedToggle()).getText();
                }
            }
        });
		
		togGrpChan5.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle){
                if(togGrpChan5.getSelectedToggle() != null){
                	channel[4] = ((RadioButton)togGrpChan5.getSelectedToggle()).getText();
                }
            }
        });
		
		togGrpChan6.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle){
                if(togGrpChan6.getSelectedToggle() != null){
                	channel[5] = ((RadioButton)togGrpChan6.getSelectedToggle()).getText();
                }
            }
        });
		
		togGrpChan7.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle){
                if(togGrpChan7.getSelectedToggle() != null){
                	channel[6] = ((RadioButton)togGrpChan7.getSelectedToggle()).getText();
                }
            }
        });
		
		togGrpChan8.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle){
                if(togGrpChan8.getSelectedToggle() != null){
                	channel[7] = ((RadioButton)togGrpChan8.getSelectedToggle()).getText();
                }
            }
        });
		
		btnOK.setOnAction((event) -> {
			// The window is reached through the button's scene because the controller keeps no
			// stage reference; edits already written to channel stay.
			Stage stage = (Stage) btnOK.getScene().getWindow();
			stage.close();
		});
		
		btnCancel.setOnAction((event) -> {
			// Restores every slot from the snapshot, undoing all listener writes since
			// setStringArray. This relies on before being a clone of the same length.
			System.arraycopy(before, 0, channel, 0, channel.length);
			// btnOK sits in the same scene as btnCancel, so it gives the same window.
			Stage stage = (Stage) btnOK.getScene().getWindow();
			stage.close();
		});
		
    }
	
	/**
	 * Must be called before the user changes any selection, since the listeners write into this
	 * array. It keeps the live reference and takes a shallow clone for Cancel; a shallow copy is
	 * enough because Strings are immutable.
	 */
	public void setStringArray(String[] channel) {
		this.channel = channel;
		this.before = channel.clone();
	}
}
