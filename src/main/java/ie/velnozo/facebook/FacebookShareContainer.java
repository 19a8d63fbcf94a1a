package ie.velnozo.facebook;

/**
 * One post to share: the link and the description shown with it. The native side fills it
 * through the setters.
 */
public class FacebookShareContainer {
    private String mDescription;
    private String mLinkURL;

    public FacebookShareContainer() {
    }

    public String getDescription() {
        return this.mDescription;
    }

    public String getLinkURL() {
        return this.mLinkURL;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setLinkURL(String linkURL) {
        this.mLinkURL = linkURL;
    }
}
