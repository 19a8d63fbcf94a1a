package ie.velnozo.amazon;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Fetches a config file from S3 for native code and skips the download when the file has not
 * changed since the given time.
 */
public class AmazonS3Impl {
    protected static final String TAG = AmazonS3Impl.class.getSimpleName();

    private AmazonS3Helper mHelper = null;

    // Singleton
    private static AmazonS3Impl sharedAmazonS3Impl = new AmazonS3Impl();
    private AmazonS3Impl() {
        this.mHelper = new AmazonS3Helper();
    }


    //----------------------------------------------------------------------------------
    // Interfaces to the C++ code
    //----------------------------------------------------------------------------------

    public static void fetchConfigFile(String bucket, String location, String timestamp) {
        AmazonS3Impl.sharedAmazonS3Impl.instanceFetchConfigFile(bucket, location, timestamp);
    }

    static public native void onConfigRetreived(String timestamp, String data);


    private void instanceFetchConfigFile(String bucketName, String key, String timestamp) {
        Log.i(TAG, "instanceFetchConfigFile");

        final GetObjectRequest request = new GetObjectRequest(bucketName, key);
        Log.i(TAG, "timestamp = " + timestamp);
        // Only request the object if we don't already have the latest version
        if (timestamp.length() > 0) {
            Log.i(TAG, "timestamp.length() > 0");
            try {
                // Parsed as a double so fractional seconds are accepted, then truncated. For
                // example, "1500000000.75" becomes 1500000000, which Date receives as
                // 1500000000000 ms.
                long lTimestamp = (long) Double.parseDouble(timestamp);
                Log.i(TAG, "lTimestamp = " + lTimestamp);
                Date date = new Date(lTimestamp * 1000);
                Log.i(TAG, "date = " + date.toString());
                request.setModifiedSinceConstraint(date);
            } catch (NumberFormatException ex) {
                // An unparseable timestamp drops the constraint, and the file is downloaded
                // anyway.
                Log.i(TAG, "NumberFormatException: " + ex.getMessage());
            }
        }

        // Download on a different thread to prevet freezing the UI
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    S3Object object = mHelper.getS3().getObject(request);
                    // No object comes back when the modified-since constraint isn't met
                    if (object != null) {
                        // We only need to parse it if the filesize is > 0
                        if (object.getObjectMetadata().getContentLength() > 0) {

                            StringBuilder sb = new StringBuilder();
                            try (InputStream in = object.getObjectContent()) {
                                // InputStreamReader uses the platform default charset here.
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                //read line by line and append to a string builder
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    // readLine strips line terminators, so multi-line content
                                    // arrives joined with no separators.
                                    sb.append(line);
                                }

                                // The last modified date is passed on as epoch seconds so it compares correctly
                                // with any timezone
                                Date lastModified = object.getObjectMetadata().getLastModified();
                                Log.i(TAG, "lastModified = " + lastModified.toString());
                                Log.i(TAG, "lastModified epoch = " + String.valueOf(lastModified.getTime()/1000));

                                // Runs on the download thread, not the GL thread. Milliseconds are
                                // truncated to seconds, so 1500000000123 becomes "1500000000".
                                onConfigRetreived(String.valueOf(lastModified.getTime()/1000), sb.toString());

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (AmazonServiceException ase) {
                    // Service errors are only logged, and the native side gets no callback.
                    Log.e(TAG, "instanceFetchConfigFile AmazonServiceException: " + ase.getMessage());
                } catch (AmazonClientException ace) {
                    // So are network errors, which would otherwise end the app.
                    Log.e(TAG, "instanceFetchConfigFile AmazonClientException: " + ace.getMessage());
                }
            }
        });
        thread.start();
    }
}
