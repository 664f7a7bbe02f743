/*
 * Runs the welcome screen: a ViewPager of six pages built from the WelcomeScreens enum, a row of
 * six dots that tracks the selected page, a language panel, and a start button that opens
 * SignUpPhoneActivity. init reads the saved language from the "collectPreferences" store, forcing
 * it to "en", "ar" or "fr", then attaches the adapter and a page listener that updates the dots.
 * setup rebuilds the pages and keeps the same screen visible when the layout direction flips
 * between LTR and RTL. Tapping the language panel opens LanguageActivity with request code 1, and
 * onActivityResult saves the chosen language, applies its locale and reruns setupLocalization.
 */
package tap.gocollect.AuthFlow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindDrawable;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.OnTouch;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.L;
import tap.gocollect.Helpers.ScreenUtils;
import tap.gocollect.Helpers.YoutubeVideoHelper;
import tap.gocollect.Network.CountryManager;
import tap.gocollect.R;

public class WelcomeActivity extends BaseActivity {

    /**
     * Public static handle to the running instance; set in init and cleared to null in stop.
     */
    public static WelcomeActivity self;
    @BindView(R.id.frontImage)
    ImageView frontImage;
    @BindView(R.id.vpWelcomeScreens)
    ViewPager welcomeScreensView;
    @BindView(R.id.languagePanel)
    View languagePanel;
    @BindView(R.id.tvLanguage)
    TextView tvLanguage;
    @BindView(R.id.tvStart)
    TextView tvStart;
    @BindView(R.id.ivCountryFlag)
    ImageView countryFlag;
    @BindView(R.id.tvVersion)
    TextView versionRevision;
    @BindView(R.id.startArrow)
    ImageView startArrow;
    /**
     * Set only when the START page is inflated by the adapter, and replaced each time it is
     * inflated again; it stays null until then, which updateVideoData checks.
     */
    ImageView playButton;
    /**
     * Dot order matches pager positions 0 to 5, and checkDot reads them by index.
     */
    @BindViews({R.id.iv_page1, R.id.iv_page2, R.id.iv_page3, R.id.iv_page4, R.id.iv_page5, R.id.iv_page6})
    List<ImageView> dots;
    @BindDrawable(R.drawable.dot)
    Drawable dot;

    WelcomePagerAdapter welcomePagerAdapter;

    private int currentPage = 0;
    /**
     * Value returned by ScreenUtils.setTranslucentStatusBar, used as top padding for both the
     * language panel and the pager.
     */
    private int CONTENT_PADDING_TOP;
    private String currentLanguage;
    /**
     * Layout direction applied by the previous setup call; it is false before the first call.
     */
    private boolean wasRTL = false;

    @Override
    protected int resource() {
        return R.layout.activity_welcome;
    }

    @OnClick(R.id.languagePanel)
    void onLanguageClicked() {
        // Pushes currentLanguage into the JVM default locale and the base resources before
        // LanguageActivity starts; request code 1 is the one onActivityResult handles.
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        startActivityForResult(new Intent(this, LanguageActivity.class), 1);
    }

    @OnClick({R.id.iv_page1, R.id.iv_page2, R.id.iv_page3, R.id.iv_page4, R.id.iv_page5, R.id.iv_page6})
    void onNavigationDotClick(View view) {
        // Maps each dot id to pager position 0 to 5. These are pager positions, not enum order, so
        // in RTL the first dot selects MY_PAYMENTS. The resulting onPageSelected call refreshes
        // the dots through checkDot.
        switch (view.getId()) {
            case R.id.iv_page1:
                welcomeScreensView.setCurrentItem(0, true);
                break;
            case R.id.iv_page2:
                welcomeScreensView.setCurrentItem(1, true);
                break;
            case R.id.iv_page3:
                welcomeScreensView.setCurrentItem(2, true);
                break;
            case R.id.iv_page4:
                welcomeScreensView.setCurrentItem(3, true);
                break;
            case R.id.iv_page5:
                welcomeScreensView.setCurrentItem(4, true);
                break;
            case R.id.iv_page6:
                welcomeScreensView.setCurrentItem(5, true);
                break;
        }
    }

