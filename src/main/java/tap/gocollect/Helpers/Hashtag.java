/*
 * Maps one hashtag JSON object onto six private fields through Gson. @SerializedName ties each
 * field to its snake_case key, and @Expose keeps the fields included when Gson is built to honor
 * only exposed fields. The class is package-private, so only code in the Helpers package can use
 * it directly.
 */
package tap.gocollect.Helpers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one hashtag entry. Boxed types let absent JSON keys stay null instead of
 * defaulting to 0 or false.
 */
class Hashtag {

    @SerializedName("name")
    @Expose
    private String name;
    /**
     * A Long, so ids beyond the int range still fit.
     */
    @SerializedName("id")
    @Expose
    private Long id;
    /**
     * A JSON value outside the int range makes Gson's parse fail.
     */
    @SerializedName("media_count")
    @Expose
    private Integer mediaCount;
    @SerializedName("use_default_avatar")
    @Expose
    private Boolean useDefaultAvatar;
    @SerializedName("profile_pic_url")
    @Expose
    private String profilePicUrl;
    @SerializedName("search_result_subtitle")
    @Expose
    private String searchResultSubtitle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(Integer mediaCount) {
        this.mediaCount = mediaCount;
    }

    public Boolean getUseDefaultAvatar() {
        return useDefaultAvatar;
    }

    public void setUseDefaultAvatar(Boolean useDefaultAvatar) {
        this.useDefaultAvatar = useDefaultAvatar;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getSearchResultSubtitle() {
        return searchResultSubtitle;
    }

    public void setSearchResultSubtitle(String searchResultSubtitle) {
        this.searchResultSubtitle = searchResultSubtitle;
    }

}
