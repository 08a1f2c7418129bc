// Stands in for Content of aws-android-sdk-ses.
package com.amazonaws.services.simpleemail.model;

public class Content {
    private String data;
    private String charset;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
}
