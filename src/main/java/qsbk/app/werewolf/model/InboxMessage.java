/*
 * Inbox entry carrying an unread count and optional popup and redirect extras.
 */
package qsbk.app.werewolf.model;

public class InboxMessage {

    public String type;
    public String message;
    public int unread;
    public boolean extraPopup;
    public String extraTitle;
    public String extraRedirectType;
    public String extraRedirectId;

}
