// Stands in for SendEmailRequest of aws-android-sdk-ses.
package com.amazonaws.services.simpleemail.model;

import java.util.List;

public class SendEmailRequest {
    private String source;
    private Destination destination;
    private List<String> replyToAddresses;
    private Message message;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public List<String> getReplyToAddresses() {
        return replyToAddresses;
    }

    public void setReplyToAddresses(List<String> replyToAddresses) {
        this.replyToAddresses = replyToAddresses;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
