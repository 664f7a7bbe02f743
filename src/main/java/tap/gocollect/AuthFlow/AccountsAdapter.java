/*
 * Adapts LoginManager's business list into ListView rows, each showing a round logo, the business
 * name, and a separator between rows. The list is read once in the constructor. The activity
 * creates a new adapter after each successful fetch rather than notifying an existing one.
 * Inflated rows carry an AccountsHolder in their tag, so recycled rows skip inflation and view
 * lookup.
 */
package tap.gocollect.AuthFlow;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONObject;

import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.FrameWork.URLRequest.JSON;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Network.LoginManager;
import tap.gocollect.R;

public class AccountsAdapter extends BaseAdapter {

    private ArrayList<JSONObject> mBusinesses;
    private LayoutInflater mLInflater;
    private Context mContext;

    AccountsAdapter(Context context) {
        mBusinesses = LoginManager.getInstance().getBusinesses();
        this.mContext = context;
        mLInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mBusinesses.size();
    }

    @Override
    public Object getItem(int i) {
        return mBusinesses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, since the businesses have no numeric key here.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        AccountsHolder holder;
        JSONObject business = mBusinesses.get(position);
        // A recycled row already holds its AccountsHolder in the tag. A new row is inflated
        // without attaching it, because ListView adds it itself.
        if (view != null) holder = (AccountsHolder) view.getTag();
        else {
            view = mLInflater.inflate(R.layout.profile_cell,viewGroup,false);
            holder = new AccountsHolder(view);
            view.setTag(holder);
        }

        // Fonts are applied on every call, so recycled rows get them too.
        FontHelper.getInstance().bind(view);
        // The Logo string from the business JSON is loaded with a circle crop into the icon. Glide
        // replaces any earlier load on the same reused view.
        Glide.with(mContext)
                .load(JSON.getStringfromJSON(business,"Logo"))
                .apply(RequestOptions.circleCropTransform())
                .into(holder.profileImage);

        holder.profileImage.setBorderColor(mContext.getResources().getColor(R.color.separator_color));

        holder.profileName.setText(JSON.getStringfromJSON(business,"Name"));
        // In Arabic the name is aligned to the end, and in other locales to the start, always
        // vertically centred.
        if (Localization.getInstance().getCurrentLocaleString().equalsIgnoreCase("ar")) {
            holder.profileName.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else holder.profileName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The separator is hidden only on the last row. For example, with 3 businesses, rows 0 and
        // 1 show it and row 2 does not.
        if (position < mBusinesses.size() - 1) holder.separator.setVisibility(View.VISIBLE);
        else holder.separator.setVisibility(View.GONE);
        return view;
    }
    /**
     * Holds one row's views, which are looked up once when the row is first inflated.
     */
    class AccountsHolder {
        @BindView(R.id.tvProfileIcon)
        CircleImageView profileImage;
        @BindView(R.id.tvProfileName)
        TextView profileName;
        @BindView(R.id.separatorView)
        View separator;

        AccountsHolder(View c) {
            ButterKnife.bind(this, c);
        }
    }
}
