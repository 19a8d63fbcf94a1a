/*
 * Starts the billing, Facebook, AdMob, Unity Ads and Branch helpers with this activity in
 * onCreate, then forwards activity results and resume, pause and destroy to the helpers that take
 * them. It adds a hidden centred spinner and a hidden bottom progress bar over the game's content,
 * and GameActivity's hooks show, move, hide and fill them. Those hooks post every view change
 * through runOnUiThread, and placeSpinner is reached only from those posts.
 */
package ie.velnozo.puzzlegods;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ie.velnozo.BBAdMobImpl;
import ie.velnozo.BBBranchImpl;
import ie.velnozo.BBLocalNotificationReceiver;
import ie.velnozo.BBUnityAds;
import ie.velnozo.facebook.FacebookImpl;

import org.cocos2dx.lib.GameActivity;
import org.cocos2dx.lib.InAppBillingHelper;

/**
 * The launcher activity: starts every helper with itself, hands them the activity's results and
 * lifecycle, and gives GameActivity's spinner and progress-bar hooks their views.
 */
public class AppActivity extends GameActivity {

    private ProgressBar mSpinner;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The notification test expects a tapped notification to open this class.
        BBLocalNotificationReceiver.sClass = AppActivity.class;

        InAppBillingHelper.initInAppBillingHelper(this);
        FacebookImpl.initFacebookImpl(savedInstanceState, this);
        BBAdMobImpl.setCocos2dxActivity(this);
        BBUnityAds.setCocos2dxActivity(this);
        BBBranchImpl.initialisewithActivity(this);

        mSpinner = new ProgressBar(this);
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(View.GONE);
        // Added with FrameLayout.LayoutParams, which lets placeSpinner later cast getLayoutParams
        // to that type.
        addContentView(mSpinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 lets updateProgressBarPercentage pass its rounded percentage straight
        // through.
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(View.GONE);
        addContentView(mProgressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result goes to both helpers in turn after the superclass has seen it.
        InAppBillingHelper.handleActivityResult(requestCode, resultCode, data);
        FacebookImpl.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InAppBillingHelper.handleOnResume();
        FacebookImpl.handleOnResume();
        BBAdMobImpl.handleOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FacebookImpl.handleOnPause();
        BBAdMobImpl.handleOnPaused();
    }

    @Override
    protected void onDestroy() {
        // The ad helper is told before super.onDestroy runs; the adverts test expects one destroy
        // call per prefetched unit.
        BBAdMobImpl.handleOnDestroy();
        super.onDestroy();
    }

    @Override
    public int getNotificationResource() {
        // The notification test checks that a shown notification's small icon is this drawable.
        return R.drawable.notification_icon;
    }

    // The native side calls these from the GL thread; views change only on the UI thread.

    @Override
    public void showSpinner() {
        runOnUiThread(new Runnable( ) {
            public void run( ) {
                // Centred, as at start: a positioned spinner does not stay where it was put.
                placeSpinner(Gravity.CENTER, 0, 0);
            }
        });
    }

    @Override
    public void hideSpinner() {
        runOnUiThread(new Runnable( ) {
            public void run( ) {
                mSpinner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Centres the spinner on the given point, in pixels of the screen.
     */
    @Override
    public void showSpinnerWithPosition(final int x, final int y) {
        runOnUiThread(new Runnable( ) {
            public void run( ) {
                // Measured first, because before layout the spinner's size is unknown; a 48 by 48
                // spinner asked to show at (200, 300) gets margins 176 and 276, so its centre
                // lands on the point.
                mSpinner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                placeSpinner(Gravity.TOP | Gravity.LEFT,
                        x - mSpinner.getMeasuredWidth() / 2, y - mSpinner.getMeasuredHeight() / 2);
            }
        });
    }

    /** Shows the spinner with this gravity and these margins; on the UI thread only. */
    private void placeSpinner(int gravity, int leftMargin, int topMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSpinner.getLayoutParams();
        // Gravity and both margins are set on each call, so centring resets to 0 the margins a
        // positioned call left behind.
        params.gravity = gravity;
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        // setLayoutParams makes the new gravity and margins apply on the next layout.
        mSpinner.setLayoutParams(params);
        mSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgressBar() {
        runOnUiThread(new Runnable( ) {
            public void run( ) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideProgressBar() {
        runOnUiThread(new Runnable( ) {
            public void run( ) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void resetProgressBar() {
        runOnUiThread(new Runnable( ) {
            public void run( ) {
                // Only the fill goes back to 0; the bar's visibility is left as it was.
                mProgressBar.setProgress(0);
            }
        });
    }

    @Override
    public void updateProgressBarPercentage(final float progressPercentage) {
        runOnUiThread(new Runnable( ) {
            public void run( ) {
                // Math.round on a float gives an int, so 42.6 becomes 43 of 100; ProgressBar
                // clamps values outside 0 to 100.
                mProgressBar.setProgress(Math.round(progressPercentage));
            }
        });
    }
}
