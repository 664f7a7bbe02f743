/*
 * Binds PopUPSelection rows to the activity_countrycode_row layout, showing each FillingObject's
 * title and loading its image URL with Glide. Rows are recycled through a ViewHolder kept in each
 * row view's tag.
 */
package tap.gocollect;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

class PopupListArrayAdapter extends ArrayAdapter<PopUPSelection.FillingObject> {
    private final Activity context;
    /**
     * The same list handed to the superclass; getView reads rows from it by position.
     */
    private final List<PopUPSelection.FillingObject> list;


    static class ViewHolder {
        protected TextView name;
        protected ImageView icon;
        protected ProgressBar loader;
    }

    public PopupListArrayAdapter(Activity context, List<PopUPSelection.FillingObject> list) {
        super(context, R.layout.activity_countrycode_row, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The Arabic font is created on every call but applied only to newly inflated rows.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        View rowView = view;
        // A null view means no recycled row is available, so one is inflated and its child views
        // are cached in a ViewHolder.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.activity_countrycode_row, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = rowView.findViewById(R.id.name);
            viewHolder.name.setTypeface(font);
            viewHolder.icon = rowView.findViewById(R.id.flag);

            viewHolder.loader = rowView.findViewById(R.id.loadingBarTwo);
            // Tints the progress bar red by multiplying its drawable with #ff0031.
            viewHolder.loader.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), PorterDuff.Mode.MULTIPLY);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.name.setText(list.get(position).getTitle());

        holder.loader.setAlpha(1.0f);
        // An empty URL from getImageURL is still passed to Glide.
        Glide.with(context).load(list.get(position).getImageURL()).into(holder.icon);

        // Zero alpha makes the row background transparent.
        rowView.setBackgroundColor(0x00F7F7F7);

        return rowView;
    }
}
