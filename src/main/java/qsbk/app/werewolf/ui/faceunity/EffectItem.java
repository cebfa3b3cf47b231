/*
 * Serializable data for one face effect in the picker, with purchase and download flags; type
 * tells a normal effect apart from the close-effect and download-all entries.
 */
package qsbk.app.werewolf.ui.faceunity;

import java.io.Serializable;

public class EffectItem implements Serializable {

    public int sid;
    public String name;
    public String img;
    public String source;
    public String dwn;
    public String comment;

    public String label;
    public boolean payed;
    public boolean dwned;

    public String m;

    public int pri;
    public int type; // type 0:正常 1：关闭特效 2：全部下载

    public void setPayed() {
        label = "已购";
        name = "已购买";
        payed = true;
    }

    public void setFree() {
        // Only a zero price marks the item as owned and free.
        if(pri == 0) {
            label = "已购";
            name = "免费";
            payed = true;
        }
    }

    public boolean isDownloadAll() {
        return type == 2;
    }

    public boolean isCloseEffectItem() {
        return type == 1;
    }

}
