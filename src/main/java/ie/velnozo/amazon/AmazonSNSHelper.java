/*
 * Holds one SNS client, built in the constructor from AmazonCognitoImpl's credentials provider;
 * getSNS returns that same instance each time.
 */
package ie.velnozo.amazon;

import com.amazonaws.services.sns.AmazonSNSClient;

public class AmazonSNSHelper {
    protected static final String LOG_TAG = "AmazonSNSHelper";

    private AmazonSNSClient sns = null;

    public AmazonSNSHelper() {
        this.initWithEmbeddedCredentials();
    }

    // Access to SNS client
    public AmazonSNSClient getSNS() { return this.sns; }

    private void initWithEmbeddedCredentials() {
        this.sns = new AmazonSNSClient(AmazonCognitoImpl.getCredentialsProvider());
    }

}
