/*
 * Renders each stored account as a row with its profile_name and a radio button that is checked
 * for the selected account. The selection is fixed at construction, so changing it means building
 * a new adapter, as AccountsActivity does on each refresh.
 */
package tap.gocollect;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsCustomAdapter extends ArrayAdapter<JSONObject> {

    private final Context context;
    private final JSONObject[] values;
    private final JSONObject selectedAccount;
    private final String currentLang;

    public AccountsCustomAdapter(Context context, JSONObject[] optionsArray, String currentLang,JSONObject selectedAccount) {
        // Resource id -1 is passed because getView inflates account_cell itself and never asks the
        // superclass for a row layout.
        super(context, -1, optionsArray);
        this.context = context;
        this.values = optionsArray;
        this.currentLang = currentLang;
        this.selectedAccount = selectedAccount;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call.
        View rowView = inflater.inflate(R.layout.account_cell, parent, false);

        TextView nameTextView = rowView.findViewById(R.id.nameTextView);
        RadioButton acRadioButton = rowView.findViewById(R.id.radioButton);

        // Loads the light Helvetica face from assets for every row, whatever the language.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Light.otf");
        nameTextView.setTypeface(tf);

        // "ar", in any letter case, aligns the name to the text end; other languages align it to
        // the start.
        if (currentLang.equalsIgnoreCase("ar"))
        {
            nameTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }
        else
        {
            nameTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }

        JSONObject tempObject = values[position];

        try {
            nameTextView.setText(tempObject.getString("profile_name"));
            acRadioButton.setChecked(false);

            // Checked only when both user_id and agent_id match; a null selection leaves every row
            // unchecked.
            if(selectedAccount != null && tempObject.getString("user_id").equals(selectedAccount.getString("user_id")) && tempObject.getString("agent_id").equals(selectedAccount.getString("agent_id")))
            {
                acRadioButton.setChecked(true);
            }

        } catch (JSONException e) {
            // A missing key is logged and the row is still returned, possibly without its name or
            // check mark.
            e.printStackTrace();
        }

        return rowView;
    }

    @Override
    public JSONObject getItem(int position) {
        // Reads from the same array the superclass was given.
        return values[position];
    }

}
