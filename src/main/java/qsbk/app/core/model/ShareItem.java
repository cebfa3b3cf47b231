package qsbk.app.core.model;

/** One share target in the share grid; resultCode says which target was picked. */
public class ShareItem {
    public int icon;
    public String name;
    public int resultCode;

    public ShareItem(int icon, String name, int resultCode) {
        this.icon = icon;
        this.name = name;
        this.resultCode = resultCode;
    }
}
