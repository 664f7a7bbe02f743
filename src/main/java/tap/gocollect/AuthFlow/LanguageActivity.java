/*
 * LanguageAdapter fills the list, and a row tap goes through countrySelected. An app-wide change
 * updates Localization, refreshes the title, fonts, rows and layout direction, and saves the new
 * locale string. Both branches return the language code and a flag drawable id through result
 * extras.
 */
package tap.gocollect.AuthFlow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnItemClick;

import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.L;
import tap.gocollect.Helpers.ScreenUtils;
import tap.gocollect.R;

/**
 * Lets the user pick the app language. The change is applied on the spot and saved under "lang".
 * Opened with "billLang", it picks the language of one bill instead.
 */
public class LanguageActivity extends BaseActivity {

    /**
     * Result extras hold the language string and a drawable id looked up by that string.
     * getIdentifier gives 0 when no drawable has that name.
     */
    public static final String RESULT_CONTRYCODE = "RESULT_CONTRYCODE";
    public static final String RESULT_CONTRYFLAG = "RESULT_CONTRYFLAG";

    @BindView(R.id.lvLanguages)
    ListView lvLanguages;
    private LanguageAdapter mLanguageAdapter;

    private String startLanguage;
    /**
     * Index of the language in effect, so tapping the row already in use does nothing.
     */
    private int countryIndex;

    @OnItemClick(R.id.lvLanguages)
    void countrySelected(int position) {
        // Picked for one bill (billLang): the language and its flag go back to the caller, and the
        // app keeps its own language.
        if (getIntent().getBooleanExtra("billLang", false)) {
            setResult(RESULT_OK, languageResult(Localization.getInstance().getLanguages().get(position)));
            finish();
            return;
        }
        if (countryIndex != position) {
            countryIndex = position;
            Localization.getInstance().setLocaleFromIndex(position);
            setupLocalization();
            // FontHelper is reapplied to the whole content view once the texts are redrawn in the
            // new language.
            FontHelper.getInstance().bind(this.findViewById(android.R.id.content));
            mLanguageAdapter.notifyDataSetChanged();
            SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lang", Localization.getInstance().getCurrentLocaleString());
            editor.apply();
            // The result is set without finishing, so the user stays on the list and the caller
            // gets the last choice on return.
            setResult(RESULT_OK, languageResult(Localization.getInstance().getCurrentLocaleString()));
            // Lets the window follow the direction of the new locale without a restart.
            Localization.getInstance().setLayoutDirection(getWindow().getDecorView());
        }
    }

    private Intent languageResult(String lang) {
        return new Intent().putExtra(RESULT_CONTRYCODE, lang)
                .putExtra(RESULT_CONTRYFLAG, getResources().getIdentifier(lang, "drawable", getPackageName()));
    }

    @Override
    public void setupLocalization() {
        setTitle(FontHelper.getInstance().getSpannableString(L.Language.toString(), FontHelper.Fonts.circe_bold));
    }


    @Override
    protected int resource() {
        return R.layout.activity_language;
    }

    @Override
    void init() {
        ScreenUtils.clearTranslucentStatusBar(this);
        startLanguage = Localization.getInstance().getCurrentLocaleString();
        countryIndex = Localization.getInstance().getCurrentLocaleIndex();
        mLanguageAdapter = new LanguageAdapter(this);
        lvLanguages.setAdapter(mLanguageAdapter);
    }

    @Override
    void pause() {
        // Runs on every pause, whether or not the language changed.
        D.saveLanguage();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Requested animations are ignored in favour of fade-in and slide-out-bottom.
        super.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_bottom);
    }

    @Override
    public int backButtonResourceId() {
        return R.drawable.arrow_down;
    }
}
