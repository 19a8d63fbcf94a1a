/*
 * Lets native game code register a device token as an SNS platform endpoint and publish a message
 * to an endpoint, through one shared instance and its helper's SNS client. Each request is built
 * on the calling thread and sent from a new background thread. A successful registration posts
 * onRegistrationComplete with the new endpoint ARN to the cocos2d-x GL thread. A successful
 * publish only writes a log line on that thread. Client and service errors are logged, and no
 * native callback is sent for them.
 */
package ie.velnozo.amazon;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AmazonSNSImpl {
    protected static final String TAG = AmazonSNSImpl.class.getSimpleName();

    private AmazonSNSHelper mHelper = null;
    private String finalResult;

    // Singleton
    private static AmazonSNSImpl sharedAmazonSNSImpl = new AmazonSNSImpl();
    private AmazonSNSImpl() {
        this.mHelper = new AmazonSNSHelper();
    }


    //----------------------------------------------------------------------------------
    // Interfaces to the C++ code
    //----------------------------------------------------------------------------------

    public static void initSNSWithToken(String device_token, String applicationArn) {
        AmazonSNSImpl.sharedAmazonSNSImpl.instanceInitSNSWithToken(device_token, applicationArn);
    }

    public static void sendPushNotification(String endpointArn, String message) {
        AmazonSNSImpl.sharedAmazonSNSImpl.instanceSendNotification(endpointArn, message);
    }

    /**
     * Invoked on the GL thread with the endpoint ARN that SNS returned for the registered token.
     */
    static public native void onRegistrationComplete(String endpointArn);


    //----------------------------------------------------------------------------------
    // Init functions
    //----------------------------------------------------------------------------------

    private void instanceInitSNSWithToken(final String token, final String applicationArn) {
        try {
            // The request is final so the background thread can read it after this method returns.
            final CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn(applicationArn)
                    .withToken(token);

            // Register on a different thread to avoid blocking UI
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocks the background thread until SNS replies.
                        final CreatePlatformEndpointResult result = mHelper.getSNS().createPlatformEndpoint(platformEndpointRequest);
                        if (result != null) {
                            // Make sure this is run on the GL thread!
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    onRegistrationComplete(result.getEndpointArn());
                                }
                            });
                        }
                    } catch (AmazonClientException ex) {
                        // In the AWS SDK AmazonServiceException extends AmazonClientException, so
                        // this catch covers service errors as well as network failures.
                        Log.e(TAG, "exception: " + ex.getMessage());
                    }
                }
            });
            thread.start();
        } catch (AmazonServiceException ese) {
        }
    }

    //----------------------------------------------------------------------------------
    // Publish functions
    //----------------------------------------------------------------------------------

    private void instanceSendNotification(String endpointArn, String message) {
        // The message is sent to the ARN passed in as the publish target.
        final PublishRequest publishRequest = new PublishRequest()
                .withTargetArn(endpointArn)
                .withMessage(message);

        // Publish on a different thread to prevent freezing the UI
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final PublishResult publishResponse = mHelper.getSNS().publish(publishRequest);
                    if (publishResponse != null) {
                        // Make sure this is run on the GL thread!
                        Cocos2dxHelper.runOnGLThread(new Runnable(){
                            @Override
                            public void run() {
                                // Only a log line runs here; no native callback reports the
                                // publish.
                                Log.i(TAG, "Push Notification Sent!");
                            }
                        });
                    }
                } catch (AmazonClientException ex) {
                    // Service and network errors from publish are logged here and never reach
                    // native code.
                    Log.e(TAG, "exception: " + ex.getMessage());
                }
            }
        });
        thread.start();
    }
}
