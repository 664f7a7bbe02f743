/*
 * Supplies the grid cells of InstagramPicker. Each cell loads its item's "media_url" with Glide
 * and, when tapped, passes that URL to the picker's itemClicked. Building a cell for one of the
 * last two positions calls lastImageIsVisible so the picker can fetch another page. changeData
 * swaps in a whole new array. The Context must be an InstagramPicker, since it is cast to one.
 */
package tap.gocollect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramCustomAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private JSONObject[] values;
    /**
     * Overwritten on every getView call, so it only refers to the cell currently being built.
     */
    ImageView itemImageView;
    Bitmap image = null;
    private final String currentLang;

    public InstagramCustomAdapter(Context context, JSONObject[] values,String currentLang) {
        // No layout id is given to the superclass because getView inflates its own cell layout.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.currentLang = currentLang;
    }

    @Override
    public int getCount() {
        // Counts the values field, which changeData replaces, not the array first given to the
        // superclass.
        return values.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // convertView is never reused; each call inflates a fresh cell.
        final View rowView = inflater.inflate(R.layout.instagram_grid_cell, parent, false);
        ProgressBar mProgressBar = rowView.findViewById(R.id.loadingBar);
        final JSONObject item;
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
        itemImageView = rowView.findViewById(R.id.itemImageView);
        // Held in a final local so the click listener reports this cell's item.
        item = values[position];
        System.out.println("entry value are:"+item);
        try {
            // If "media_url" is missing, getString throws before the click listener is attached,
            // so that cell shows no image and ignores taps.
            Glide.with(context)
                    .load(item.getString("media_url"))
                    .into(itemImageView);
        rowView.setClickable(true);
            rowView.setFocusable(true);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        System.out.println("context image val"+item.getString("media_url")+"context"+ context);
                        ((InstagramPicker) context).itemClicked(item.getString("media_url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With 10 values, positions 8 and 9 trigger the call; the picker's own loadMore flag stops
        // repeated calls from starting duplicate fetches.
        if (position >= values.length-2){
            ((InstagramPicker) context).lastImageIsVisible();
        }
        return rowView;
    }

    public void changeData(JSONObject[] values) {
        // The picker passes its full accumulated list each time, so the array is replaced rather
        // than appended to.
        this.values = values;
        notifyDataSetChanged();
    }

    @Override
    public JSONObject getItem(int i) {
        return values[i];
    }
}
