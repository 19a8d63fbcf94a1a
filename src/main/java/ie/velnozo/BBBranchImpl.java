package ie.velnozo;

import android.app.Activity;

import java.util.HashMap;

/**
 * Static facade over one eagerly created instance. The instance methods below have empty bodies,
 * so most entry points return without any effect.
 */
public class BBBranchImpl
{
    /**
     * TAG for logging.
     */
    private static final String TAG = "BBBranchImpl";

    /**
     * Singleton.
     */
    private static BBBranchImpl sharedBranchImpl = new BBBranchImpl();

    /**
     * Stored branch link.
     */
    private String mBranchLink;

    /**
     * Stored activity for later use.
     */
    private Activity mActivity;

    /**
     * Check the freely available reward credits for this device.
     */
    public static void checkRewardCredits()
    {
        // Forwards to an instance method that does nothing, and reports nothing back to the
        // caller.
        sharedBranchImpl.instanceCheckRewardCredits();
    }

    /**
     * Check the reward credits of the given 'bucket' for this device.
     */
    public static void checkRewardCreditsFromBucket(String bucket)
    {
        sharedBranchImpl.instanceCheckRewardCreditsFromBucket(bucket);
    }

    public static String getBranchLink()
    {
        // No code in this class assigns mBranchLink, so this returns null.
        return sharedBranchImpl.instanceGetBranchLink();
    }

    /**
     * Get branch parameters.
     * @return HashMap of parameters.
     */
    public static HashMap<String, String> getBranchParameters()
    {
        // Each call returns a new empty map, so a caller that changes it does not affect other
        // callers.
        return sharedBranchImpl.instanceGetBranchParameters();
    }

    /**
     * Initialise branch.
     * @param branchUniversalObject
     */
    public static void initBranch(BBBranchUniversalObjectDetails branchUniversalObject)
    {
        // The details object is accepted but not stored or read by the instance method.
        sharedBranchImpl.instanceSetupBranch(branchUniversalObject);
    }

    /**
     * Store the activity for later use.
     */
    public static void initialisewithActivity(Activity activity)
    {
        // The activity is held strongly, unlike the weak reference in BBAdMobImpl, so it stays
        // reachable for as long as the singleton lives.
        sharedBranchImpl.setActivity(activity);
    }

    /**
     * Check the freely available reward credits for this device.
     */
    private void instanceCheckRewardCredits()
    {

    }

    /**
     * Check the reward credits of the given 'bucket' for this device.
     */
    private void instanceCheckRewardCreditsFromBucket(String bucket)
    {

    }


    /**
     * Creates a user defined branch link.
     *
     */
    private void instanceCreateBranchLink()
    {

    }

    /**
     * Returns a cached branch link if one is available.
     */
    private String instanceGetBranchLink()
    {
        return mBranchLink;
    }

    /**
     * Get branch parameters.
     * @return HashMap of parameters.
     */
    private HashMap<String, String> instanceGetBranchParameters()
    {
        return new HashMap<String, String>();
    }

    /**
     * Internal function to setup branch.
     */
    private void instanceSetupBranch(BBBranchUniversalObjectDetails branchUniversalObject)
    {

    }

    /**
     * Show the branch dialog.
     */
    private void instanceShowBranchDialog()
    {



    }

    /**
     * @param type Action string defined by you.
     *
     * Report a completed user action.
     */
    private void instanceUserCompletedAction(String type)
    {

    }
    /**
     * Report 'count' redeemed global credits.
     */
    private void instanceUserRedeemedCredits(int count)
    {

    }
    /**
     * Report 'count' redeemed credits from the named 'bucket'.
     */
    private void instanceUserRedeemedCreditsFromBucket(int count, String bucket)
    {

    }

    public static void showBranchDialog()
    {
        // Forwards to an empty method, so no dialog is shown.
        sharedBranchImpl.instanceShowBranchDialog();
    }

    /**
     * Report a completed user action.
     */
    public static void userCompletedAction(String name)
    {
        sharedBranchImpl.instanceUserCompletedAction(name);
    }
    /**
     * Report redeemed global credits.
     */
    public static void userRedeemedCredits(int credits)
    {
        // credits is passed through unchecked. Zero and negative values are not rejected.
        sharedBranchImpl.instanceUserRedeemedCredits(credits);
    }

    /**
     * Report redeemed credits from the named 'bucket'.
     */
    public static void userRedeemedCreditsFromBucket(int credits, String bucket)
    {
        sharedBranchImpl.instanceUserRedeemedCreditsFromBucket(credits, bucket);
    }

    /**
     * Default constructor.
     */
    public BBBranchImpl()
    {

    }

    /**
     * Activity set mutator.
     * @param activity
     */
    public void setActivity(Activity activity)
    {
        mActivity = activity;
    }

} // class BBBranchImpl
