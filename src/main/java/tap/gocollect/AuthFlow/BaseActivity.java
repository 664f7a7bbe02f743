/*
 * Base for the app's activities. On creation it either sends the user back to the splash screen,
 * when the activity was recreated or the splash has not readied its database, or it sets the
 * subclass layout, binds views and calls init. Each resume applies fonts, layout direction and the
 * back icon, calls setup, restarts a one-second timer and calls setupLocalization; each pause
 * calls pause and stops the timer. Runnables bound before onPostResume wait in a queue that runs
 * there. The start helpers open activities with transitions picked by locale direction, and the
 * loading helpers open and close a LoadingActivity.
 */
package tap.gocollect.AuthFlow;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tap.gocollect.FrameWork.Localization.Localization;
import tap.gocollect.Helpers.BitmapUtils;
import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.FontHelper;
import tap.gocollect.Helpers.ScreenUtils;
import tap.gocollect.Helpers.lo;
import tap.gocollect.NetworkUtil;
import tap.gocollect.R;

public abstract class BaseActivity extends AppCompatActivity implements ViewAvailabilityCallback {

    public View view;
    private boolean isAlive;
    Bundle savedInstanceState;
    private boolean wasPostResumed;
    private ArrayList<Runnable> postResumedRunnables;
    /**
     * Sets how often the network is checked: every third timer tick, so at secondsFromStart 3, 6,
     * 9 and so on.
     */
    private final int SECONDS_TO_CHECK_INTERNET = 3;
    /**
     * Written on the timer thread and reset to 0 by onUserInteraction and initializeTimer.
     */
    public int secondsWithoutInteraction = 0;
    public int secondsFromStart = 0;
    /**
     * Created on each resume and cancelled and set to null on pause.
     */
    Timer timer;
    
    /**
     * The timer calls timerAction on its own background thread, while it posts
     * actionWithoutInteraction to the UI thread.
     */
    TimerAction timerAction = null;
    TimerAction actionWithoutInteraction = null;
    
    

    /**
     * Receives an elapsed time in whole seconds.
     */
    interface TimerAction {
        void ActionOnTime(int time);
    }

    /**
     * Returns the layout id; -1 means onCreate sets no content view.
     */
    protected abstract int resource();

    /**
     * Applies the locale at construction, before onCreate runs.
     */
    public BaseActivity() {
        Localization.getInstance().applyLocale(this);
    }

    // region first states
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash screen is exempt from the restart check below.
        boolean isThisSplashActivity = this instanceof SplashScreenActivity;

