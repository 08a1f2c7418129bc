// Stands in for Message of aws-android-sdk-ses.
package com.amazonaws.services.simpleemail.model;

public class Message {
    private Content subject;
    private Body body;

    public Content getSubject() {
        return subject;
    }

    public void setSubject(Content subject) {
        this.subject = subject;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }
}
