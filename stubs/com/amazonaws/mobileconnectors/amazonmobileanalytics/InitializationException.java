// Stand-in for the AWS Mobile Analytics SDK's InitializationException: thrown when a manager cannot be made.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
