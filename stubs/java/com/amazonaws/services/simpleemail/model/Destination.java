// Stands in for Destination of aws-android-sdk-ses.
package com.amazonaws.services.simpleemail.model;

import java.util.List;

public class Destination {
    private List<String> toAddresses;

    public List<String> getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(List<String> toAddresses) {
        this.toAddresses = toAddresses;
    }
}
