/*
 * Plain feed entry holding a redirect target, title, content and picture.
 */
package qsbk.app.werewolf.model;

public class Feed {
    public String redirect;
    public String title;
    public String content;
    public String pic;

}
