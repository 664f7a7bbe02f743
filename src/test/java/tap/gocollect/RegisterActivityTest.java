/*
 * Robolectric tests for RegisterActivity's three-step sign-up, run against the test backend. setUp
 * seeds localisations, English, a chosen country, a stored country record and a verified mobile on
 * LoginManager before the wizard is built, because the wizard reads them when it is created. The
 * stepOne, stepTwo and stepThree helpers fill a step and call its next handler, while the
 * submit-only variants let a test stop where the server refuses. shown counts a step as reached
 * only when it is visible and fully faded in, and settle advances the main looper while the server
 * answers on other threads.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import tap.gocollect.AuthFlow.NewLoginActivity;
import tap.gocollect.FrameWork.URLRequest.JSON;
import tap.gocollect.Network.LoginManager;

/** The sign-up wizard against the replacement backend, and the refusals it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * A fresh backend per test, so an account registered in one test does not exist in another.
     */
    private Backend backend;
    /**
     * Rebuilt by some tests; the helpers always act on whichever wizard this field currently
     * holds.
     */
    private RegisterActivity wizard;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        try (InputStream lang = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.lang)) {
            // commit is synchronous, so the localisations are stored before the wizard below is
            // created.
            prefs().edit().putString("localisations", new String(lang.readAllBytes(), StandardCharsets.UTF_8)).commit();
        }
        // The country as CountryCodesActivity stores it, and the mobile the phone sign-up verified.
        prefs().edit().putString("lang", "en").putString("chosen_country_code", "KW")
                .putString("userCountry", "{\"ID\":\"132\",\"country_code\":\"KW\",\"country_name_english\":\"Kuwait\",\"businessTypeAllowed\":\"all\"}").commit();
        // The mobile number that registration sends along.
        LoginManager.getInstance().setMobile("96550001234");
        // Opened as AccountListActivity opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("testInvoice", false);
        // The testInvoice extra is false, as when the wizard is opened from the account list.
        wizard = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void createsTheAccountAndLeadsToSignInWithIt() throws Exception {
        // The name is accepted by the server, so the wizard moves to step two.
        stepOne("Blue Cafe");
        stepTwo("sara@example.com");
        stepThree("secret1", "secret1");
        // Creating the account is a server call, so the test waits for the success step to fade in
        // fully.
        settle(() -> shown(R.id.stepSuccessLayout));
        // The success page repeats the e-mail that was registered.
        assertEquals("sara@example.com", ((TextView) wizard.findViewById(R.id.successEmailTextView)).getText().toString());

        // The handler is called directly with a null view, which it must tolerate.
        wizard.dismissButtonClicked(null);
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(NewLoginActivity.class.getName(), next.getComponent().getClassName());
        // The business that LoginManager now holds carries the registered e-mail and name and a
        // non-empty user ID from the server.
        JSONObject business = LoginManager.getInstance().getCurrentBusiness();
        assertEquals("sara@example.com", JSON.getStringfromJSON(business, "EmailAddress"));
        assertEquals("Blue Cafe", JSON.getStringfromJSON(business, "Name"));
        assertFalse(JSON.getStringfromJSON(business, "UserID").isEmpty());
        // Dismissing the success page also finishes the wizard, after it has started the sign-in
        // screen.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void refusesAProfileNameTheServerRefuses() throws Exception {
        // The exclamation mark makes the server refuse the profile name.
        stepOneSubmit("Blue Cafe!");
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal reaches the user as a toast that mentions letters.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("letters"));
        // The wizard stays on step one and step two never appears.
        assertTrue(shown(R.id.stepOneLayout));
        assertEquals(View.GONE, wizard.findViewById(R.id.stepTwoLayout).getVisibility());
    }

    @Test
    public void refusesAnEmailTheServerSaysIsTaken() throws Exception {
        stepOne("Blue Cafe");
        stepTwo("sara@example.com");
        stepThree("secret1", "secret1");
        settle(() -> shown(R.id.stepSuccessLayout));

        // This second wizard is built without intent extras; the backend still holds the account
        // from the first run.
        wizard = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        stepOne("Green Cafe");
        // The e-mail differs from the registered one only in case, and the server still treats it
        // as taken.
        stepTwoSubmit("Sara@example.com");
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        // The exact refusal text shown for a taken e-mail.
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.stepTwoLayout));
        assertEquals(View.GONE, wizard.findViewById(R.id.stepThreeLayout).getVisibility());
    }

    @Test
    public void refusesPasswordsThatDoNotMatch() throws Exception {
        stepOne("Blue Cafe");
        stepTwo("sara@example.com");
        setText(R.id.stepThreePasswordEditTex, "secret1");
        setText(R.id.stepThreeConfirmPasswordEditTex, "secret2");
        // The mismatch is caught on the device: the toast is already there before the looper has
        // run or any server call has been made.
        wizard.stepThreeNextClicked(null);
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        // A condition that is already true still runs one 200 ms idle, which lets pending fades
        // finish before visibility is checked.
        settle(() -> true);
        assertTrue(shown(R.id.stepThreeLayout));
        assertEquals(View.GONE, wizard.findViewById(R.id.stepSuccessLayout).getVisibility());
    }

    @Test
    public void theCountryPickerOpenedBeforeTheCountriesLoadIsEmpty() {
        // The backend holds its country list for 2000 ms, so the wizard opens before the countries
        // have arrived.
        backend.delays.put("/Country/GetCountries", 2000L);
        wizard = Robolectric.buildActivity(RegisterActivity.class, wizard.getIntent()).setup().get();
        wizard.findViewById(R.id.registerationCountryButton).performClick();   // the countries have not answered yet
        // The picker's launch intent carries whatever country list the wizard had at the moment of
        // the click.
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        // With no countries loaded, the picker built from that intent shows zero rows.
        assertEquals(0, Robolectric.buildActivity(PopUPSelection.class, pick).setup().get().getListView().getCount());
    }

    @Test
    public void aNameCheckThatFailsOrAnswersWithAnErrorPageLeavesStepOneUsable() throws Exception {
        // Nothing listens on port 1, so the name check fails at the connection.
        prefs().edit().putString("goCollectBuiregBaseUrl", "http://127.0.0.1:1/buireg/V1.3/api").commit();   // no server there
        stepOneSubmit("Blue Cafe");
        View loader = wizard.findViewById(R.id.loadingView);
        // The loader must have been shown and then hidden, with no animation left on it and its
        // alpha back at 0.
        settle(() -> loader.getAnimation() == null && loader.getAlpha() == 0f);   // shown, then hidden

        // The base URL points at the backend again, which now answers the name check with a 502
        // and an HTML body instead of JSON.
        prefs().edit().putString("goCollectBuiregBaseUrl", backend.buiregBase()).commit();
        backend.answers.put("ValdateProfile", Map.entry(502, "<html>Bad gateway</html>"));
        wizard.stepOneNextClicked(null);
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        // Both a failed connection and an error page lead to this timeout toast.
        assertEquals("Your connection timedout, Try with other account", ShadowToast.getTextOfLatestToast());
        // One more second of looper time lets the loader fade out before its alpha is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, loader.getAlpha(), 0);
        assertTrue(shown(R.id.stepOneLayout));
    }

    @Test
    public void theInstagramPictureFoundOnThePageLeadsToStepTwo() throws Exception {
        // Filling in an Instagram handle makes step one load the profile page in a WebView and
        // wait for its picture.
        setText(R.id.stepOneInstagramEditTex, "bluecafe");
        stepOneSubmit("Blue Cafe");
        WebView page = wizard.findViewById(R.id.instagramWebview);
        // The wizard registers its JavaScript bridge under the name HTMLOUT on the page.
        settle(() -> shadowOf(page).getJavascriptInterface("HTMLOUT") != null);
        RegisterActivity.MyJavaScriptInterface bridge = (RegisterActivity.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("HTMLOUT");
        // processHTML runs on a separate thread, as a WebView's JavaScript bridge calls it; the
        // page HTML holds an img tag in its head.
        Thread javaBridge = new Thread(() -> bridge.processHTML("<head><img src=\"https://cdn.example/p/s150x150/pic.jpg\"></head>"));
        javaBridge.start();
        // join waits for processHTML to return before the looper is driven.
        javaBridge.join();
        settle(() -> shown(R.id.stepTwoLayout));
    }

    @Test
    public void anAccountCreatedWithoutALogoReachesTheSuccessStep() throws Exception {
        // A CreateAccount answer that carries no logo fields.
        backend.answers.put("CreateAccount", Map.entry(200, "{\"response_code\":0,\"tap_account_id\":\"1001\",\"tap_agent_id\":\"5001\",\"business_name\":\"Blue Cafe\"}"));
        stepOne("Blue Cafe");
        stepTwo("sara@example.com");
        stepThree("secret1", "secret1");
        settle(() -> shown(R.id.stepSuccessLayout));
    }

    /** Business country through the picker, individual type, name and sector; the server accepts the name. */
    private void stepOne(String name) throws Exception {
        // stepOne also waits until step two is shown, while stepOneSubmit stops after pressing
        // next.
        stepOneSubmit(name);
        settle(() -> shown(R.id.stepTwoLayout));
    }

    private void stepOneSubmit(String name) throws Exception {
        // A flag drawable shows that the countries have loaded, so the picker will not open empty.
        settle(() -> shown(R.id.stepOneLayout) && ((android.widget.ImageView) wizard.findViewById(R.id.ivCountryFlagc)).getDrawable() != null);
        wizard.findViewById(R.id.registerationCountryButton).performClick();
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        // The picker is built from the very intent the wizard started, as the system would start
        // it.
        PopUPSelection picker = Robolectric.buildActivity(PopUPSelection.class, pick).setup().get();
        ListView rows = picker.getListView();
        int kuwait = 0;
        while (!((PopUPSelection.FillingObject) rows.getItemAtPosition(kuwait)).getTitle().equals("Kuwait")) kuwait++;
        // Clicking the row sets the picker's result and finishes it.
        shadowOf(rows).performItemClick(kuwait);
        assertTrue(picker.isFinishing());
        // The picker's result intent is handed back to the wizard as if the picker had returned.
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Choosing the individual type fades in the business-info section, which has to reach full
        // opacity before its fields are filled.
        wizard.findViewById(R.id.stepOneInfoIndividualLayout).performClick();
        settle(() -> wizard.findViewById(R.id.stepOneBusinessInfoLayout).getAlpha() == 1f);
        setText(R.id.stepOneBussinesNameEditTex, name);
        wizard.findViewById(R.id.stepOneSectorEditText).performClick();
        // Tapping the sector field opens an AlertDialog with a list; the newest dialog is that
        // list.
        AlertDialog sectors = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the sector list is the one shown as "Food and drinks".
        sectors.getListView().performItemClick(null, 1, 1);
        assertEquals("Food and drinks", ((TextView) wizard.findViewById(R.id.stepOneSectorEditText)).getText().toString());
        // The handler sends the name to the server for checking.
        wizard.stepOneNextClicked(null);
    }

    private void stepTwo(String email) {
        // Also waits for step three, whereas stepTwoSubmit returns as soon as next is pressed.
        stepTwoSubmit(email);
        settle(() -> shown(R.id.stepThreeLayout));
    }

    /**
     * Fills the contact fields of step two with fixed values, so that only the e-mail varies
     * between tests.
     */
    private void stepTwoSubmit(String email) {
        setText(R.id.stepTwoFirstNameEditTex, "Sara");
        setText(R.id.stepTwoLastNameEditTex, "Ali");
        setText(R.id.stepTwoEmailEditTex, email);
        setText(R.id.stepTwoPhoneEditTex, "50001234");
        wizard.stepTwoNextClicked(null);
    }

    /**
     * Fills both password fields and presses next; whether they match is left to the caller.
     */
    private void stepThree(String password, String confirmation) {
        setText(R.id.stepThreePasswordEditTex, password);
        setText(R.id.stepThreeConfirmPasswordEditTex, confirmation);
        wizard.stepThreeNextClicked(null);
    }

    /**
     * Visibility alone is not enough, because steps fade in; a step counts as shown only once its
     * alpha is exactly 1.
     */
    private boolean shown(int id) {
        View step = wizard.findViewById(id);
        return step.getVisibility() == View.VISIBLE && step.getAlpha() == 1f;
    }

    private void setText(int id, String text) {
        ((TextView) wizard.findViewById(id)).setText(text);
    }

    /** Waits for the server while the wizard's fades run their course. */
    private static void settle(java.util.function.BooleanSupplier condition) {
        // Each poll idles the main looper for 200 ms and then checks the condition, and
        // TestBackend.waitFor repeats it until it holds.
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /**
     * The same preference store that the app reads and writes.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("collectPreferences", Context.MODE_PRIVATE);
    }
}
