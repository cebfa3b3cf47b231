package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 回顾: the whole review so far, replacing the shown one.
 */
public class ReviewMultiMessage extends BaseMessage {
    @JsonProperty("r")
    public List<ReviewSingleMessage> list;
}