        if (!isThisSplashActivity && (savedInstanceState != null || SplashScreenActivity.self == null ||
                                      !SplashScreenActivity.self.isDatabaseReady())) {
            // Restart the app from the splash screen when this activity was recreated
            // or the splash screen has not prepared the database yet.

            lo.g("Restaaaaart, activity: " + this);

            // Calls super.startActivity so the overridden startActivity's slide transition is not
            // added.
            super.startActivity(new Intent(this, SplashScreenActivity.class));
            // In this branch no layout is set, isAlive stays false, the runnable queue is not
            // created and init is not called.
            finish();
        } else {
            if (savedInstanceState != null && isThisSplashActivity) {
                // A recreated splash activity drops the data of the intent it was started with.
                getIntent().setData(null);
                getIntent().replaceExtras(new Bundle());
            }

            isAlive = true;
            // A resource of -1 leaves the activity without a content view.
            if (this.resource() != -1) {
                this.setContentView(this.resource());
            }

            // Binding comes after setContentView so the layout's views exist to be bound.
            ButterKnife.bind(this);
            // The content root, used by FontHelper on each resume and passed to BitmapUtils.blur
            // by startAsModalDialogAndPassBlur.
            this.view = findViewById(android.R.id.content);

            this.savedInstanceState = savedInstanceState;
            // bindRunnableToPostResume and onPostResume rely on this queue.
            postResumedRunnables = new ArrayList<>();
            ScreenUtils.setTranslucentStatusBar(this);
            // init runs last, after views are bound and the queue exists.
            this.init();
        }
    }

    void init() {
    }
    // endregion

    void initializeTimer() {
        // Both counters start again from zero on every resume.
        secondsWithoutInteraction = 0;
        secondsFromStart = 0;
        timer = new Timer();
        // The task runs on the Timer's own thread, so any UI work is posted with runOnUiThread.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                secondsWithoutInteraction++;
                secondsFromStart++;
                // With zero delay, the first run raises secondsFromStart to 1, so the network
                // check first fires on the third run, about two seconds after resume.
                if (secondsFromStart % SECONDS_TO_CHECK_INTERNET == 0){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoInternetModalDialog();
                        }
                    });
                }
                // Runs on the timer thread, so an implementation must not touch views directly.
                if (timerAction != null)
                    timerAction.ActionOnTime(secondsFromStart);
                if (actionWithoutInteraction != null)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionWithoutInteraction.ActionOnTime(secondsWithoutInteraction);
                        }
                    });
            }
        };
        // The first tick runs at once, then one tick runs every 1000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    // region second states
    @Override
    protected void onResume() {
        super.onResume();
        FontHelper.getInstance().bind(view);
        Localization.getInstance().setLayoutDirection(getWindow().getDecorView());

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Subclasses change the up icon by overriding backButtonResourceId.
            ab.setHomeAsUpIndicator(this.backButtonResourceId());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.setup();
        // Cancels any timer left from an earlier resume so that two tasks never advance the
        // counters together.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        initializeTimer();
        setupLocalization();
        D.setCurrentActivity(this);
    }

    @Override
    final protected void onPostResume(){
        super.onPostResume();
        lo.g("Payyy onPostResume wasPostResumed: " + wasPostResumed + ", postResumedRunnables size: "
                + postResumedRunnables.size() +
             ", this: " + this);
        // Queued runnables run in the order they were bound, then the queue is emptied so each
        // runs once. One that binds another runs it at once, as the flag is already set.
        wasPostResumed = true;
        for (Runnable runnable : postResumedRunnables) {
            runnable.run();
        }
        postResumedRunnables.clear();
    }

    /**
     * After onPostResume and before onPause the runnable runs at once on the caller's thread;
     * otherwise it waits for the next onPostResume.
     */
    final void bindRunnableToPostResume(Runnable runnable){
        lo.g("Payyy bindRunnableToPostResume wasPostResumed: " + wasPostResumed +
                ", this: " + this);
        if (wasPostResumed){
            runnable.run();
        }else{
            postResumedRunnables.add(runnable);
        }
    }

    void setup() {
    }

    /**
     * Called on every resume, after setup.
     */
    public abstract void setupLocalization();

    @Override
    protected void onPause() {
        super.onPause();
        pause();
        // No ticks arrive while paused, so the counters and the network toast stop until the next
        // resume.
        timer.cancel();
        timer = null;
        // Clearing the flag makes later bound runnables wait for the next onPostResume.
        wasPostResumed = false;
    }

    void pause() {
    }
    // endregion

    // region final states
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here isViewAlive reports false.
        isAlive = false;
        stop();
    }

    @Override
    public void onUserInteraction(){
        // Any touch or key input restarts the idle count that actionWithoutInteraction receives.
        secondsWithoutInteraction = 0;
        super.onUserInteraction();
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =  (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection in progress counts as available; no active network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    void showNoInternetModalDialog(){
        // While offline and resumed, the toast appears again on every third timer tick.
        if (!isNetworkAvailable()){
            NetworkUtil.showToastMessage(NetworkUtil.getLocalisedString(tap.gocollect.Helpers.SharedPreferences.getInstance().getLanguage(), "internetToastMessage", this), this);
        }
    }

    void stop() {
    }
    // endregion

    // region override navigation
    @Override
    public void onBackPressed() {
        // If the back navigation throws, onBackPressed is called again 5000 ms later on the main
        // thread.
        try{
            super.onBackPressed();
            // In right-to-left layouts going back slides to the left, the mirror of the
            // startActivity override.
            if (Localization.getInstance().isRTL())
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            else
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        } catch (Exception ex) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            }, 5000);
        }
    }

    @Override
    public void finish() {
        try {
            super.finish();
            if (Localization.getInstance().isRTL())
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            else
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        } catch (Exception ex) {
            // When finishing throws, it is onBackPressed, not finish, that runs again 5000 ms
            // later.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            }, 5000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up button behaves exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Right-to-left layouts use the right slides and left-to-right the left ones, the reverse
        // of onBackPressed and finish.
        if (Localization.getInstance().isRTL())
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        else
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
    
    public void startAsDialog(Intent intent){
        // Uses super.startActivity so the directional slide of the override is replaced by a
        // vertical one.
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }
    
    public void startAsModalDialog(Class cls){
        super.startActivity(new Intent(this, cls));
        overridePendingTransition(R.anim.modal_dialog_appearence, R.anim.modal_dialog_disappearence);
    }

    public void startAsModalDialogAndPassBlur(Class cls){
        // The content root goes to BitmapUtils.blur before the dialog activity starts.
        BitmapUtils.blur(view);
        super.startActivity(new Intent(this, cls));
        overridePendingTransition(R.anim.modal_dialog_appearence, R.anim.modal_dialog_disappearence);
    }

    public void startFromBottom(Class cls) {
        super.startActivity(new Intent(this, cls));
        overridePendingTransition(R.anim.slide_in_top, android.R.anim.fade_out);
    }

    public void startFromBottom(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_top, android.R.anim.fade_out);
    }

    public void startWithZooming(Class cls) {
        super.startActivity(new Intent(this, cls));
        overridePendingTransition(R.anim.zoom_in, android.R.anim.fade_out);
    }

    public void startActivity(Class cls) {
        super.startActivity(new Intent(this, cls));
        if (Localization.getInstance().isRTL())
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        else
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void startActivityAsPop(Intent intent){
        super.startActivity(intent);
        // Picks slides opposite to startActivity: left-to-right layouts get the right slides.
        if (!Localization.getInstance().isRTL())
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        else
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void startActivityForResult(Class cls, int requestCode) {
        // The slide-from-top transition is the same in both layout directions.
        super.startActivityForResult(new Intent(this, cls), requestCode);
        overridePendingTransition(R.anim.slide_in_top, android.R.anim.fade_out);
    }
    // endregion

    // region loading
    public void showLoading() {
        super.startActivity(new Intent(this, LoadingActivity.class));
        overridePendingTransition(R.anim.modal_dialog_appearence, R.anim.modal_dialog_disappearence);
    }

    public void showWhiteLoading() {
        Intent intent = new Intent(this, LoadingActivity.class);
        // The flag tells LoadingActivity which look to use.
        intent.putExtra(LoadingActivity.WHITE_FIELD,true);
        super.startActivity(intent);
        overridePendingTransition(R.anim.modal_loading_appearence, R.anim.modal_loading_disappearence);
    }

    public void showTransparentLoading(){
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra(LoadingActivity.TRANSPARENT_BACKGROUND,true);
        super.startActivity(intent);
        overridePendingTransition(R.anim.modal_loading_appearence, R.anim.modal_loading_disappearence);
    }

    public void showLoading(String SetStatus) {
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra(LoadingActivity.STATUS_FIELD,SetStatus);
        super.startActivity(intent);
        overridePendingTransition(R.anim.modal_loading_appearence, R.anim.modal_loading_disappearence);
    }

    public void hideLoading(){
        lo.g("Logout: hideLoading: selfs.size: " + LoadingActivity.selfs.size());
        // With no open LoadingActivity nothing happens; otherwise only the most recently added one
        // is closed.
        if (!LoadingActivity.selfs.isEmpty()){
            final LoadingActivity loadingActivity = LoadingActivity.selfs.get(LoadingActivity.selfs.size()-1);
            lo.g("Logout: hideLoading: selfs(0): " + loadingActivity + ", hash: " + loadingActivity.hashCode());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // needHide is set before finish on the UI thread, so the loading screen sees
                    // it while finishing.
                    loadingActivity.needHide = true;
                    loadingActivity.finish();
                }
            });
        }
    }
    // endregion

    // region helpers
    public int backButtonResourceId() {
        return R.drawable.back_white;
    }
    // endregion

    public void setTimerAction(TimerAction timerAction) {
        this.timerAction = timerAction;
    }

    public void setActionWithoutInteraction(TimerAction actionWithoutInteraction) {
        this.actionWithoutInteraction = actionWithoutInteraction;
    }

    @Override
    public boolean isViewAlive(){
        // True only after onCreate takes the normal branch and until onDestroy; false for an
        // activity redirected to the splash screen.
        return isAlive;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    @Override
    public <T> void saveDataIfViewIsDead(T data){
    }
}
