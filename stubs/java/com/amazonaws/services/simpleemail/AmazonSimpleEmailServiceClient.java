// Stands in for the Amazon SES client of aws-android-sdk-ses: delivers each mail into a local outbox folder.
package com.amazonaws.services.simpleemail;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.MessageRejectedException;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes one file per mail into the folder named by the system property "ses.outbox" (default
 * "ses-outbox" under java.io.tmpdir).
 */
public class AmazonSimpleEmailServiceClient {

    private Region region;

    public AmazonSimpleEmailServiceClient(AWSCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void sendEmail(SendEmailRequest request) {
        if (isEmpty(request.getSource())) {
            throw new MessageRejectedException("Missing sender");
        }
        List<String> to = request.getDestination() == null ? null : request.getDestination().getToAddresses();
        if (to == null || to.isEmpty()) {
            throw new MessageRejectedException("Missing recipient");
        }
        if (request.getMessage() == null || request.getMessage().getSubject() == null
                || isEmpty(request.getMessage().getSubject().getData())) {
            throw new MessageRejectedException("Missing subject");
        }

        File outbox = new File(System.getProperty("ses.outbox",
                new File(System.getProperty("java.io.tmpdir"), "ses-outbox").getPath()));
        Body body = request.getMessage().getBody();
        try {
            outbox.mkdirs();
            File mail = File.createTempFile("mail-", ".txt", outbox);
            Writer out = new OutputStreamWriter(new FileOutputStream(mail), "UTF-8");
            try {
                out.write("From: " + request.getSource() + "\n");
                out.write("To: " + join(to) + "\n");
                out.write("Reply-To: " + join(request.getReplyToAddresses()) + "\n");
                out.write("Subject: " + request.getMessage().getSubject().getData() + "\n");
                out.write("Region: " + (region == null ? "" : region.getName()) + "\n");
                out.write("\n--- text ---\n" + data(body == null ? null : body.getText()));
                out.write("\n--- html ---\n" + data(body == null ? null : body.getHtml()) + "\n");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new AmazonClientException("Could not write mail to " + outbox, e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String data(Content content) {
        return content == null || content.getData() == null ? "" : content.getData();
    }

    private static String join(List<String> addresses) {
        StringBuilder b = new StringBuilder();
        if (addresses != null) {
            for (String address : addresses) {
                b.append(b.length() == 0 ? "" : ", ").append(address);
            }
        }
        return b.toString();
    }
}
