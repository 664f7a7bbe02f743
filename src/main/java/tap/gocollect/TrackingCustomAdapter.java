/*
 * Fills each row of the bill history list from one BillActions JSON object. The row layout depends
 * on the language. Each row shows the action's Name, its DateTime text and a status icon.
 * NetworkUtil.getBillStatusColorAndImage finds that icon from the numeric Status.
 */
package tap.gocollect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingCustomAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private final JSONObject[] values;
    private final String currentLang;

    public TrackingCustomAdapter(Context context, JSONObject[] values, String currentLang) {
        // The -1 layout id is never used for inflation, because getView builds every row itself.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.currentLang = currentLang;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused. "ar" in any letter
        // case picks the Arabic cell; any other code picks the English one.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        if (currentLang.equalsIgnoreCase("ar")) {
            rowView = inflater.inflate(R.layout.tracking_ar_list_cell, parent, false);
        } else {
            rowView = inflater.inflate(R.layout.tracking_en_list_cell, parent, false);
        }

        TextView nameTextView = rowView.findViewById(R.id.nameTextView);
        TextView dateTextView = rowView.findViewById(R.id.dateTextView);
        ImageView statusImageView = rowView.findViewById(R.id.statusImageView);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        nameTextView.setTypeface(Typeface.createFromAsset(context.getAssets(),
                "fonts/neue-helvetica-arabic-55-roman-arabic.ttf"));
        dateTextView.setTypeface(typeface);

        JSONObject currentStatusJSONObject = values[position];
        try {
            nameTextView.setText(currentStatusJSONObject.getString("Name"));
            dateTextView.setText(currentStatusJSONObject.getString("DateTime"));

            // The returned object holds a drawable resource id under "drawable". API 21 and above
            // use Context.getDrawable; older versions use the Resources call.
            JSONObject imageAndColorJSONObject = NetworkUtil.getBillStatusColorAndImage(currentStatusJSONObject.getInt("Status"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusImageView.setImageDrawable(context.getDrawable(imageAndColorJSONObject.getInt("drawable")));
            } else {
                statusImageView.setImageDrawable(context.getResources().getDrawable(imageAndColorJSONObject.getInt("drawable")));
            }

            dateTextView.setTextColor(Color.parseColor("#acacac"));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();

        }

        return rowView;
    }

    @Override
    public JSONObject getItem(int position) {
        // Indexes the same array passed to the constructor.
        return values[position];
    }
}