    @OnTouch(R.id.bStart)
    public boolean buttonsTouched(LinearLayout button, MotionEvent motionEvent) {
        // Every event returns true, so the button's own click handling never receives the touch,
        // and a tap reaches startClicked from here. Press dims the arrow and label to 0.7; release
        // restores them. The start is triggered only if the finger lifts inside the button, so
        // dragging off before lifting cancels it.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startArrow.setAlpha(0.7f);
                tvStart.setAlpha(0.7f);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                startArrow.setAlpha(1f);
                tvStart.setAlpha(1f);

                // getLocalVisibleRect gives the rectangle in the button's own coordinates, the
                // same space as MotionEvent getX and getY.
                Rect viewRect = new Rect();
                button.getLocalVisibleRect(viewRect);
                if (viewRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    startClicked();
                }
                return true;
            }
            default: {
                break;
            }
        }
        return true;
    }

    @OnClick(R.id.bStart)
    public void startClicked() {
        startActivity(new Intent(this, SignUpPhoneActivity.class));
    }

    @Override
    void init() {
        getSupportActionBar().hide();
        super.init();
        SharedPreferences preferences = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
        currentLanguage = preferences.getString("lang", "en");
        // Any stored code other than the three supported ones becomes "en", and the result is
        // written back to the store on the next line.
        if (!currentLanguage.equals("en") && !currentLanguage.equals("ar") && !currentLanguage.equals("fr")) {
            currentLanguage = "en";
        }
        preferences.edit().putString("lang", currentLanguage).apply();
        Locale.setDefault(new Locale("en"));

        self = this;
        CONTENT_PADDING_TOP = ScreenUtils.setTranslucentStatusBar(this);
        languagePanel.setPadding(0, CONTENT_PADDING_TOP, 0, 0);
        welcomePagerAdapter = new WelcomePagerAdapter();
        welcomeScreensView.setAdapter(welcomePagerAdapter);
        welcomeScreensView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        welcomeScreensView.setPadding(0, CONTENT_PADDING_TOP, 0, 0);
        // Only onPageSelected does anything; it moves the highlighted dot to the selected
        // position.
        welcomeScreensView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                checkDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    void stop() {
        super.stop();
        self = null;
    }

    @Override
    public void setupLocalization() {
        tvStart.setText(L.Start_Paying.toString());
        tvLanguage.setText(StringUtils.capitalize(Localization.getInstance().getCurrentLocaleLanguage(Localization.getInstance().getCurrentLocaleString())));

        Bitmap bitmap = Localization.getInstance().getImageForLanguage(Localization.getInstance().getCurrentLocaleString(), this);
        if (bitmap != null) {
            countryFlag.setImageBitmap(bitmap);
        }
        Context newContext = Localization.getInstance().getConfiguredContext(this);
        Drawable imgArrow;
        System.out.println("curren lang is " + currentLanguage);
        // The mirrored arrow is chosen from the currentLanguage string, not from
        // Localization.isRTL.
        if (currentLanguage != null && currentLanguage.equalsIgnoreCase("ar")) {
            imgArrow = ContextCompat.getDrawable(newContext, R.drawable.arrow_welcome_ar);
        } else {
            imgArrow = ContextCompat.getDrawable(newContext, R.drawable.arrow_welcome);
        }
        startArrow.setImageDrawable(imgArrow);
        // Visibility is only ever switched to VISIBLE here, so outside D.IS_DEVELOP the label
        // keeps its layout visibility; its text is set in both cases.
        if (D.IS_DEVELOP) {
            versionRevision.setVisibility(View.VISIBLE);
        }
        versionRevision.setText("1.6.6");
    }

    @Override
    void setup() {
        // notifyDataSetChanged, together with getItemPosition returning POSITION_NONE, recreates
        // every page so text and order follow the current language. The index is mirrored only
        // when the direction changed since the last call. For example, on SEND_BILLS at position 1
        // in LTR, switching to RTL gives 6 - 1 - 1 = 4, and instantiateItem maps 4 back to 6 - 4 -
        // 1 = 1, so SEND_BILLS stays visible. On a first call in RTL, position 0 becomes 5, which
        // still shows START.
        currentPage = welcomeScreensView.getCurrentItem();
        welcomePagerAdapter.notifyDataSetChanged();
        if (Localization.getInstance().isRTL()) {
            if (wasRTL) {
                currentPage = currentPage;
            } else {
                currentPage = WelcomeScreens.values().length - currentPage - 1;
            }
            welcomeScreensView.setCurrentItem(currentPage, false);
            wasRTL = true;
        } else {
            if (wasRTL) {
                currentPage = WelcomeScreens.values().length - currentPage - 1;
            } else {
                currentPage = currentPage;
            }
            welcomeScreensView.setCurrentItem(currentPage, false);
            wasRTL = false;
        }
        updateVideoData();
    }


    /**
     * Declaration order sets the LTR page order and the dot order. START uses the one-argument
     * constructor, so its title and text are null, and getTitleResId and getTextResId must not be
     * called on it; instantiateItem avoids them for START.
     */
    public enum WelcomeScreens {
        START(R.drawable.collect_logo),
        SEND_BILLS(R.drawable.send_bills, L.feature_send_bills_title, L.feature_send_bills),
        ITEMS(R.drawable.items, L.feature_items_title, L.feature_items),
        TRACKING(R.drawable.tracking, L.feature_tracking_title, L.feature_tracking),
        REMINDERS(R.drawable.reminders, L.feature_reminders_title, L.feature_reminders),
        MY_PAYMENTS(R.drawable.my_payments, L.feature_my_payments_title, L.feature_my_payments);

        private int iconResId;
        private L titleResId;
        private L textResId;

        WelcomeScreens(int iconResId) {
            this.iconResId = iconResId;
        }

        WelcomeScreens(int iconResId, L titleResId, L textResId) {
            this.iconResId = iconResId;
            this.titleResId = titleResId;
            this.textResId = textResId;
        }

        public int getIconResId() {
            return iconResId;
        }

        /**
         * Returns the text of the stored L entry through toString, not a resource id.
         */
        public String getTitleResId() {
            return titleResId.toString();
        }

        public String getTextResId() {
            return textResId.toString();
        }
    }

    /**
     * Gives full alpha to the dot at the selected pager position and 0.5 to the rest. It loops
     * over the enum count, so dots needs at least that many entries.
     */
    private void checkDot(int position) {
        int index = 0;
        for (WelcomeScreens welcomeScreens : WelcomeScreens.values()) {
            if (index == position) {
                dots.get(index).setAlpha(1f);
            } else {
                dots.get(index).setAlpha((float) 0.5);
            }
            index++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String langCode = data.getStringExtra(LanguageActivity.RESULT_CONTRYCODE);
                int resultCountryFlag = data.getIntExtra(LanguageActivity.RESULT_CONTRYFLAG, 1);
                countryFlag.setBackgroundResource(resultCountryFlag);

                SharedPreferences.Editor editor = getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).edit();
                currentLanguage = langCode;
                editor.putString("lang", currentLanguage);
                editor.apply();

                Locale locale = new Locale(currentLanguage);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
                Localization.getInstance().setLocaleFromString(currentLanguage);
                setupLocalization();
                FontHelper.getInstance().bind(findViewById(android.R.id.content));
                Localization.getInstance().setLayoutDirection(getWindow().getDecorView());
                CountryManager.getInstance().getCountryList();
            }
        }
    }

    /**
     * Creates pages on demand. In RTL the pager position is reversed, so position 0 shows
     * MY_PAYMENTS (6 - 0 - 1 = 5). The remapped index 0, which is START, inflates welcome_start
     * with the play button; every other index inflates welcome_info and fills its icon, title and
     * text from the enum.
     */
    private class WelcomePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the inflated layout itself
            // as the page key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (Localization.getInstance().isRTL()) {
                position = WelcomeScreens.values().length - position - 1;
            }
            WelcomeScreens welcomeScreen = WelcomeScreens.values()[position];
            ViewGroup layout;
            LayoutInflater inflater = getLayoutInflater();
            if (position == 0) {
                layout = (ViewGroup) inflater.inflate(R.layout.welcome_start, container, false);
                playButton = layout.findViewById(R.id.bPlay);
                // The play button starts video streaming through YoutubeVideoHelper with this
                // activity.
                playButton.setOnClickListener(v -> YoutubeVideoHelper.startVideoStreaming(WelcomeActivity.this));
            } else {
                layout = (ViewGroup) inflater.inflate(R.layout.welcome_info, container, false);
                FontHelper.getInstance().bind(layout);

                ImageView ivIcon = layout.findViewById(R.id.ivIcon);
                ivIcon.setImageResource(welcomeScreen.getIconResId());

                TextView tvTitle = layout.findViewById(R.id.tvTitle);
                tvTitle.setText(welcomeScreen.getTitleResId());

                TextView tvText = layout.findViewById(R.id.tvText);
                tvText.setText(welcomeScreen.getTextResId());
            }

            container.addView(layout);
            return layout;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so the ViewPager destroys and recreates all pages on
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return WelcomeScreens.values().length;
        }

    }

    /**
     * Hides the play button when D.video_url_en is empty and shows it otherwise; it does nothing
     * while the START page has not been inflated.
     */
    public void updateVideoData() {
        if (playButton != null) {
            if (D.video_url_en.isEmpty()) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The first back press shows a toast and arms this flag for 2000 ms. A second press inside
     * that window moves the task to the back instead of finishing the activity. The Handler posts
     * the reset on the current thread's looper.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            moveTaskToBack(true);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, L.please_click_back_again_to_exit.toString(), Toast.LENGTH_SHORT).show();


        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
}
