/*
 * Public-field data holder for one feedback message: sender contact details, message text,
 * subject, an untyped context list and a Mustache lambda.
 */
package de.fenvilin.smartmap.gui.model;

import com.samskivert.mustache.Mustache;

import java.util.ArrayList;

public class UserFeedbackData {
    public String user_name;
    public String user_phone;
    public String user_email;
    public String message;
    public ArrayList context;
    public Mustache.Lambda translate;
    public String subject;
}
