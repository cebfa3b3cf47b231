package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SendGiftMessage extends Message {
    @JsonProperty("g")
    public long giftId;

    public SendGiftMessage(int toNum, long giftId) {
        super(114, toNum);
        this.giftId = giftId;
    }

    /**
     * Passes toNum through as the target seat; the message type code is always 114.
     */
    public static SendGiftMessage create(int toNum, long giftId){
        return new SendGiftMessage(toNum, giftId);
    }
}
