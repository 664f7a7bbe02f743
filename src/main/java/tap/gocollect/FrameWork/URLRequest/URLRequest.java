/*
 * Performs one HTTP call per instance as an AsyncTask started from its constructor, then reports
 * to a delegate. doInBackground opens the connection, picks POST when form data or the POST flag
 * is present and GET otherwise, writes any body, reads the response text and records either that
 * text or an exception in fields. onPostExecute then reads those fields on the main thread and
 * calls the delegate's success or failure method. The progress method is called from the
 * background thread while the body is read. Because each constructor already starts the task, an
 * instance cannot be reconfigured or run a second time.
 */
package tap.gocollect.FrameWork.URLRequest;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import tap.gocollect.Helpers.D;
import tap.gocollect.Helpers.lo;

public class URLRequest extends AsyncTask {

    private String mURLString;
    private ContentValues mPostData;
    private URLRequestDelegate mDelegate;
    /**
     * Stays null until a 200 response body is read; the success method is called only when it is
     * non-null and no exception was recorded.
     */
    private String mResponseData = null;
    private String mMethod = null;
    private String mPostDataString = null;
    private HashMap<String, String> mHeaders;
    private boolean mIsPost = false;

    /**
     * With non-null form data this sends a POST; with null it sends a GET.
     */
    public URLRequest(String p_urlString, ContentValues p_postData, URLRequestDelegate p_delegate) {
        mURLString = p_urlString;
        mPostData = p_postData;
        mDelegate = p_delegate;

        this.execute();
    }

    public URLRequest(String p_urlString, ContentValues p_postData, URLRequestDelegate p_delegate, String p_method) {
        mURLString = p_urlString;
        mPostData = p_postData;
        mDelegate = p_delegate;
        mMethod = p_method;

        this.execute();
    }

    /**
     * p_method must not be null; "post" in any letter case sets mIsPost, and any other text leaves
     * the method decided by whether form data is given.
     */
    public URLRequest(String p_urlString, ContentValues p_postData, HashMap<String, String> p_hashMap, URLRequestDelegate p_delegate, String p_method) {
        mURLString = p_urlString;
        mPostData = p_postData;
        mDelegate = p_delegate;
        mMethod = p_method;
        mHeaders = p_hashMap;

        if (p_method.equalsIgnoreCase("post"))
            mIsPost = true;

        this.execute();
    }

    /**
     * Sends p_postDataString as a JSON body when p_method is "post" in any case; otherwise the
     * request is a GET and the string is not sent.
     */
    public URLRequest(String p_urlString, String p_postDataString, HashMap<String, String> p_hashMap, URLRequestDelegate p_delegate, String p_method) {
        mURLString = p_urlString;
        mPostDataString = p_postDataString;
        mDelegate = p_delegate;
        mMethod = p_method;
        mHeaders = p_hashMap;

        if (p_method.equalsIgnoreCase("post"))
            mIsPost = true;

        execute();
    }

    /**
     * Here the POST choice comes from p_isPost; a null Boolean throws NullPointerException when
     * unboxed.
     */
    public URLRequest(String p_urlString, String p_postDataString, URLRequestDelegate p_delegate, String p_method, Boolean p_isPost) {
        mURLString = p_urlString;
        mPostDataString = p_postDataString;
        mDelegate = p_delegate;
        mIsPost = p_isPost;
        mMethod = p_method;

        execute();
    }

    /**
     * The constructors call this no-argument overload, which runs the task on D.threadPoolExecutor
     * instead of the executor AsyncTask.execute would use.
     */
    public void execute() {
        this.executeOnExecutor(D.threadPoolExecutor);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            URL url = new URL(mURLString);

            String responseData = "";

            // Create connection
            HttpURLConnection myConnection = (HttpURLConnection) url.openConnection();

            myConnection.setDoInput(true);
            // Each timeout is 60 seconds, so a stalled request can take up to about two minutes
            // before the IOException path runs.
            myConnection.setReadTimeout(60000 /*milliseconds*/);
            myConnection.setConnectTimeout(60000 /* milliseconds */);

            // Caller headers are set first, so the JSON Content-Type below replaces a
            // caller-supplied one.
            if (mHeaders != null) {
                Set<String> keys = mHeaders.keySet();
                for (String key : keys)
                    myConnection.setRequestProperty(key, mHeaders.get(key));
            }

            if (mPostData != null || mIsPost) {

                myConnection.setRequestMethod("POST");

                // The constructors set either form data or a string body, never both, so this
                // header is set only when the JSON string is the body.
                if (mPostDataString != null && !mPostDataString.isEmpty())
                    myConnection.setRequestProperty("Content-Type", "application/json");

                myConnection.setDoOutput(true);

                OutputStream dos = myConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dos, "UTF-8"));

