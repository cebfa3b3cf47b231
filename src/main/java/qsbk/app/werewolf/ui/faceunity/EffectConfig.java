/*
 * Holds a parsed effect configuration: a version, an own list of integers, a comment, and sticker
 * groups that each name a list of EffectItem.
 */
package qsbk.app.werewolf.ui.faceunity;

import java.util.List;

public class EffectConfig {
    public int ver;
    public List<Integer> own;
    public String comment;
    public List<StickerGroup> sticker_data;

    public void setSticker_data(List<StickerGroup> sticker_data) {
        this.sticker_data = sticker_data;
    }

    public static class StickerGroup{
        public String name;
        public List<EffectItem> data;
    }

}
