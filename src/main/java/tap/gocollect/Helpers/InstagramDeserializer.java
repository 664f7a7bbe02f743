/*
 * Gson model of a search response holding lists of users, places and hashtags, a has_more flag, a
 * rank token, a cache field and a status. @SerializedName maps each JSON key to its field. @Expose
 * matters when the Gson instance excludes fields without that annotation. Keys missing from the
 * JSON leave their fields null, so every getter can return null.
 */
package tap.gocollect.Helpers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InstagramDeserializer {

    @SerializedName("users")
    @Expose
    private List<User> users = null;
    @SerializedName("places")
    @Expose
    private List<Place> places = null;
    @SerializedName("hashtags")
    @Expose
    private List<Hashtag> hashtags = null;
    /**
     * A boxed Boolean, so a missing key stays null and unboxing it throws.
     */
    @SerializedName("has_more")
    @Expose
    private Boolean hasMore;
    @SerializedName("rank_token")
    @Expose
    private String rankToken;
    /**
     * Typed as Object, so Gson fills in whatever JSON type arrives, such as a map for an object or
     * a Double for a number.
     */
    @SerializedName("clear_client_cache")
    @Expose
    private Object clearClientCache;
    @SerializedName("status")
    @Expose
    private String status;

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public void setPlaces(List<Place> places) {
        this.places = places;
    }

    public List<Hashtag> getHashtags() {
        return hashtags;
    }

    public void setHashtags(List<Hashtag> hashtags) {
        this.hashtags = hashtags;
    }

    public Boolean getHasMore() {
        return hasMore;
    }

    public void setHasMore(Boolean hasMore) {
        this.hasMore = hasMore;
    }

    public String getRankToken() {
        return rankToken;
    }

    public void setRankToken(String rankToken) {
        this.rankToken = rankToken;
    }

    public Object getClearClientCache() {
        return clearClientCache;
    }

    public void setClearClientCache(Object clearClientCache) {
        this.clearClientCache = clearClientCache;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
