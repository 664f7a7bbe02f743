/*
 * Runs the first sign-up step: it collects a phone number and shows the international code of
 * CountryManager's current country. Tapping the code opens CountryCodesActivity for a result, and
 * a successful result only re-reads the current country, so the picker has to store its choice in
 * CountryManager. Typing toggles the activity's Next button. Both Next and the keyboard action end
 * in nextAction, which hands the trimmed number to the activity held in SignUpPhoneActivity.self.
 * That static reference has to be set whenever this fragment's views exist.
 */
package tap.gocollect.AuthFlow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.L;
import tap.gocollect.Network.CountryManager;
import tap.gocollect.R;
import tap.gocollect.Types.Country;

/**
 * First sign-up step: the country code (picked in CountryCodesActivity) and the phone number.
 * Next hands the number to SignUpPhoneActivity, which sends it and opens the code step.
 */
public class PhoneNumberFragment extends BaseFragment implements SignUpPhoneActivity.SignUpInterface {
    /**
     * Argument key under which newInstance stores the top padding that onInit applies.
     */
    private static final String PADDING_TOP = "paddingTop";
    /**
     * Request code matched in onActivityResult; this fragment ignores results under any other
     * code.
     */
    private static final int COUNTRY_CODE_REQUEST = 1;

    @BindView(R.id.tvCountryCode)
    TextView tvCountryCode;
    @BindView(R.id.etPhoneNumber)
    EditText etPhoneNumber;

    /**
     * onInit reads paddingTop from the arguments, so the fragment must be created through this
     * method.
     */
    public static PhoneNumberFragment newInstance(int paddingTop) {
        PhoneNumberFragment fragment = new PhoneNumberFragment();
        Bundle args = new Bundle();
        args.putInt(PADDING_TOP, paddingTop);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int resource() {
        return R.layout.fragment_phone_number;
    }

    @Override
    protected void onInit(View view) {
        // Only the top padding is set here, so the left, right and bottom padding become 0 and
        // replace any padding the layout gave the root.
        view.setPadding(0, getArguments().getInt(PADDING_TOP), 0, 0);
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next turns on as soon as the text is non-empty, and whitespace alone counts,
                // even though nextAction trims it away.
                SignUpPhoneActivity.self.setNextActive(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action sends the number, whatever its id, and returning true marks
                // the event as consumed.
                nextAction();
                return true;
            }
        });
        FontHelper.getInstance().bind(tvCountryCode);
        FontHelper.getInstance().bind(etPhoneNumber);
    }

    @Override
    protected void onSetup() {
        showCountryCode();
        // Cleared by the activity while the SMS permission dialog is answered.
        if (SignUpPhoneActivity.self.needShowKeyboard) {
            D.showKeyboard(getActivity(), etPhoneNumber);
        }
        // Reset after each setup, so a skip set by the activity applies to a single onSetup only.
        SignUpPhoneActivity.self.needShowKeyboard = true;
    }

    @Override
    protected void setupLocalization() {
        etPhoneNumber.setHint(L.Your_number.toString());
    }

    private void showCountryCode() {
        Country country = CountryManager.getInstance().getCurrentCountry();
        // Without a current country the label keeps the text it already has.
        if (country != null) {
            tvCountryCode.setText("+" + country.getInternational_code());
        }
    }

    @OnClick(R.id.tvCountryCode)
    void countryCodeClicked() {
        Intent intent = new Intent(getActivity(), CountryCodesActivity.class);
        Country country = CountryManager.getInstance().getCurrentCountry();
        if (country != null) {
            // The current code is passed so the picker knows the present choice; with no country
            // the extra is left out.
            intent.putExtra(CountryCodesActivity.COUNTRY_CODE, country.getInternational_code());
        }
        startActivityForResult(intent, COUNTRY_CODE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the shown code unchanged.
        if (requestCode == COUNTRY_CODE_REQUEST && resultCode == Activity.RESULT_OK) {
            showCountryCode();
        }
    }

    @Override
    public void nextAction() {
        // Only the trimmed field text is sent, so the code shown in tvCountryCode is not part of
        // this string.
        SignUpPhoneActivity.self.sendPhoneNumberIfNeed(etPhoneNumber.getText().toString().trim(), false);
    }
}
