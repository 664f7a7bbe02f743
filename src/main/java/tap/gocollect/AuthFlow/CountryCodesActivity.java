/*
 * Shows a searchable list of countries from CountryManager, each with its flag, dialing code and
 * name. Tapping a row returns its international code as the activity result and saves the country
 * in preferences. A code passed in through the COUNTRY_CODE extra marks the matching row with a
 * check mark and scrolls to it. The search box narrows the shared result list, which the adapter
 * displays directly.
 */
package tap.gocollect.AuthFlow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import butterknife.BindView;
import butterknife.OnItemClick;

import java.util.ArrayList;
import java.util.Locale;

import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.L;
import tap.gocollect.Helpers.ScreenUtils;
import tap.gocollect.Network.CountryManager;
import tap.gocollect.R;
import tap.gocollect.Types.Country;

public class CountryCodesActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    @BindView(R.id.lvCountryCodes)
    ListView lvCountryCodes;

    SearchView mSearchView;
    /**
     * Static flags that stop resets back to true.
     */
    public static boolean isMyCode = true;
    public static boolean isPhone = true;

    ArrayAdapter<Country> arrayAdapter;
    /**
     * The same list backs the adapter, so clearing or refilling it changes what is shown once the
     * adapter is notified.
     */
    ArrayList<Country> result = new ArrayList<>();

    @BindView(R.id.loadingView)
    RelativeLayout loadingView;

    public static final String COUNTRY_CODE = "chosen_country_code";

    String externalCode = null;

    public static CountryPickerState pickerState;

    @OnItemClick(R.id.lvCountryCodes)
    void countryChosen(int position) {
        // The position indexes result, which is the adapter's own list, so it stays right while a
        // search filter is active.
        Country c = result.get(position);
        externalCode = c.getInternational_code();
        Intent returnIntent = new Intent();
        returnIntent.putExtra(COUNTRY_CODE, externalCode);
        setResult(RESULT_OK, returnIntent);
        SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Besides the returned code, the country's representation and country code are written to
        // "collectPreferences".
        editor.putString("userCountry", c.getRepresentation());
        editor.putString("chosen_country_code", c.getCountry_code());
        editor.apply();
        finish();
    }

    @Override
    public void setupLocalization() {
        setTitle(FontHelper.getInstance().getSpannableString(L.Country_Code.toString(), FontHelper.Fonts.helvetica_regular));
    }

    @Override
    protected int resource() {
        return R.layout.activity_country_codes;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    void init() {
        ScreenUtils.clearTranslucentStatusBar(this);
        if (getIntent().getExtras() != null) {
            externalCode = getIntent().getExtras().getString(COUNTRY_CODE);
        }

        arrayAdapter = new ArrayAdapter<Country>(this, R.layout.cell_country_code, result) {
            class ViewHolder {
                private TextView tvCode;
                private TextView tvName;
                private ImageView tvCountryIcon;
                private ImageView ivCheckMark;

                ViewHolder(View root) {
                    tvCode = root.findViewById(R.id.tvCountryCode);
                    tvName = root.findViewById(R.id.tvCountryName);
                    tvCountryIcon = root.findViewById(R.id.tvCountryIcon);
                    ivCheckMark = root.findViewById(R.id.ivCheckMark);
                }
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Rows are recycled: a new row is inflated and fonted only once, and later uses
                // take the ViewHolder from the row's tag.
                ViewHolder holder;
                LayoutInflater inflater = (LayoutInflater) CountryCodesActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_country_code, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                    FontHelper.getInstance().bind(convertView);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                Country c = result.get(position);
                D.setFlag(CountryCodesActivity.this, c.getCountry_code(), holder.tvCountryIcon);
                String countryName = c.getCountry_name_english();
                String language = Localization.getInstance().getCurrentLocaleString();
                // The Arabic name is used only when the current locale string is "ar", compared
                // ignoring case. Every other locale gets the English name.
                if (language.equalsIgnoreCase("ar")) {
                    countryName = c.getCountry_name_arabic();
                }
                String code = c.getInternational_code();


                holder.tvCode.setText(String.format("+%s", code));
                // The check mark is visible only on the row whose international code equals the
                // code passed in.
                int state = externalCode == null || !externalCode.equals(code) ? View.INVISIBLE : View.VISIBLE;
                holder.ivCheckMark.setVisibility(state);
                holder.tvName.setText(countryName);
                return convertView;
            }
        };

        lvCountryCodes.setAdapter(arrayAdapter);
        updateData();
    }

    private ArrayList<Country> currentData() {
        return CountryManager.getInstance().countries();
    }

    private void updateData() {
        result.clear();
        if (result != null || result.isEmpty()) {
            result.addAll(currentData());
        }
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        arrayAdapter.notifyDataSetChanged();
        if (externalCode != null) {
            // Scrolls to the first row whose international code matches the passed-in code.
            // Nothing moves when there is no match.
            int position = 0;
            for (Country country : result) {
                if (country.getInternational_code().equals(externalCode)) {
                    lvCountryCodes.setSelection(position);
                    break;
                } else {
                    position++;
                }
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query restores the full list and scrolls back to the checked row.
        if (newText.equals("")) {
            result.clear();
            result.addAll(currentData());
            notifyDataSetChanged();
        } else {
            result.clear();
            for (Country country : currentData()) {
                // The name shown to the search comes from java.util.Locale for the country ID,
                // written in the app's current language.
                final String countryName = new Locale("", country.getID()).getDisplayName(new Locale(Localization.getInstance().getCurrentLocaleString()));
                // The ID match is case-sensitive, while the name match ignores case. For example,
                // an ID stored as "US" does not match "us", but a display name still can.
                if (country.getID().contains(newText) ||
                        countryName.toLowerCase().contains(newText.toLowerCase())) {
                    result.add(country);
                }
            }
            // The filtered path refreshes the adapter directly, so no scrolling to the checked row
            // happens here.
            arrayAdapter.notifyDataSetChanged();
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    void stop() {
        super.stop();
        isMyCode = true;
        isPhone = true;
    }

    @Override
    public void finish() {
        // super is called directly because the override below swaps in the same animations anyway.
        super.finish();
        super.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_bottom);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Whatever animations a caller asks for, fade-in and slide-out-bottom are always used.
        super.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_bottom);
    }

    public enum CountryPickerState {
        PHONES,
        QUICK_ADD_PHONES,
        QUICK_ADD_ID
    }
}
