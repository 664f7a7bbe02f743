/*
 * Shows a list of JSON objects passed through the intent and returns the one the user taps. The
 * caller supplies the array as a JSON string, plus the field names to read for each row's title,
 * image and code, and a localization key for the window title. Each array element becomes a
 * FillingObject rendered by PopupListArrayAdapter. A tap sends the chosen object's JSON back with
 * RESULT_OK and closes the screen.
 */
package tap.gocollect;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopUPSelection extends ListActivity {
    private String currentLanguage;

    /**
     * Parsed array from the givenDataSource extra; the key fields below name which properties of
     * each element hold the title, image and code.
     */
    public JSONArray givenDataSource;
    public String givenDataSourceTitle;
    public String givenDataSourceImage;
    public String givenDataSourceKey;
    public String givenDataSourceViewTitleKey;

 @Override
    protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     SharedPreferences sharedPreferences = getSharedPreferences("collectPreferences", MODE_PRIVATE);
     currentLanguage = sharedPreferences.getString("lang", "en");

     //get passed json array and turn it to it's original form
     givenDataSourceKey = getIntent().getStringExtra("givenDataSourceKey");
     givenDataSourceTitle = getIntent().getStringExtra("givenDataSourceTitle");
     givenDataSourceImage = getIntent().getStringExtra("givenDataSourceImage");
     givenDataSourceViewTitleKey = getIntent().getStringExtra("givenDataSourceViewTitleKey");
     JSONArray source;
     // A missing or malformed array leaves givenDataSource empty.
     try { source = new JSONArray(getIntent().getStringExtra("givenDataSource")); }
     catch (Exception e) { source = new JSONArray(); e.printStackTrace(); }
     givenDataSource = source;

     // The window title is the localized text for givenDataSourceViewTitleKey, wrapped in HTML so
     // it renders in red.
     String str = "<font color='#FF0031' style='text-align:center;font-size:16px;'>" + NetworkUtil.getLocalisedString(currentLanguage, givenDataSourceViewTitleKey, this) + "</font>";
     setTitle(Html.fromHtml(str));

     // When the theme has a title divider, it gets a color with zero alpha, which makes it
     // transparent.
     int dividerId     = this.getResources().getIdentifier( "android:id/titleDivider", null, null );
     View divider = findViewById( dividerId );
     if (divider != null) {
         divider.setBackgroundColor(0x00FF0031);
     }

     // Restyles the platform title view if one exists: 146 pixels high, in the language's font,
     // with 18 sp text.
     int id = getResources().getIdentifier("title", "id", "android");
     View titleView       = findViewById( id );
     Typeface font = currentLanguage.equals("ar") ? Typeface.createFromAsset(getAssets(),"fonts/neue-helvetica-arabic-45-light-arabic.ttf") : Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeue-Light.otf");
     if (titleView != null) {
         ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
         layoutParams.height = 146;
         TextView title = (TextView) titleView;
         title.setTypeface(font);
         title .setTextSize(18);
     }

     //create the filling object
     List<PopUPSelection.FillingObject> list = new ArrayList<>();
     // Elements that are not JSON objects throw and are skipped, so the list can be shorter than
     // the array.
     for (int i = 0; i < givenDataSource.length(); i++) {
         try {
            list.add(new PopUPSelection.FillingObject(givenDataSourceTitle, givenDataSourceImage,givenDataSourceKey, givenDataSource.getJSONObject(i)));
         } catch (Exception e) {
         }
     }
     //create Adapter
     final PopupListArrayAdapter adapter = new PopupListArrayAdapter(this, list);
     //Assign Adapter to the List

     setListAdapter(adapter);
     //React when any Listitem is Clicked
     getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
             // Returns the tapped element as a JSON string under selectedObject and echoes
             // givenDataSourceKey as objectKey, so the caller can tell which selection this
             // answers.
             try {
                 JSONObject obj = adapter.getItem(i).jsonObject;

                 Intent data = new Intent();
                 data.putExtra("selectedObject", obj.toString());
                 data.putExtra("objectKey", givenDataSourceKey);
                 setResult(RESULT_OK, data);
                 finish();
             } catch (Exception e) { }
         }
     });
 }

    /**
     * Row model holding one JSON element and the field names to read from it.
     */
    public class FillingObject {
        private String codeKey;
        private String titleKey;
        private String imageKey;
        private JSONObject jsonObject;

        public FillingObject(String titleKey, String imageKey, String codeKey, JSONObject jsonObject) {
            super();
            this.codeKey = codeKey;
            this.titleKey = titleKey;
            this.imageKey = imageKey;
            this.jsonObject = jsonObject;
        }


        /**
         * Each getter reads its field as a string and yields an empty string when the field is
         * missing or unreadable.
         */
        public String getTitle() {
            try { return jsonObject.getString(this.titleKey); } catch (Exception e) {return ""; }
        }

        public String getImageURL() {
            try { return jsonObject.getString(this.imageKey); } catch (Exception e) {return ""; }
        }

        public String getCode() {
            try { return jsonObject.getString(this.codeKey); } catch (Exception e) {return ""; }
        }
    }

}
