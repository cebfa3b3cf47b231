package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SendGiftMessage extends Message {
    @JsonProperty("g")
    public long giftId;

    public SendGiftMessage(int action, long giftId) {
        super(114, action);
        this.giftId = giftId;
    }

    /**
     * Passes toNum through as the action argument; the message type code is always 114.
     */
    public static SendGiftMessage create(int toNum, long giftId){
        return new SendGiftMessage(toNum, giftId);
    }
}
