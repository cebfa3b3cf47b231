package qsbk.app.core.model;

import java.io.Serializable;

/** What a share sends: title, text, link and picture; wb_info is the Weibo text. */
public class Share implements Serializable {
    public String title;
    public String caption;
    public String url;
    public String share;
    public String imageUrl;
    public String wb_info;
}
