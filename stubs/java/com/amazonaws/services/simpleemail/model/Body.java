// Stands in for Body of aws-android-sdk-ses.
package com.amazonaws.services.simpleemail.model;

public class Body {
    private Content text;
    private Content html;

    public Content getText() {
        return text;
    }

    public void setText(Content text) {
        this.text = text;
    }

    public Content getHtml() {
        return html;
    }

    public void setHtml(Content html) {
        this.html = html;
    }
}
