/*
 * Maps an invoice JSON payload, read by Gson into this class and its nested types, onto the legacy
 * response dictionaries the rest of the app reads. getTrackingDict is the entry point for raw
 * bytes. It tries to read an invoice and turn its track activities into a "BillActions" array, and
 * falls back to reading the same bytes as a ResponseError. transformToOldStructure builds a
 * "billDetails" object from the invoice, customer, order and track, using getDate, getAmountValue
 * and getTotalReminders for the derived values. The language for localised strings and amount
 * formatting comes from the "currentLang" system property, defaulting to "EN".
 */
package tap.gocollect.AuthFlow;

import android.content.Context;
import android.text.format.DateUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.NetworkUtil;

public class InvoiceResponse implements Serializable {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("object")
    @Expose
    private String object;

    @SerializedName("invoice_number")
    @Expose
    private String invoiceNumber;

    @SerializedName("merchant_id")
    @Expose
    private String merchantId;

    @SerializedName("status")
    @Expose
    private Status status;

    @SerializedName("mode")
    @Expose
    private String mode;

    @SerializedName("draft")
    @Expose
    private Boolean draft;

    private List<Transaction> transactions;

    private Notifications notifications;

    @SerializedName("customer")
    @Expose
    private Customer customer;

    @SerializedName("order")
    @Expose
    private Order order;

    private Merchant user;

    @SerializedName("due")
    @Expose
    private Long due;

    @SerializedName("expiry")
    @Expose
    private Long expiry;

    @SerializedName("currency")
    @Expose
    private String currency;

    @SerializedName("amount")
    @Expose
    private Double amount;

    @SerializedName("frequency")
    @Expose
    private String frequency;

    @SerializedName("description_id")
    @Expose
    private String invoiceDescriptionId;

    @SerializedName("description")
    @Expose
    private String invoiceDescription;

    /**
     * getDate reads this as seconds since the epoch (it multiplies by 1000), while
     * Activity.getDateValue reads Activity.created as milliseconds.
     */
    @SerializedName("created")
    @Expose
    private Long created;

    @SerializedName("updated")
    @Expose
    private Long updated;

    private String invoiceLegacyId;

    @SerializedName("track")
    @Expose
    private Track track;

    private Charge charge;

    @SerializedName("retry_for_captured")
    @Expose
    private Boolean retryForCaptured;

    @SerializedName("url")
    @Expose
    private String url;

    private Redirect redirect;

    @SerializedName("reference")
    @Expose
    private Reference reference;

    @SerializedName("metadata")
    @Expose
    private Map<String,String> metadata;

    @SerializedName("lang_code")
    @Expose
    private String langCode;

    @SerializedName("api_version")
    @Expose
    private String apiVersion;

    @SerializedName("savecard")
    @Expose
    private Boolean saveCard;

    private Long grace;

    @SerializedName("method")
    @Expose
    private String method;

    /**
     * Both transform methods assign this from their argument, and getTrackingDict passes the
     * deserialized instance's value back into transformTrackToOldStructure.
     */
    Context _context;