                // Form data is written URL-encoded by getPostDataString; with a null or empty
                // string body the POST goes out with nothing written.
                if (mPostData != null)
                    writer.write(this.getPostDataString(mPostData));
                else if (mPostDataString != null && !mPostDataString.isEmpty())
                    writer.write(mPostDataString);


                writer.flush();
                writer.close();
                dos.close();
            } else {
                try {
                    myConnection.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
            }

            // getResponseCode sends the request and waits for the status line.
            int responseCode = myConnection.getResponseCode();

            lo.g("Logout: requestUrl: " + mURLString + ", responseCode: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Let's read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));

                String line = "";
                try {
                    // Lines are joined without their line breaks, so a body of "a\nb" arrives as
                    // "ab".
                    while ((line = br.readLine()) != null) {
                        responseData += line;
                        // The integer division happens before the float conversion, so progress is
                        // 0 below 600000 characters, 1 from 600000, 2 from 1200000, and so on.
                        float progress = responseData.length() / 600000;

                        mDelegate.URLRequestProgressForUrlwithError(mURLString, (int) progress);
                    }
                } finally {
                    br.close();
                }

                lo.g("Logout: requestUrl: " + mURLString + ", responseIf200: " + responseData);
                mResponseData = responseData;

            } else {

                // The body is read here only for logging; a non-200 status always ends as a
                // failure with "URLRequestEmptyResponse".
                BufferedReader in = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));

                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        responseData += line;
                    }
                } finally {
                    in.close();
                }

                lo.g("Logout: requestUrl: " + mURLString + ", responseIfNOT200: " + responseData);

                mResponseData = null;
                exception = new Exception("URLRequestEmptyResponse");
            }

            // A 200 reply with an empty body is also reported as a failure.
            if (mResponseData != null && mResponseData.isEmpty()) {
                exception = new Exception("URLRequestEmptyResponse");
            }


        } catch (IOException exc) {
            lo.g("Logout: requestUrl: " + mURLString + ", exception: " + exc);
            exception = exc;
        }
        return null;
    }

    /**
     * Written in doInBackground and read in onPostExecute; any non-null value turns the outcome
     * into a failure callback.
     */
    Exception exception = null;

    @Override
    protected void onPostExecute(Object result) {


        if (exception != null) {
            // Exceptions without a message, or whose message contains "to resolve host", get a
            // fixed message instead of the class name and text.
            if (exception.getMessage() != null && !exception.getMessage().contains("to resolve host")) {

                mDelegate.URLRequestFailForUrlwithError(mURLString, exception.getClass().toString() + "  " + exception.getLocalizedMessage());

                lo.g("Logout: requestUrl: " + mURLString + ", URLRequestFailForUrlwithError exception");
            } else {
                mDelegate.URLRequestFailForUrlwithError(mURLString, "Нет интренет подключения");

                lo.g("Logout: requestUrl: " + mURLString + ", URLRequestFailForUrlwithError noInternet");
            }
        } else {
            if (mResponseData != null) {
                mDelegate.URLRequestSuccessForUrlandResponseData(mURLString, mResponseData);

                lo.g("Logout: requestUrl: " + mURLString + ", URLRequestSuccessForUrlandResponseData");
            }
        }

    }

    /**
     * The second argument of the progress callback carries the progress value, despite the callback's name.
     */
    public interface URLRequestDelegate {
        void URLRequestProgressForUrlwithError(String url, int progress);

        void URLRequestSuccessForUrlandResponseData(String url, String response);

        void URLRequestFailForUrlwithError(String url, String error);

    }

    public ContentValues getPostData() {
        return this.mPostData;
    }

    /**
     * Lists the URL, form data and response text; a string body is not included.
     */
    public String URLRequestDescription() {
        return "{ \n" +
                "URL - " + mURLString + " \n" +
                "postData - " + mPostData + " \n" +
                "responseData - " + mResponseData + " \n" +
                "}";
    }

    /**
     * Builds key=value pairs joined by "&", each part URL-encoded as UTF-8, e.g. a="1" and b="x y"
     * give "a=1&b=x+y"; a null value gives "key=", and pair order follows keySet.
     */
    private String getPostDataString(ContentValues params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (String key : params.keySet()) {

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            if (params.getAsString(key) != null)
                result.append(URLEncoder.encode(params.getAsString(key), "UTF-8"));
        }
        return result.toString();
    }
}
