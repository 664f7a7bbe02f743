/*
 * Drives the settings overview, its section forms, the product form reached from the invoice
 * screen, the picture pickers and the ID-card scanner under Robolectric, against a local backend
 * that each test starts and stops. signIn creates an account over HTTP and writes its ids and the
 * English localisations into the preferences the activities read. Each test then builds
 * activities, clicks their views and checks either the views or what the backend now stores.
 * Activities started by another are taken from Robolectric's started-activity queue in order by
 * open, and their results are fed back by hand with receiveResult. The app's background work is
 * mostly awaited by polling with TestBackend.waitFor, and two shadows take over JPEG encoding of
 * camera frames and matrix-turned bitmaps for the scanner tests.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Settings overview, settings sections, products and Instagram pictures, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Started anew in signIn and stopped in stop, so each test works against its own backend.
     */
    private Backend backend;
    private Application app;
    /**
     * Ids the backend returned for the new account; ids() puts them in every request body, and
     * signIn stores them as the preferences userID and agentID.
     */
    private String userId, agentId;

    /**
     * Runs before each test: it creates the account, then seeds the preferences the screens read
     * at start-up, so it must finish before any activity is built.
     */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = TestBackend.start();
        // The account's profile picture URL points at the test backend's own /img/logo.png, so
        // loading that logo needs no outside network.
        JsonObject account = call(backend.buiregBase() + "/Account/CreateAccount", "{\"profile_name\":\"Blue Shop\",\"email\":\"owner@blue.example\","
                + "\"first_name\":\"Sara\",\"last_name\":\"Ali\",\"password\":\"pw123456\",\"mobile_number\":\"96550001111\",\"country_id\":\"132\","
                + "\"sector_id\":\"1\",\"instagram_account\":\"blueshop\",\"profile_pic_url_hd\":\"" + backend.url() + "/img/logo.png\"}");
        // Both ids are read from the creation answer; a missing key throws here and fails the test
        // before it starts.
        userId = account.get("tap_account_id").getAsString();
        agentId = account.get("tap_agent_id").getAsString();
        // What the splash and the sign-in leave in the preferences.
        try (Scanner lang = new Scanner(app.getResources().openRawResource(R.raw.lang), "UTF-8")) {
            // The \A delimiter makes next() return the whole raw resource as one token, and
            // commit() writes synchronously, so the preferences are in place before the first
            // activity reads them.
            app.getSharedPreferences("collectPreferences", Context.MODE_PRIVATE).edit().putString("localisations", lang.useDelimiter("\\A").next())
                    .putString("userID", userId).putString("agentID", agentId).putString("lang", "en").commit();
        }
        // These static fields outlive an activity and a test; tests poll imageString for non-null
        // and one asserts it stays null, so a value left by an earlier test would pass or fail
        // them wrongly.
        InstagramProfileActivity.imageString = null;
        InstagramPicker.bitmapdata = null;
    }

    @After
    public void stop() {
        // Shuts down the backend started in signIn for this test.
        backend.stop();
    }

    /**
     * The overview must show the business name and four section rows; then each row or view is
     * tapped in turn, and the activity it starts, or the backend's stored logo, is checked.
     */
    @Test
    public void overviewOpensSectionsChangesTheLogoSharesAnnouncesAndManagesAccounts() throws Exception {
        MainSettingsActivity settings = openSettings();
        assertEquals("Blue Shop", ((TextView) settings.findViewById(R.id.businessNameTextView)).getText().toString());
        for (String title : new String[]{"Business information", "Contact information", "Bank information", "Taxes"}) assertNotNull(row(settings, title));
        // row returns the row's text field, so its parent is taken to reach the warning icon
        // beside it.
        View bankWarning = ((View) row(settings, "Bank information").getParent()).findViewById(R.id.warningImageView);
        assertEquals(View.VISIBLE, bankWarning.getVisibility());
        bankWarning.performClick();
        assertEquals("Some required information is missing", ShadowToast.getTextOfLatestToast());

        row(settings, "Contact information").performClick();
        // getNextStartedActivity consumes the started intent, so the checks below see only what
        // the following taps start.
        assertEquals("contactSettingsSectionKey", shadowOf(settings).getNextStartedActivity().getStringExtra("sectionKey"));

        settings.findViewById(R.id.profileImageView).performClick();
        // Item 1 of the picture dialog starts a picker for a result; the test answers it with a
        // green picture, then waits until the backend's logo URL points into its uploads.
        chooseItem(1);
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture(Color.GREEN)));
        TestBackend.waitFor(() -> overview().getAsJsonObject("settings").get("logoUrl").getAsString().contains("/uploads/"));

        row(settings, text("myBillsMenuSettingsTitle")).performClick();
        // The share row starts a chooser; the share intent itself travels inside it as
        // EXTRA_INTENT, and its text must end with the download link on a line of its own.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://app-download.example/download"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(settings, text("myBillsMenuAnnounceTitle")).performClick();
        Intent announce = shadowOf(settings).getNextStartedActivity();
        assertEquals(AnnounceActivity.class.getName(), announce.getComponent().getClassName());
        assertTrue(announce.getStringExtra("announcement_json").contains("partner"));

        row(settings, text("accountOptionsManage")).performClick();
        assertEquals(AccountsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the business section, changes the sector, views and replaces the logo, renames the
     * business and saves, checking the backend after each change and the overview header after the
     * save.
     */
    @Test
    public void sectionInputsLoadChangeAndSave() throws Exception {
        MainSettingsActivity settings = openSettings();
        row(settings, "Business information").performClick();
        InnerSettingsActivity section = open(settings, InnerSettingsActivity.class);
        TestBackend.waitFor(() -> input(section, "profileInfoBusNameKey") != null);

        input(section, "profileInfoBusSectorKey").findViewById(R.id.inputField).performClick();
        chooseItem(2);
        // The expected id is read from the third entry of the backend's sector list, the position
        // chooseItem(2) taps; the wait then shows the choice is stored without pressing save.
        String sector = JsonParser.parseString(backendText("/Sector/GetSectors")).getAsJsonArray().get(2).getAsJsonObject().get("sector_id").getAsString();
        TestBackend.waitFor(() -> sector.equals(value("businessSettingsSectionKey", "profileInfoBusSectorKey")));

        input(section, "profileInfoBusLogoKey").findViewById(R.id.inputField).performClick();
        // Item 0 of the logo dialog opens the picture viewer; the wait ends when its loading
        // overlay has faded to alpha 0.
        chooseItem(0);
        ImageViewActivity viewer = open(section, ImageViewActivity.class);
        TestBackend.waitFor(() -> viewer.findViewById(R.id.loadingView).getAlpha() == 0);
        assertNotNull(((ImageView) viewer.findViewById(R.id.imageView)).getDrawable());

        // The current row view is kept so the wait below can tell when the form has been rebuilt
        // after the upload: the same key then yields a new view object.
        View loaded = input(section, "profileInfoBusNameKey");
        input(section, "profileInfoBusLogoKey").findViewById(R.id.inputField).performClick();
        chooseItem(1);
        ShadowActivity.IntentForResult chooser = shadowOf(section).getNextStartedActivityForResult();
        shadowOf(section).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture(Color.BLUE)));
        TestBackend.waitFor(() -> input(section, "profileInfoBusNameKey") != loaded);
        assertTrue(value("businessSettingsSectionKey", "profileInfoBusLogoKey").contains("/uploads/"));

        ((EditText) input(section, "profileInfoBusNameKey").findViewById(R.id.inputField)).setText("Blue Shop Two");
        // Saving must finish the section with RESULT_OK; that result is then handed to the
        // overview, whose header must show the new name.
        section.findViewById(R.id.settingsUpdateButton).performClick();
        TestBackend.waitFor(section::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(section).getResultCode());
        // receiveResult matches this intent to the request the overview made for
        // InnerSettingsActivity, so a new intent naming that class reaches the overview's result
        // handler with the section's own result data.
        shadowOf(settings).receiveResult(new Intent(settings, InnerSettingsActivity.class), Activity.RESULT_OK, shadowOf(section).getResultIntent());
        TestBackend.waitFor(() -> "Blue Shop Two".equals(((TextView) settings.findViewById(R.id.businessNameTextView)).getText().toString()));
    }

    /**
     * Adds, edits and deletes one product through the product form opened from the invoice screen,
     * each time feeding the form's result back to the invoice and waiting for its items list to
     * follow.
     */
    @Test
    public void productsAreAddedEditedAndDeletedFromTheInvoiceScreen() throws Exception {
        SendInvoiceNativeActivity invoice = Robolectric.buildActivity(SendInvoiceNativeActivity.class, new Intent(app, SendInvoiceNativeActivity.class)
                .putExtra("lang", "en").putExtra("duplicate", false).putExtra("testInvoice", false)).setup().get();
        // Half a second of main-looper time is run so that steps the invoice screen posted at
        // start-up have executed before the items list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView items = invoice.findViewById(R.id.itemsList);
        TestBackend.waitFor(() -> items.getAdapter() != null);

        invoice.findViewById(R.id.addItemButton).performClick();
        // product takes the form from the invoice's started-activity queue and waits until its
        // name row exists.
        InnerSettingsActivity added = product(invoice);
        ((EditText) input(added, "productNameKey").findViewById(R.id.inputField)).setText("Mug");
        ((EditText) input(added, "productPriceKey").findViewById(R.id.inputField)).setText("2.500");
        added.findViewById(R.id.itemImageLayout).performClick();
        chooseItem(1);
        ShadowActivity.IntentForResult chooser = shadowOf(added).getNextStartedActivityForResult();
        // A red picture answers the image picker; after saving, the list item's product_image must
        // point into the backend's uploads.
        shadowOf(added).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture(Color.RED)));
        added.findViewById(R.id.settingsUpdateButton).performClick();
        TestBackend.waitFor(added::isFinishing);
        // The form's own result code and data are forwarded as they are, so the invoice handles
        // exactly what the form set.
        shadowOf(invoice).receiveResult(new Intent(invoice, InnerSettingsActivity.class), shadowOf(added).getResultCode(), shadowOf(added).getResultIntent());
        TestBackend.waitFor(() -> items.getAdapter().getCount() == 1);
        JSONObject mug = (JSONObject) items.getAdapter().getItem(0);
        assertEquals("Mug", mug.getString("product_name"));
        assertTrue(mug.getString("product_image").contains("/uploads/"));

        // Tapping the first item reopens the form, filled with that product.
        items.performItemClick(null, 0, 0);
        InnerSettingsActivity edited = product(invoice);
        assertEquals("Mug", ((EditText) input(edited, "productNameKey").findViewById(R.id.inputField)).getText().toString());
        // The price is changed only once the item image's loading bar has faded to alpha 0.
        TestBackend.waitFor(() -> edited.findViewById(R.id.itemLoadingBar).getAlpha() == 0);
        ((EditText) input(edited, "productPriceKey").findViewById(R.id.inputField)).setText("3.000");
        edited.findViewById(R.id.settingsUpdateButton).performClick();
        TestBackend.waitFor(edited::isFinishing);
        shadowOf(invoice).receiveResult(new Intent(invoice, InnerSettingsActivity.class), shadowOf(edited).getResultCode(), shadowOf(edited).getResultIntent());
        // optString returns an empty string for a missing key instead of throwing, so the wait
        // keeps polling until the price reads 3.000.
        TestBackend.waitFor(() -> "3.000".equals(((JSONObject) items.getAdapter().getItem(0)).optString("product_price")));

        items.performItemClick(null, 0, 0);
        InnerSettingsActivity deleted = product(invoice);
        // Delete asks for confirmation in an AlertDialog; its positive button confirms, and once
        // the form's result is forwarded the list must be empty.
        deleted.findViewById(R.id.itemDeleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(deleted::isFinishing);
        shadowOf(invoice).receiveResult(new Intent(invoice, InnerSettingsActivity.class), shadowOf(deleted).getResultCode(), shadowOf(deleted).getResultIntent());
        TestBackend.waitFor(() -> items.getAdapter().getCount() == 0);
    }

    /**
     * Looks up a profile picture by name, first against a failing search and then a working one,
     * and expects the found URL in InstagramProfileActivity.imageString and the activity to close
     * with RESULT_OK.
     */
    @Test
    public void instagramProfilePictureBecomesTheLogo() {
        MainSettingsActivity settings = openSettings();
        settings.findViewById(R.id.profileImageView).performClick();
        chooseItem(0);
        InstagramProfileActivity instagram = open(settings, InstagramProfileActivity.class);
        ((EditText) instagram.findViewById(R.id.amountEditText)).setText("blueshop");
        // The search path is given a 500 status with an HTML body, and the toast must mention the
        // status; clearing the answers afterwards lets the second search get the normal reply.
        backend.answers.put("/topsearch/", Map.entry(500, "<html>Server error</html>"));
        instagram.findViewById(R.id.nextButton).performClick();
        TestBackend.waitFor(() -> instagram.findViewById(R.id.loadingView).getAlpha() == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("500"));
        backend.answers.clear();
        instagram.findViewById(R.id.nextButton).performClick();
        TestBackend.waitFor(() -> InstagramProfileActivity.imageString != null);
        // The expected URL is the backend's own /ig path built from the user id at the s150x150
        // size.
        assertEquals(backend.url() + "/ig/" + userId + "/s150x150/" + userId + ".jpg", InstagramProfileActivity.imageString);
        // Finishing is checked only after five seconds of main-looper time have run, as the close
        // follows a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(instagram.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(instagram).getResultCode());
    }

    /**
     * Picks a posted picture as the logo through the account dialog, then links a second account
     * and checks that the dialog lists it first.
     */
    @Test
    public void instagramPostBecomesTheLogoAndAnotherAccountIsLinked() throws Exception {
        MainSettingsActivity settings = openSettings();
        row(settings, "Business information").performClick();
        InnerSettingsActivity section = open(settings, InnerSettingsActivity.class);
        TestBackend.waitFor(() -> input(section, "profileInfoBusLogoKey") != null);

        input(section, "profileInfoBusLogoKey").findViewById(R.id.inputField).performClick();
        // Item 2 leads to a second dialog; the wait covers it being shown as an AlertDialog and
        // filled with its two entries.
        chooseItem(2);
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 2);
        chooseItem(0);
        InstagramPicker picker = open(section, InstagramPicker.class);
        GridView grid = picker.findViewById(R.id.gridview);
        TestBackend.waitFor(() -> grid.getAdapter().getCount() == 1);
        // getView builds the first cell directly and its click must finish the picker; the result
        // is forwarded with no data intent.
        grid.getAdapter().getView(0, null, grid).performClick();
        TestBackend.waitFor(picker::isFinishing);
        shadowOf(section).receiveResult(new Intent(section, InstagramPicker.class), shadowOf(picker).getResultCode(), null);
        TestBackend.waitFor(() -> value("businessSettingsSectionKey", "profileInfoBusLogoKey").contains("/uploads/"));

        // The upload may have rebuilt the form, so the logo row is looked up again before the
        // second tap.
        TestBackend.waitFor(() -> input(section, "profileInfoBusLogoKey") != null);
        input(section, "profileInfoBusLogoKey").findViewById(R.id.inputField).performClick();
        chooseItem(2);
        TestBackend.waitFor(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 2);
        chooseItem(1);
        NewInstagramAccount link = open(section, NewInstagramAccount.class);
        ((EditText) link.findViewById(R.id.instagramNameEditText)).setText("blueshop.kw");
        link.findViewById(R.id.nextButton).performClick();
        TestBackend.waitFor(link::isFinishing);
        shadowOf(section).receiveResult(new Intent(section, NewInstagramAccount.class), shadowOf(link).getResultCode(), null);
        // The reopened dialog must list the newly linked name as its first item.
        TestBackend.waitFor(() -> "blueshop.kw".equals(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString()));
    }

    /**
     * Checks that the picker's grid loads further pages of posts, and that an error page for the
     * media list leaves an empty grid after its observers have been told.
     */
    @Test
    public void instagramPickerShowsTheNextPagesAndOutlivesAnErrorPage() throws Exception {
        backend.mediaPage = 1;
        // Two products are created through the backend first; the grid's second and third cells
        // are expected to carry their names as captions.
        for (String product : new String[]{"Mug", "Cup"})
            call(backend.collectBase() + "/Products/CreateUpdateProduct", ids(",\"updated_fields\":[{\"Key\":\"productNameKey\",\"Value\":\""
                    + product + "\"},{\"Key\":\"productPriceKey\",\"Value\":\"2\"}]"));
        JsonObject profiles = call(backend.buiregBase() + "/Instagram/GetInstagramProfilesData", ids(""));
        // The access token of the first linked profile opens the picker, and the same intent is
        // reused for the failing run below.
        Intent open = new Intent(app, InstagramPicker.class)
                .putExtra("tokenaccess", profiles.getAsJsonArray("profiles_data_list").get(0).getAsJsonObject().get("access_token").getAsString());
        GridView grid = Robolectric.buildActivity(InstagramPicker.class, open).setup().get().findViewById(R.id.gridview);
        TestBackend.waitFor(() -> grid.getAdapter().getCount() == 3);   // the grid's last cells, drawn, ask for the next page
        assertEquals("Mug", ((JSONObject) grid.getAdapter().getItem(1)).getString("caption"));
        assertEquals("Cup", ((JSONObject) grid.getAdapter().getItem(2)).getString("caption"));

        backend.answers.put("/me/media", Map.entry(502, "<html>Bad gateway error</html>"));
        // Only create() is run for this activity, and an observer on its adapter learns when the
        // failed request has been answered.
        GridView failed = Robolectric.buildActivity(InstagramPicker.class, open).create().get().findViewById(R.id.gridview);
        boolean[] answered = {false};
        failed.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                answered[0] = true;
            }
        });
        // The flag turns true on any data-set change; the grid must then still hold no cells.
        TestBackend.waitFor(() -> answered[0]);
        assertEquals(0, failed.getAdapter().getCount());
    }

    /**
     * Scans the back of a card from a drawn camera frame, then checks the scanner's result, where
     * the picture was saved and that the bank section uploads it.
     */
    @Test
    @Config(shadows = {CameraFrames.class, RotatedBitmaps.class}, qualifiers = "w411dp-h891dp-xxhdpi")   // a screen larger than the camera's preview
    public void theBackOfACivilIdIsScannedAndSaved() throws Exception {
        InnerSettingsActivity bank = bankSection();
        ScanIt scan = scanCard(bank, false);
        TestBackend.waitFor(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent scanned = shadowOf(scan).getResultIntent();
        assertTrue(scanned.getStringExtra("info").contains("idexpirydate"));
        assertEquals(1, new File(app.getFilesDir(), "saved_images").list().length);   // the card's picture stays in the app's own storage
        // The shared Pictures folder must have no saved_images directory.
        assertFalse(new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "saved_images").exists());

        shadowOf(bank).receiveResult(new Intent(bank, ScanIt.class), Activity.RESULT_OK, scanned);
        // Handing the scan result to the bank section must upload the picture and store its URL
        // under the back-of-card key.
        TestBackend.waitFor(() -> value("bankSettingsSectionKey", "bankInfoCivilIDBackKey").contains("/uploads/"));
    }

    /**
     * The same flow for the front of a card; the result info must mark the side as front, and the
     * front key must receive an uploaded URL.
     */
    @Test
    @Config(shadows = {CameraFrames.class, RotatedBitmaps.class})
    public void theFrontOfACivilIdIsScannedAndSaved() throws Exception {
        InnerSettingsActivity bank = bankSection();
        ScanIt scan = scanCard(bank, true);
        TestBackend.waitFor(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent scanned = shadowOf(scan).getResultIntent();
        assertTrue(scanned.getStringExtra("info").contains("\"side\":\"front\""));

        shadowOf(bank).receiveResult(new Intent(bank, ScanIt.class), Activity.RESULT_OK, scanned);
        TestBackend.waitFor(() -> value("bankSettingsSectionKey", "bankInfoCivilIDFrontKey").contains("/uploads/"));
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void vatOnWithARateOf10Point00IsSaved() {
        // Switches VAT on with a 10.00 rate and expects the taxes section to save and close.
        MainSettingsActivity settings = openSettings();
        row(settings, "Taxes").performClick();
        InnerSettingsActivity taxes = open(settings, InnerSettingsActivity.class);
        // The rate is typed before the VAT choice is made; the wait needs both the stored choice
        // "1" and the loading overlay faded before save is pressed.
        TestBackend.waitFor(() -> input(taxes, "TaxesInfoVATRateKey") != null);
        ((EditText) input(taxes, "TaxesInfoVATRateKey").findViewById(R.id.inputField)).setText("10.00");
        input(taxes, "TaxesInfoVATKey").findViewById(R.id.inputField).performClick();
        chooseItem(0);   // VAT ON
        TestBackend.waitFor(() -> "1".equals(value("taxesSettingsSectionKey", "TaxesInfoVATKey")) && taxes.findViewById(R.id.loadingView).getAlpha() == 0);
        taxes.findViewById(R.id.settingsUpdateButton).performClick();
        TestBackend.waitFor(taxes::isFinishing);
    }

    @Test
    public void aRefusedSectionShowsItsMessageOnTheField() {
        // An invalid email is saved; the section must stay open, toast the missing-information
        // message and flag the email row only.
        MainSettingsActivity settings = openSettings();
        row(settings, "Contact information").performClick();
        InnerSettingsActivity section = open(settings, InnerSettingsActivity.class);
        TestBackend.waitFor(() -> input(section, "contactInfoEmailKey") != null);
        ((EditText) input(section, "contactInfoEmailKey").findViewById(R.id.inputField)).setText("not-an-email");
        section.findViewById(R.id.settingsUpdateButton).performClick();
        TestBackend.waitFor(() -> input(section, "contactInfoEmailKey").findViewById(R.id.warningImageView).getVisibility() == View.VISIBLE);
        assertEquals("Some required information is missing", ShadowToast.getTextOfLatestToast());
        assertFalse(section.isFinishing());
        // The first-name row keeps its warning GONE, so the flag is set per field.
        assertEquals(View.GONE, input(section, "contactInfoFirstNameKey").findViewById(R.id.warningImageView).getVisibility());
    }

    @Test
    public void aProfileNameThatIsEmptyOrUnknownFindsNoPicture() {
        // Built directly with the ids as extras; the first press, with the name field empty, must
        // toast the localised empty-fields message.
        InstagramProfileActivity instagram = Robolectric.buildActivity(InstagramProfileActivity.class,
                new Intent(app, InstagramProfileActivity.class).putExtra("userID", userId).putExtra("agentID", agentId)).setup().get();
        instagram.findViewById(R.id.nextButton).performClick();
        assertEquals(text("newUserEmptyFieldsMessage"), ShadowToast.getTextOfLatestToast());

        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;   // where the search runs
        // The completed-task count before the search; the wait ends once another background task
        // on that pool has completed, taken as the search having run.
        long searched = requests.getCompletedTaskCount();
        ((EditText) instagram.findViewById(R.id.amountEditText)).setText("nosuchshop");
        instagram.findViewById(R.id.nextButton).performClick();
        TestBackend.waitFor(() -> requests.getCompletedTaskCount() > searched);
        // Six seconds of looper time let any delayed step run; afterwards no picture URL may be
        // kept and the activity must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(null, InstagramProfileActivity.imageString);
        assertFalse(instagram.isFinishing());
    }

    @Test
    public void theScannerWithoutTheCameraIsLeftWithBack() {
        // No camera permission is granted here, unlike in scanCard.
        InnerSettingsActivity bank = bankSection();
        input(bank, "bankInfoCivilIDBackKey").findViewById(R.id.inputField).performClick();
        chooseItem(1);
        ScanIt scan = open(bank, ScanIt.class);
        // The request the scanner made on start is kept so the assertion below can check that no
        // newer request replaced it.
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        scan.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{-1, -1});   // refused for good
        org.junit.Assert.assertSame(asked, shadowOf(scan).getLastRequestedPermission());   // not asked again
        // After the refusal, tapping capture and pressing back must still let the scanner close.
        scan.findViewById(R.id.captureButtonTitle).performClick();
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
    }

    @Test
    @Config(shadows = {CameraFrames.class, RotatedBitmaps.class})
    public void anExpiredIdIsRefused() throws Exception {
        // Set for this test only and cleared in finally, so later tests in the same JVM run
        // without it; the scan must end in the ID-expiry toast, with the scanner still open and
        // capture enabled.
        System.setProperty("scanCardExpiry", "31/12/2020");
        try {
            ScanIt scan = scanCard(bankSection(), false);
            TestBackend.waitFor(() -> text("IDExpiryErrorMessage").equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(scan.isFinishing());
            assertTrue(scan.findViewById(R.id.captureButtonTitle).isEnabled());
        } finally {
            System.clearProperty("scanCardExpiry");
        }
    }

    // ------------------------------------------------------------------ helpers

    private MainSettingsActivity openSettings() {
        // Builds the overview in English and waits until the localised account-management row
        // exists, so callers can look up rows at once.
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class,
                new Intent(app, MainSettingsActivity.class).putExtra("lang", "en")).setup().get();
        TestBackend.waitFor(() -> row(settings, text("accountOptionsManage")) != null);
        return settings;
    }

    private InnerSettingsActivity bankSection() {
        // Opens the overview, taps the bank row and returns the section once its back-of-card row
        // exists.
        MainSettingsActivity settings = openSettings();
        row(settings, "Bank information").performClick();
        InnerSettingsActivity bank = open(settings, InnerSettingsActivity.class);
        TestBackend.waitFor(() -> input(bank, "bankInfoCivilIDBackKey") != null);
        return bank;
    }

    /** Opens the scanner from the front- or back-of-card row and shows the camera that side of a card. */
    private ScanIt scanCard(InnerSettingsActivity bank, boolean front) throws Exception {
        // Both sides use item 1 of the row's dialog, which starts ScanIt.
        input(bank, front ? "bankInfoCivilIDFrontKey" : "bankInfoCivilIDBackKey").findViewById(R.id.inputField).performClick();
        chooseItem(1);
        // Camera and storage are granted before ScanIt is built, so it does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScanIt scan = open(bank, ScanIt.class);
        scan.findViewById(R.id.captureButtonTitle).performClick();
        // The preview view is the first child of camera_view; its camera field is the one that
        // preview callbacks go through.
        Camera camera = ((CapturePreview) ((ViewGroup) scan.findViewById(R.id.camera_view)).getChildAt(0)).camera;
        // The frame is sized to the preview size the camera reports, so its byte length matches
        // what NV21 needs for that size.
        shadowOf(camera).invokePreviewCallback(cardFrame(camera.getParameters().getPreviewSize(), front));
        return scan;
    }

    /** An NV21 camera frame, in the sensor's landscape orientation, of a card's front with a face photo or its back printed with lines of an ID's machine-readable zone. */
    private static byte[] cardFrame(Camera.Size size, boolean front) throws Exception {
        int w = size.width, h = size.height;   // the screen shows it turned a quarter clockwise: h wide, w high
        // The card is drawn upright on a white greyscale canvas and later written into the frame
        // turned.
        BufferedImage card = new BufferedImage(h, w, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = card.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, h, w);
        g.setColor(java.awt.Color.BLACK);
        // Bold 20 px monospaced text; the front draws the face picture at (20, 100) scaled to 130
        // by 130, and the back repeats one text line every 36 px from y = 40 while y stays under
        // the card's height w.
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        // face.png: NASA's public-domain astronaut portrait (astronaut.png of Debian's python3-skimage), cropped, grey, 160 px.
        if (front) g.drawImage(javax.imageio.ImageIO.read(SettingsTest.class.getResource("/face.png")), 20, 100, 130, 130, null);
        else for (int y = 40; y < w; y += 36) g.drawString("IDKWT2850617<<<<<<<<", 24, y);
        g.dispose();
        // NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane:
        // a 640 by 480 preview needs 307,200 + 153,600 = 460,800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // Frame pixel (x, y) takes card column h-1-y, row x; for example frame (0, 0) is the
        // card's top-right corner, so turning the frame clockwise restores the card.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) frame[y * w + x] = (byte) card.getRaster().getSample(h - 1 - y, x, 0);
        // Every chroma byte is 128, the neutral value, so the frame carries no colour.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        return frame;
    }

    private InnerSettingsActivity product(Activity invoice) {
        InnerSettingsActivity product = open(invoice, InnerSettingsActivity.class);
        TestBackend.waitFor(() -> input(product, "productNameKey") != null);
        return product;
    }

    /** Builds the activity the given one started last. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Each call consumes the next queued start, so calls must follow the order the activities
        // were started in; the class check fails at once if another activity came first, and
        // setup() takes the new one through to resumed and visible.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The overview row showing this text. */
    private static View row(MainSettingsActivity settings, String title) {
        // Only direct children of settingsLayout are searched, and the matching text field is
        // returned rather than its row; null means no row shows the text yet, which callers use as
        // a not-loaded signal.
        ViewGroup holder = settings.findViewById(R.id.settingsLayout);
        for (int i = 0; i < holder.getChildCount(); i++) {
            TextView field = holder.getChildAt(i).findViewById(R.id.inputField);
            if (field != null && field.getText().toString().equals(title)) return field;
        }
        return null;
    }

    /** The form row of this input key. */
    private static View input(InnerSettingsActivity section, String key) {
        // Rows are matched on their content description; String.valueOf turns a missing
        // description into "null", so such rows are skipped, and the whole row is returned so
        // callers can reach its inputField or warningImageView.
        ViewGroup holder = section.findViewById(R.id.settingsLayout);
        for (int i = 0; i < holder.getChildCount(); i++)
            if (key.equals(String.valueOf(holder.getChildAt(i).getContentDescription()))) return holder.getChildAt(i);
        return null;
    }

    private static void chooseItem(int position) {
        // The cast fails unless the latest dialog is an AlertDialog; the position also serves as
        // the item id, and idling the main looper afterwards runs whatever the click posted, such
        // as starting the next activity or dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(String key) {
        // Resolves a localisation key to its English text with the app's helper, so assertions do
        // not hard-code wording.
        return NetworkUtil.getLocalisedString("en", key, app);
    }

    /** A picture the gallery hands back (a plain path: Robolectric's ImageView decodes no content or file URI). */
    private Uri picture(int color) throws Exception {
        // A 40 by 40 single-colour bitmap is written as JPEG at quality 90 into the cache
        // directory; the colour in the file name keeps the green, blue and red pictures apart, and
        // a colour with the top bit set gives a negative number there.
        int[] pixels = new int[40 * 40];
        Arrays.fill(pixels, color);
        Bitmap bitmap = Bitmap.createBitmap(pixels, 40, 40, Bitmap.Config.ARGB_8888);
        File file = new File(app.getCacheDir(), "picked" + color + ".jpg");
        try (FileOutputStream jpeg = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        }
        // The URI carries only the path, with no scheme; the supplier registered on the shadow
        // resolver lets openInputStream read the file, opening a new stream each time it is asked.
        Uri uri = Uri.parse(file.getPath());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    private JsonObject overview() {
        // Posts the ids to the overview endpoint; the logo test polls this until logoUrl changes.
        return call(backend.buiregBase() + "/BusinessSettings/GetBusinessSettingsOverview", ids(""));
    }

    private String value(String sectionKey, String inputKey) {
        // Only the first section of the details answer is searched; null means no input there has
        // that key.
        JsonObject details = call(backend.buiregBase() + "/BusinessSettings/GetBusinessSettingsDetails", ids(",\"section_key\":\"" + sectionKey + "\""));
        for (com.google.gson.JsonElement e : details.getAsJsonArray("sections").get(0).getAsJsonObject().getAsJsonArray("inputs"))
            if (e.getAsJsonObject().get("inputKey").getAsString().equals(inputKey)) return e.getAsJsonObject().get("value").getAsString();
        return null;
    }


    private String ids(String more) {
        // The extra text is pasted before the closing brace without escaping, so it must be empty
        // or begin with a comma: ids(",\"section_key\":\"s\"") gives
        // {"user_id":"…","agent_id":"…","section_key":"s"}.
        return "{\"user_id\":\"" + userId + "\",\"agent_id\":\"" + agentId + "\"" + more + "}";
    }

    private String backendText(String path) throws Exception {
        // A plain GET on a path under buiregBase, returning the whole body decoded as UTF-8.
        try (InputStream in = new URL(backend.buiregBase() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject call(String url, String body) {
        try {
            // Setting doOutput makes HttpURLConnection send the JSON body as a POST; reading the
            // response throws for an error status, and that failure, like an answer that is not a
            // JSON object, is rethrown as IllegalStateException.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera's JPEG encoder (YuvImage has no Robolectric shadow): NV21 luminance to a grey picture. */
    @Implements(YuvImage.class)
    public static class CameraFrames {
        /**
         * The YuvImage being encoded; its data and width locate each sample.
         */
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect area, int quality, OutputStream stream) {
            // Only the luminance plane is read, so the picture is grey; sample (x, y) of the area
            // sits at (top + y) * width + left + x, so an area starting at left 10, top 5 in a
            // 640-wide frame begins at byte 3,210, and the result is whatever Bitmap.compress
            // returns.
            byte[] yuv = image.getYuvData();
            int[] pixels = new int[area.width() * area.height()];
            for (int y = 0; y < area.height(); y++)
                for (int x = 0; x < area.width(); x++) {
                    int l = yuv[(area.top + y) * image.getWidth() + area.left + x] & 0xff;
                    pixels[y * area.width() + x] = Color.rgb(l, l, l);
                }
            return Bitmap.createBitmap(pixels, area.width(), area.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /** Robolectric's legacy bitmaps keep no pixels through a turning matrix; this one turns them. */
    @Implements(Bitmap.class)
    public static class RotatedBitmaps extends ShadowLegacyBitmap {
        /**
         * A missing or identity matrix is left to the legacy shadow; otherwise the output size is
         * the source rectangle's bounds after the matrix, and each output pixel centre is mapped
         * back through the inverse matrix to pick the source pixel it falls on, without filtering.
         */
        @Implementation
        protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
            if (m == null || m.isIdentity()) return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
            RectF bounds = new RectF(0, 0, width, height);
            m.mapRect(bounds);
            Matrix back = new Matrix();
            m.invert(back);
            int w = Math.round(bounds.width()), h = Math.round(bounds.height());
            int[] pixels = new int[w * h];
            float[] p = new float[2];
            // For a quarter turn (x, y) to (-y, x) of a 100 by 50 area, the bounds run from -50 to
            // 0 across and 0 to 100 down, giving 50 by 100; output (0, 0) samples (-49.5, 0.5),
            // which maps back to (0.5, 49.5), source pixel (0, 49).
            for (int dy = 0; dy < h; dy++)
                for (int dx = 0; dx < w; dx++) {
                    p[0] = dx + bounds.left + 0.5f;
                    p[1] = dy + bounds.top + 0.5f;
                    back.mapPoints(p);
                    int sx = (int) Math.floor(p[0]), sy = (int) Math.floor(p[1]);
                    // Pixels whose centre maps outside the rectangle stay 0, fully transparent; x
                    // and y place the rectangle inside the source.
                    if (sx >= 0 && sy >= 0 && sx < width && sy < height) pixels[dy * w + dx] = source.getPixel(x + sx, y + sy);
                }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        }
    }
}
