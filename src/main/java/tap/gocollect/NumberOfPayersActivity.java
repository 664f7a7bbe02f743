/*
 * Screen that reads a payer count, strips it to digits and returns it with RESULT_OK as the String
 * extra payers; input left empty or zero shows the prompt again as a toast.
 */
package tap.gocollect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tap.gocollect.Helpers.SharedPreferences;

/**
 * Asks how many people a group bill is for and returns the count as the String extra payers.
 */
public class NumberOfPayersActivity extends AppCompatActivity {

    private String currentLanguage;
    private EditText payersEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_of_payers_activity);
        currentLanguage = SharedPreferences.getInstance().getLanguage();
        payersEditText = findViewById(R.id.payersEditText);
        ((TextView) findViewById(R.id.payersTitle)).setText(NetworkUtil.getLocalisedString(currentLanguage, "numberOfPayersMessage", this));
        ((Button) findViewById(R.id.payersDoneButton)).setText(NetworkUtil.getLocalisedString(currentLanguage, "Next", this));
    }

    public void payersDoneClicked(View view) {
        // Non-digits are removed first, so "3 people" becomes "3" and "-2" becomes "2".
        String payers = payersEditText.getText().toString().replaceAll("[^\\d]", "");
        // Rejects an empty result and any value below 1, such as "0" or "00".
        if (payers.isEmpty() || Integer.parseInt(payers) < 1) {
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(currentLanguage, "numberOfPayersMessage", this), this);
            return;
        }
        // The cleaned digit string is returned as typed, so "007" comes back as "007", not "7".
        setResult(RESULT_OK, new Intent().putExtra("payers", payers));
        finish();
        overridePendingTransition(0, R.anim.slide_down_info);
    }
}
