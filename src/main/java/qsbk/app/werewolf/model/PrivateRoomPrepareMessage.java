/*
 * Ready state of one player in a private room. The no-arg constructor lets Jackson build it when
 * it is read.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 准备: user uid is ready (prepare 1) or not (0).
 */
public class PrivateRoomPrepareMessage extends BaseMessage {
    @JsonProperty("i")
    public long uid;
    @JsonProperty("p")
    public int prepare;

    public PrivateRoomPrepareMessage() {
    }

    /**
     * Outgoing form, sent as type 99: uid is left at 0, and the ready flag is sent as 1 for true
     * and 0 for false.
     */
    public PrivateRoomPrepareMessage(boolean ready) {
        super(99);
        this.prepare = ready ? 1 : 0;
    }
}
