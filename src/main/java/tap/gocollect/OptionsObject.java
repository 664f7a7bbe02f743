package tap.gocollect;

import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * One settings input: its row layout and the input's JSON description.
 */
public class OptionsObject {

    public RelativeLayout layout;
    public JSONObject input;

    public OptionsObject(RelativeLayout layout, JSONObject input) {
        this.layout = layout;
        this.input = input;
    }
}
