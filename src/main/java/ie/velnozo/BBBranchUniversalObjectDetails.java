package ie.velnozo;

import java.util.HashMap;

/**
 * Plain value holder. All string fields stay null until their setter is called.
 */
public class BBBranchUniversalObjectDetails
{
    /**
     * The content description field is the main description for the content you're sharing.
     * It is generally a one or two sentence description of your content.
     */
    private String mContentDescription;

    /**
     * The title you assign to the content you are sharing.
     * This may be for example the name of a post for sharing a post, or simply 'Check this out!',
     * 'Awesome stuff!' etc. when sharing other content.
     */
    private String mTitle;

    /**
     * The url for an image associated with the content.
     */
    private String mImageUrl;

    /**
     * A unique identifier for your content so that it can be de-duplicated.
     * This is generally the ID for your object in your database.
     */
    private String mCannonicalIdentifier;

    /**
     * HashMap of meta data associated with this universal object.
     */
    private HashMap<String, String> mMetaData = new HashMap<String, String>();


    /**
     * Add meta data to the meta data array.
     * @param name
     * @param value
     */
    public void addMetaData(String name, String value)
    {
        // If name is already present, its earlier value is overwritten.
        mMetaData.put(name, value);
    }

    /**
     * Return cannonical identifier.
     * @return cannonical identifier
     */
    public String getCannonicalIdentifier()
    {
        return mCannonicalIdentifier;
    }

    /**
     * Return content description.
     * @return content description
     */
    public String getContentDescription()
    {
        return mContentDescription;
    }

    /**
     * Return image url.
     * @return image url
     */
    public String getImageUrl()
    {
        return mImageUrl;
    }

    /**
     * Return meta data array.
     * @return  meta data array
     */
    public HashMap<String, String> getMetaData()
    {
        // Returns the live map, not a copy, so changes the caller makes show up in this object.
        return mMetaData;
    }

    /**
     * Return title.
     * @return  title
     */
    public String getTitle()
    {
        return mTitle;
    }

    /**
     * Cannonical identifier mutator.
     * @param cannonicalIdentifier
     */
    public void setCannonicalIdentifier(String cannonicalIdentifier)
    {
        mCannonicalIdentifier = cannonicalIdentifier;
    }

    /**
     * Content description mutator.
     * @param contentDescription
     */
    public void setContentDescription(String contentDescription)
    {
        mContentDescription = contentDescription;
    }


    /**
     * Image Url mutator.
     * @param imageUrl
     */
    public void setImageUrl(String imageUrl)
    {
        mImageUrl = imageUrl;
    }

    /**
     * Meta data mutator.
     * @param metaData
     */
    public void setMetaData(HashMap<String, String> metaData)
    {
        // Stores the caller's map by reference. If null is passed, a later addMetaData throws
        // NullPointerException.
        mMetaData = metaData;
    }

    /**
     * Title mutator.
     * @param title
     */
    public void setTitle(String title)
    {
        mTitle = title;
    }

} // class BBBranchUniversalObjectDetails
