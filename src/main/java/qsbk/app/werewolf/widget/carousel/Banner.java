/*
 * Serializable banner entry holding a picture URL, a redirect URL and a redirect type, with "web"
 * as a named type.
 */
package qsbk.app.werewolf.widget.carousel;

import java.io.Serializable;

public class Banner implements Serializable {

    public static final String TYPE_WEB = "web";

    public long id;
    public String pic_url;
    public String redirect_url;
    public String redirect_type;

}
