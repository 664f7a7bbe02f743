/*
 * Holds one country record read from a JSON object: the constructor copies seven named string
 * fields out of it through the JSON helper and keeps the object itself. The getters hand those
 * strings back, and the raw object is returned as JSON text.
 */
package tap.gocollect.Types;

import org.json.JSONObject;

import tap.gocollect.FrameWork.URLRequest.JSON;

public class Country {

    private String country_code;
    private String country_name_english;
    private String country_name_arabic;
    private String country_flag_url;
    private String international_code;
    private String businessTypeAllowed;
    private String ID;
    /**
     * Holds the same JSONObject that was passed to the constructor, not a copy, so later changes
     * to that object show up in getRepresentation.
     */
    private JSONObject representation;

    public Country(JSONObject data){
        ID = JSON.getStringfromJSON(data, "ID");
        country_code =  JSON.getStringfromJSON(data, "country_code");
        country_name_english = JSON.getStringfromJSON(data, "country_name_english");
        country_name_arabic = JSON.getStringfromJSON(data, "country_name_arabic");
        country_flag_url = JSON.getStringfromJSON(data,"country_flag_url");
        international_code = JSON.getStringfromJSON(data,"international_code");
        businessTypeAllowed = JSON.getStringfromJSON(data,"businessTypeAllowed");
        // Keeping the whole source object lets callers rebuild or forward the full record,
        // including keys this class does not pick out.
        representation = data;
    }


    public String getID() {
        return ID;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getCountry_name_english() {
        return country_name_english;
    }

    public String getCountry_name_arabic() {
        return country_name_arabic;
    }

    public String getCountry_flag_url() {
        return country_flag_url;
    }

    public String getInternational_code() {
        return international_code;
    }

    public String getBusinessTypeAllowed() {
        return businessTypeAllowed;
    }

    /**
     * Serialises the stored object each time it is called, so the text reflects its current
     * contents.
     */
    public String getRepresentation() { return representation.toString();}
}
