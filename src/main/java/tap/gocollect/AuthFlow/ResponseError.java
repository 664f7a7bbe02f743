/*
 * Holds an error payload read by Gson and turns its first error into the legacy envelope that
 * getTrackingDict returns when the bytes cannot be read as an invoice.
 */
package tap.gocollect.AuthFlow;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseError {

    private List<ErrorValue> errors;

    /**
     * Only errors.get(0) is used. Both the top level and the inner Response carry its description
     * and code, so the code string becomes ResponseCode. A null or empty list throws, and
     * getTrackingDict rethrows that exception.
     */
    public JSONObject transformToOldStructure(){
        JSONObject jError = new JSONObject();
        try {
            jError.put("ResponseMessage", this.errors.get(0).getErrorDescription());
            jError.put("ResponseCode", this.errors.get(0).getCode());
            JSONObject jResp = new JSONObject();
            jResp.put("Message",this.errors.get(0).getErrorDescription());
            jResp.put("Code",this.errors.get(0).getCode());
            jError.put("Response",jResp);
        }catch (JSONException ex){
            throw new RuntimeException(ex);
        }
        return jError;
    }

    class ErrorValue{

        @SerializedName("code")
        @Expose
        private String code;


        @SerializedName("description")
        @Expose
        private String errorDescription;

        public String getCode(){
            return this.code;
        }

        public String getErrorDescription(){
            return this.errorDescription;
        }

    }
}
