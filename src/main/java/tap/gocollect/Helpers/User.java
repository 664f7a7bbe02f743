package tap.gocollect.Helpers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one entry of the search response's users list. The profile itself sits under the
 * "user" key.
 */
public class User {

    @SerializedName("user")
    @Expose
    private Profile user;

    public Profile getUser() {
        return user;
    }

    /**
     * The searched profile. Only its picture URL is read.
     */
    public static class Profile {

        @SerializedName("profile_pic_url")
        @Expose
        private String profilePicUrl;

        public String getProfilePicUrl() {
            return profilePicUrl;
        }
    }
}
