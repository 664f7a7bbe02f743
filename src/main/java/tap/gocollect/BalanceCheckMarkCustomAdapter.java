/*
 * Renders a list of bill status IDs, each given as a numeric string, as rows with a localised
 * status label and a matching status icon. Every call to getView reads the saved language to
 * choose the Arabic or English row layout and font.
 */
package tap.gocollect;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class BalanceCheckMarkCustomAdapter extends ArrayAdapter<String>  {

    private final Context context;
    private final String[] values;


    public BalanceCheckMarkCustomAdapter(Context context, String[] values) {
        // No row layout resource is passed, because getView below builds each row itself.
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }


    /**
     * Inflates a fresh row on every call; the recycled convertView is not used.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SharedPreferences prefs = context.getSharedPreferences(
                "collectPreferences", Context.MODE_PRIVATE);

        String currentLanguage = prefs.getString("lang", "en");

        View rowView;
        Typeface neueFont;

        if(currentLanguage.equalsIgnoreCase("ar")){
            neueFont = Typeface.createFromAsset(context.getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
            rowView = inflater.inflate(R.layout.balance_checkmark_ar_list_cell, parent, false);
        }else{
            neueFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Light.otf");
            rowView = inflater.inflate(R.layout.balance_checkmark_en_list_cell, parent, false);
        }

        TextView textView = rowView.findViewById(R.id.balanceCellTextView);
        ImageView imageView = rowView.findViewById(R.id.balanceCellTextViewImageView);

        textView.setTypeface(neueFont);

        // Prepare object
        String tag = values[position];
        // Set status string
        String statusString = NetworkUtil.getLocalisedString(currentLanguage, "StatusID_" + tag, context);
        // Example: the tag "3" looks up the key "StatusID_3" in the current language.
        textView.setText(statusString);
        // Change icon
        imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), NetworkUtil.getBillStatusImage(Integer.parseInt(tag))));

        return rowView;
    }

    /**
     * Returns the raw status ID string rather than the localised label.
     */
    @Override
    public String getItem(int position) {
        return values[position];
    }
}
