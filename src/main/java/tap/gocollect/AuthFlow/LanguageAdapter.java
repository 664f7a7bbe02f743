/*
 * Feeds the list of languages from Localization to a ListView. Each row shows a flag image, the
 * language's display name, and a tick on the language currently in use. Rows are recycled through
 * a LanguageHolder kept in the view tag. Every visible property is reset on each bind, so a reused
 * row keeps nothing from the language it showed before.
 */
package tap.gocollect.AuthFlow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.R;

public class LanguageAdapter extends BaseAdapter {
    private ArrayList<String> mLanguages;
    private Context mContext;
    private LayoutInflater mLInflater;

    public LanguageAdapter(Context ctx) {
        mLanguages = Localization.getInstance().getLanguages();
        mContext = ctx;
        mLInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mLanguages.size();
    }

    @Override
    public Object getItem(int position) {
        return mLanguages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids only reflect the current order of the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String cr = mLanguages.get(position);
        LanguageHolder holder;
        if (convertView != null) {
            // A recycled row already carries the holder that was set in its tag when it was first
            // inflated below.
            holder = (LanguageHolder) convertView.getTag();
        } else {
            convertView = mLInflater.inflate(R.layout.cell_language, parent, false);

            holder = new LanguageHolder(convertView);
            convertView.setTag(holder);
        }

        FontHelper.getInstance().bind(convertView);

        Bitmap b = Localization.getInstance().getImageForLanguage(cr, mContext);
        if (b != null) {
            holder.flag.setImageBitmap(b);
        } else {
            // Clearing the image matters for recycled rows, which would otherwise keep the
            // previous language's flag.
            holder.flag.setImageDrawable(null);
        }
        if (Localization.getInstance().isRTL()) {
            holder.country.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            holder.country.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        holder.country.setText(Localization.getInstance().getCurrentLocaleLanguage(cr));
        FontHelper.getInstance().bindWithLocaleString(holder.country,cr);

        // Only the language that isLocaleCurrent accepts shows the tick. GONE, rather than
        // INVISIBLE, leaves no empty tick space in the other rows.
        if (Localization.getInstance().isLocaleCurrent(cr)) {
            holder.tick.setVisibility(View.VISIBLE);
        } else {
            holder.tick.setVisibility(View.GONE);
        }
        return convertView;
    }




    class LanguageHolder {

        @BindView(R.id.ivCountryFlag)
        ImageView flag;
        @BindView(R.id.tvCountryName)
        TextView country;

        @BindView(R.id.ivTic)
        ImageView tick;

        LanguageHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }
}
