/*
 * Review message whose "r" list holds untyped entries as decoded from JSON.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ReviewMessage extends BaseMessage {
    @JsonProperty("r")
    public List<Object> list;
}
