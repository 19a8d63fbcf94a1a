/*
 * Holds a single public constant, a user-agent string.
 */
package com.amazonaws.mobile;

public class AWSConfiguration {
    /**
     * Static, so callers read it without creating an instance.
     */
    public static final String AWS_MOBILEHUB_USER_AGENT =
        "MobileHub YOUR_MOBILEHUB_PROJECT_ID aws-my-sample-app-android-v0.7";

}
