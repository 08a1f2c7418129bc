// Stands in for MessageRejectedException of aws-android-sdk-ses.
package com.amazonaws.services.simpleemail.model;

import com.amazonaws.AmazonServiceException;

public class MessageRejectedException extends AmazonServiceException {
    public MessageRejectedException(String message) {
        super(message);
    }
}
