/*
 * Notice message carrying display text and an int background type, with two named constants for
 * that type's values.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NoticeContentAndBackground extends BaseMessage {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_WAIT = 1;

    @JsonProperty("m")
    public String content;

    @JsonProperty("g")
    public int backgroundType;
}
