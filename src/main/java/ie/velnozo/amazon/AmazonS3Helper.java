/*
 * Holds one S3 client, built in the constructor from AmazonCognitoImpl's credentials provider;
 * getS3 returns that same client on every call.
 */
package ie.velnozo.amazon;

import com.amazonaws.services.s3.AmazonS3Client;

public class AmazonS3Helper {
    protected static final String LOG_TAG = "AmazonS3Helper";

    private AmazonS3Client s3 = null;

    public AmazonS3Helper() {
        this.initWithEmbeddedCredentials();
    }

    // Access to S3 client
    public AmazonS3Client getS3() { return this.s3; }

    private void initWithEmbeddedCredentials() {
        this.s3 = new AmazonS3Client(AmazonCognitoImpl.getCredentialsProvider());
    }
}
