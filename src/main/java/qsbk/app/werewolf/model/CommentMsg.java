package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A text message: sent as a comment by watchers and the dead, received as a notice to toast.
 */
public class CommentMsg extends BaseMessage {
    @JsonProperty("m")
    public String message;

    public CommentMsg() {
    }

    public CommentMsg(String message) {
        super(106);
        this.message = message;
    }

    public static CommentMsg create(String message) {
        return new CommentMsg(message);
    }
}
