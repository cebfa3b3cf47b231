/*
 * Gift event from the game. Gift id, sender, count and sequence arrive as JSON, while the
 * catalogue GiftItem and the display time are set locally and marked ignored. Sender getters fall
 * back to 0 or null when no user is attached. The size checks combine one fixed id with the list
 * held by GameConfigCache.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import qsbk.app.core.model.GiftItem;
import qsbk.app.werewolf.utils.GameConfigCache;

/**
 * 礼物的消息
 */
public class GiftMessage extends Message {

    @JsonProperty("g")
    public int giftId;
    @JsonProperty("f")
    public GameUser user;
    @JsonProperty("c")
    public int count;
    @JsonProperty("s")
    public int seq;

    @JsonIgnore
    private long showTime;

    /**
     * Filled in after parsing; until then getGiftName and getGiftUrl return empty strings.
     */
    @JsonIgnore
    public GiftItem gift;

    @JsonIgnore
    public long getGiftId() {
        return giftId;
    }

    @JsonIgnore
    public String getGiftName() {
        return gift != null ? gift.gn : "";
    }

    @JsonIgnore
    public String getGiftUrl() {
        return gift != null ? gift.ig : "";
    }

    @JsonIgnore
    public int getGiftCount() {
        return count;
    }

    @JsonIgnore
    public int getGiftSeq() {
        return seq;
    }

    @JsonIgnore
    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public long getShowTime() {
        return showTime;
    }

    public String getGiftContent() {
        // Uses the number field inherited from Message: number 3 with gift "rose" reads "送了3号
        // rose".
        return "送了" + number + "号 " + getGiftName();
    }

    public long getUserId() {
        return user != null ? user.uid : 0;
    }

    public String getUserName() {
        return user != null ? user.name : null;
    }

    public String getUserAvatar() {
        return user != null ? user.avatar : null;
    }

    public void setGiftCount(int count) {
        this.count = count;
    }

    public void setGiftSeq(int seq) {
        this.seq = seq;
    }

    public int getUserNumber() {
        return user != null ? user.number : 0;
    }

    public void setUserAvatar(String avatar) {
        if (user != null) {
            user.avatar = avatar;
        }
    }

    /**
     * Always 0, because no creation time is kept here.
     */
    public long getCreatedAt() {
        return 0;
    }

    public boolean isNativeAnimGift() {
        return giftId == 0x10;
    }

    public boolean isFrameAnimGift() {
        return GameConfigCache.getInstance().isFrameAnimGift(giftId);
    }

    /**
     * A gift is large when its id is 0x10 or when GameConfigCache lists it as frame-animated.
     */
    public boolean isLargeGift() {
        return isNativeAnimGift() || isFrameAnimGift();
    }
}
