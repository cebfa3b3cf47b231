package qsbk.app.core.model;

/**
 * A downloadable frame animation. Gift entries use r (zip url), m (md5) and f (frame file count);
 * game resources use url, md5 and fileCount.
 */
public class GiftAnimation {
    public String r;
    public String m;
    public int f;
    public String l;
    public String s;
    public String url;
    public String md5;
    public int fileCount;
}