    /**
     * Returns "Today", "Yesterday" or a dd/MM/yyyy date for the creation time. When created is
     * null it uses the current time, so a missing timestamp reads as "Today".
     */
    public String getDate(){
        Date date = new Date();
        if (created != null) {
            date = new Date(created * 1000);
        }

        // Adding one day to a time from yesterday lands it in today, so the second check catches
        // yesterday; e.g. 23:00 yesterday plus 24 h is 23:00 today.
        if (DateUtils.isToday(date.getTime()))
        {
           return "Today";
        }
        else if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) // created yesterday
        {
            return "Yesterday";
        }
        else {
            // Older dates use the device's default locale and time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            return simpleDateFormat.format(date);
        }
    }

    /**
     * Keeps only activities whose type name contains "REMIND", and among the Status constants only
     * REMINDED matches. A null track gives an empty list. Any exception while filtering, such as a
     * null activity list or an activity with no type, is swallowed and also gives an empty list,
     * because reminders is replaced only on success.
     */
    public List<InvoiceResponse.Activity> getTotalReminders(){
        List<Activity> reminders = new ArrayList<Activity>();
        try{
            if(this.track != null) {
                reminders = this.track.activity.stream()
                                             .filter((a) -> a.type.toString().toUpperCase().contains("REMIND"))
                                             .collect(Collectors.toList());
            }
        }catch (Exception ex){

        }
        return reminders;
    }

    /**
     * Formats amount as currency text. A null amount returns the string "null" from
     * String.valueOf, not a null reference.
     */
    public String getAmountValue(){
        String lang = "EN";
        if(System.getProperty("currentLang") != null){
            lang = System.getProperty("currentLang");
        }
        if(amount != null) {
            // When java.version starts with "15", the locale comes from the language code and the
            // currency from that locale. Otherwise the default locale's format is used with the
            // currency set to this.currency, so a null or unrecognised code makes
            // Currency.getInstance throw.
            if (System.getProperty("java.version").startsWith("15")) {
                return NumberFormat.getCurrencyInstance(new Locale(lang))
                        .format(this.amount);
            } else {
                NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setCurrency(Currency.getInstance(this.currency));
                return format.format(amount);
            }
        }
        else
            return String.valueOf(amount);
    }

    /**
     * Wraps the track's activities as "BillActions" in the legacy success envelope (ResponseCode
     * 0, Response.Code 0). A null track throws here, and getTrackingDict then tries the bytes as
     * an error payload.
     */
    public JSONObject transformTrackToOldStructure(Context context){
        _context = context;
        JSONObject jResponse = new JSONObject();
        try {
            jResponse.put("ResponseMessage", "Success");
            jResponse.put("ResponseCode", 0);
            JSONObject jResponseInner = new JSONObject();

            jResponseInner.put("Message", "Success");
            jResponseInner.put("Code", 0);

            jResponse.put("Response", jResponseInner);

            jResponse.put("BillActions",this.track.transformToOldStructure());

        }catch (JSONException ex){
            // JSONException is checked, so it is rethrown unchecked and the method declares no
            // throws.
            throw new RuntimeException(ex);
        }
        System.out.println("dict of track" + jResponse);
        return jResponse;
    }

    /**
     * Builds the legacy bill-details response: the same success envelope as
     * transformTrackToOldStructure plus a "billDetails" object filled from this invoice.
     */
    public JSONObject transformToOldStructure(Context context){
        this._context = context;
        JSONObject jResponse = new JSONObject();

        String currentLang = "EN";
        if(System.getProperty("currentLang") != null){
            currentLang = System.getProperty("currentLang");
        }

        try {
            jResponse.put("ResponseMessage", "Success");
            jResponse.put("ResponseCode", 0);

            JSONObject jResponseInner = new JSONObject();
            jResponseInner.put("Message", "Success");
            jResponseInner.put("Code", 0);
            jResponse.put("Response", jResponseInner);

            JSONObject jBillDetails = new JSONObject();
            jBillDetails.put("ID", this.id);
            jBillDetails.put("Date", this.getDate());
            jBillDetails.put("CurrencyCode", this.currency);
            jBillDetails.put("Amount", this.getAmountValue());
            jBillDetails.put("InvoiceNo", this.invoiceNumber);
            // Only the numeric discount value is carried over; the discount type is not included.
            jBillDetails.put("Discount", this.order.discount != null ? this.order.discount.value : null);
            jBillDetails.put("Description", this.invoiceDescription);
            jBillDetails.put("Link", this.url);
            // getTotalReminders rebuilds the list on each call. LastRemindedOn takes the last
            // reminder in track order and formats it as a date only.
            jBillDetails.put("TotalReminders", this.getTotalReminders().size());
            jBillDetails.put("LastRemindedOn", this.getTotalReminders().isEmpty() ? "" : this.getTotalReminders().get(this.getTotalReminders().size() - 1).getDateValue("dd/MM/yyyy"));
            jBillDetails.put("Status", this.status != null ? this.status.getStatusValue() : null);
            // The localisation key is "StatusID_" plus the numeric status code, e.g. PAID gives
            // "StatusID_7" and a missing status gives "StatusID_0".
            jBillDetails.put("StatusDesc", NetworkUtil.getLocalisedString(currentLang.toLowerCase(),"StatusID_"+(this.status != null ? this.status.getStatusValue() : 0),context));
            jBillDetails.put("Email", this.customer != null ? this.customer.email : null);
            jBillDetails.put("Mobile", this.customer != null ? this.customer.getPhoneNumber() : null);
            // Each item becomes a legacy dictionary through Item.getDict.
            jBillDetails.put("Items", this.order != null ? new JSONArray(this.order.items.stream().map(itm -> itm.getDict()).collect(Collectors.toList())) : null);

            // In org.json, putting a null value removes the key. The null entries in this block
            // therefore leave those keys out, while non-null constants such as OnHold "0" and
            // SortID 1 are always present.
            jBillDetails.put("MerchantLink", null);
            jBillDetails.put("ExpectedSettleDate", null);
            jBillDetails.put("SettledDate", null);
            jBillDetails.put("OnHold", "0");
            jBillDetails.put("SettledDescription", "");
            jBillDetails.put("SortID", 1);
            jBillDetails.put("Slr_RefID", "");
            jBillDetails.put("CstID", 0);
            jBillDetails.put("SalesID", null);
            jBillDetails.put("AuthCode", null);
            jBillDetails.put("ReceiptNumber", null);
            jBillDetails.put("Reference", this.reference != null ? this.reference.invoice : null);
            // The tax list is serialized with Gson and reparsed, so each tax appears with its Gson
            // field names (description, id, name, rate).
            jBillDetails.put("Tax", this.order.tax != null ? new JSONArray(new Gson().toJson(this.order.tax)) : null);
            jBillDetails.put("Metadata", this.metadata != null ? new JSONObject(this.metadata) : null);

            String lang_slug = currentLang.toLowerCase();
            // The localised template uses "%@" placeholders, which are turned into "%s" so
            // String.format can fill them. The arguments are the customer name, an empty string,
            // the formatted amount, and a literal "%s" that stays in the output for a later fill.
            String shareText = NetworkUtil.getLocalisedString(lang_slug,"shareMessage",context).replace("%@","%s");
            jBillDetails.put("ShareText", String.format(shareText,(this.customer != null ? this.customer.getName() : ""),"",(this.getAmountValue() != null ? this.getAmountValue() : ""),"%s"));

            jResponse.put("billDetails", jBillDetails);
        } catch(JSONException ex){
            throw new RuntimeException(ex);
        }
        System.out.println("dict of oldd" + jResponse);

        return jResponse;
    }

    /**
     * Parses raw response bytes into a legacy dictionary, first as an invoice whose track becomes
     * BillActions and then, if that throws for any reason, as a ResponseError. The second
     * exception is printed and rethrown only when both attempts fail.
     */
    public static JSONObject getTrackingDict(byte[] dataFile) throws Exception {
        // This first block only logs. Its JSONObject result is discarded and every exception is
        // caught and printed, so it does not change what is returned.
        try {
            JSONObject jResp = new JSONObject();
            ObjectMapper mapper = new ObjectMapper();
            jResp = mapper.readValue(dataFile, new TypeReference<JSONObject>(){});
            System.out.println(jResp);
            String text =  new String(dataFile,StandardCharsets.UTF_8);
            System.out.println(text);
        }catch(Exception ex){
            System.out.println(ex.getMessage());
        }
        try{
            JSONObject jResp;
            // Gson reads the fields by their @SerializedName names and ignores unknown ones, so
            // extra server fields do not send a valid invoice into the error fallback.
            InvoiceResponse invResp = new Gson().fromJson(new String(dataFile, StandardCharsets.UTF_8), InvoiceResponse.class);
            // Any exception from the parse or the transform, including one from a null track,
            // moves on to the error parse below.
            jResp = invResp.transformTrackToOldStructure(invResp._context);
            return jResp;
        }catch (Exception ex1){
            try{
                JSONObject jResp;
                // The same bytes are read as an error payload. A non-error shape, or an empty
                // errors list, throws from fromJson or transformToOldStructure and is rethrown
                // below.
                ResponseError invResp = new Gson().fromJson(new String(dataFile, StandardCharsets.UTF_8), ResponseError.class);
                jResp = invResp.transformToOldStructure();
                return jResp;
            }catch (Exception ex2){
                System.out.println(ex2.getMessage());
                throw ex2;
            }
        }
    }
    


    class Redirect{

        private String url;

    }
    class Charge{

        private Receipt receipt;

    }


    class Receipt{

        private Boolean email;

        private Boolean sms;

    }
   class Notifications{
        private List<String> channels;
        private Boolean dispatch;
    }

    /**
     * Of these fields, transformToOldStructure reads only items, tax and discount.
     */
    class Order{

        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("api_version")
        @Expose
        private String apiVersion;

        @SerializedName("object")
        @Expose
        private String object;

        @SerializedName("live_mode")
        @Expose
        private Boolean liveMode;

        @SerializedName("merchant_id")
        @Expose
        private String merchantId;

        @SerializedName("amount")
        @Expose
        private Double amount;

        @SerializedName("items")
        @Expose
        private List<Item> items;

        @SerializedName("tax")
        @Expose
        private List<Tax> tax;

        @SerializedName("discount")
        @Expose
        private Discount discount;

        @SerializedName("itemAmount")
        @Expose
        private Double itemAmount;

        @SerializedName("currency")
        @Expose
        private String currency;

        @SerializedName("status")
        @Expose
        private String status;

        @SerializedName("created")
        @Expose
        private Long created;

    }
    
    class Metadata{
        @SerializedName("productID1")
        @Expose
        private String productID1;

        @SerializedName("productID2")
        @Expose
        private String productID2;
    }

    /**
     * Maps each status name in the JSON to the numeric code the legacy format uses, e.g.
     * "REMINDED" gives 14. Declaration order does not follow the codes, so ordinal() does not
     * match them; statusValue carries the legacy number.
     */
    enum Status {
        PAID(7),
        DELETED(10),
        SAVED(11),
        CREATED(1),
        UPDATED(12),
        SCHEDULED(13),
        DELIVERED(2),
        VIEWED(3),
        REMINDED(14),
        CANCELLED(8),
        REFUNDED(9),
        EXPIRED(15),
        PAYMENT_ATTEMPT(5),
        POSTED(4);

        private final int statusValue;

        Status(int statusValue) {
            this.statusValue = statusValue;
        }

        public int getStatusValue() {
            return statusValue;
        }
    }

    class Tax{

        @SerializedName("description")
        @Expose
        private String description;

        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("name")
        @Expose
        private String name;

        /**
         * The rate is read with the same type/value shape as Discount.
         */
        @SerializedName("rate")
        @Expose
        private Discount rate;

    }

    class Item{

        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("name")
        @Expose
        private String name;

        @SerializedName("amount")
        @Expose
        private Double amount;

        @SerializedName("quantity")
        @Expose
        private Integer quantity;

        @SerializedName("currency")
        @Expose
        private String currency;

        @SerializedName("product_id")
        @Expose
        private String productId;

        private String itemDescription;

        /**
         * Renames fields to legacy keys, e.g. id becomes itemID and amount becomes product_price.
         * itemDescription is not included, and org.json leaves out null fields.
         */
        public JSONObject getDict(){
            JSONObject jItem = new JSONObject();
            try {
                jItem.put("itemID", this.id);
                jItem.put("quantity", this.quantity);
                jItem.put("product_id", this.productId);
                jItem.put("product_price", this.amount);
                jItem.put("name", this.name);
                jItem.put("currency_code", this.currency);
            }catch (JSONException ex){
                throw new RuntimeException(ex);
            }
            return jItem;
        }
    }

    class Discount{

        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("value")
        @Expose
        private Double value;

    }

    class Customer{

        @SerializedName("first_name")
        @Expose
        private String firstName;

        @SerializedName("last_name")
        @Expose
        private String lastName;

        @SerializedName("phone")
        @Expose
        private Phone phone;

        @SerializedName("email")
        @Expose
        private String email;

        public String getName(){
            // Missing parts become empty strings, so a customer with neither name yields a single
            // space.
            return (this.firstName != null ? this.firstName : "") + " " + (this.lastName != null ? this.lastName : "");
        }

        public String getPhoneNumber(){
            // Joins country code and number with no separator, e.g. "965" and "5551234" give
            // "9655551234". With no phone the result is empty.
            return (this.phone != null ? this.phone.countryCode : "") + (this.phone != null ? this.phone.number : "");
        }

    }

    class Phone implements Serializable{

        @SerializedName("country_code")
        @Expose
        private String countryCode;

        @SerializedName("number")
        @Expose
        private String number;

    }

    class Merchant{
        @SerializedName("merchant_id")
        @Expose
        private String id; // Not in use
    }
    class Transaction{
        private String id;
        private Double amount;
    }

    class Track{

        @SerializedName("object")
        @Expose
        private String object;

        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("status")
        @Expose
        private String status;

        @SerializedName("updated")
        @Expose
        private Long updated;

        @SerializedName("activity")
        @Expose
        private List<Activity> activity;

        /**
         * Each activity becomes a legacy object through Activity.transformToOldStructure. A null
         * list gives an empty array, not an error.
         */
        public JSONArray transformToOldStructure(){
            System.out.println("activity>>" + this.activity);
            JSONArray jTrackArr;

            if(this.activity != null) {
                jTrackArr = new JSONArray(this.activity.stream().map(act -> act.transformToOldStructure()).collect(Collectors.toList()));
            }else{
                jTrackArr = new JSONArray();
            }
            return jTrackArr;
        }

    }
    class Activity{

        @SerializedName("object")
        @Expose
        private String object;

        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("type")
        @Expose
        private Status type;

        @SerializedName("created")
        @Expose
        private Long created;

        private Integer date;

        /**
         * Treats created as milliseconds since the epoch and formats it in English with the
         * device's default time zone. A null created fails when it is unboxed.
         */
        public String getDateValue(String format){

            System.out.println("created>>>" + this.created);
            Date date = new Date(this.created);
            // format of the date
            SimpleDateFormat jdf = new SimpleDateFormat(format, Locale.ENGLISH);
            jdf.setTimeZone(TimeZone.getDefault());
            return jdf.format(date);

        }

        public JSONObject transformToOldStructure(){

            String currentLang = "EN";

            if(System.getProperty("currentLang") != null){
                currentLang = System.getProperty("currentLang");
            }

            JSONObject jTrack = new JSONObject();
            // An activity without a type gets Status 4 and no Name.
            System.out.println(this.type != null ? this.type.getStatusValue() : 4);
            System.out.println("date val" + this.getDateValue("dd/MM/yyyy HH:mm"));
            try {
                jTrack.put("Status", this.type != null ? this.type.getStatusValue() : 4);
                // Name is the constant's name, e.g. REMINDED gives Status 14 and Name "REMINDED".
                if(this.type == Status.POSTED){
                    jTrack.put("Name","POSTED");
                }
                else jTrack.put("Name", this.type != null ? this.type.name() : null);
                // DateTime includes hours and minutes, while LastRemindedOn in billDetails is date
                // only.
                jTrack.put("DateTime", this.getDateValue("dd/MM/yyyy HH:mm"));
            }catch (JSONException ex){
                throw new RuntimeException(ex);
            }
            return jTrack;
        }
    }

    class Reference{
        @SerializedName("invoice")
        @Expose
        private String invoice;
    }
}
