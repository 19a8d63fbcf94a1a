package ie.velnozo.facebook;

/**
 * One thumbnail to fetch: the Facebook ID it belongs to and the URL of its picture. The native
 * side fills it through the setters.
 */
public class FacebookThumbnailContainer {
    private String mFacebookID;
    private String mThumbnailURL;

    public FacebookThumbnailContainer() {
    }

    public String getFacebookID() {
        return this.mFacebookID;
    }

    public String getThumbnailURL() {
        return this.mThumbnailURL;
    }

    public void setFacebookID(String facebookID) {
        this.mFacebookID = facebookID;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.mThumbnailURL = thumbnailURL;
    }
}
