package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Envelope of every socket message in both directions. The numeric type under JSON key "t" picks
 * the concrete class (see WerewolfSocketClient and LogicalSocketClient).
 */
public class BaseMessage implements Serializable {
    @JsonProperty("t")
    public int type;

    public BaseMessage() {
    }

    public BaseMessage(int type) {
        this.type = type;
    }

    /**
     * A message that carries nothing but its type.
     */
    public static BaseMessage create(int type) {
        return new BaseMessage(type);
    }
}
