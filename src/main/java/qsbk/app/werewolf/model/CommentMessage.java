/*
 * Chat comment whose text, sender name and avatar come from JSON keys "m", "e" and "a".
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import cz.msebera.android.httpclient.util.TextUtils;

public class CommentMessage extends Message {

    @JsonProperty("m")
    public String message;
    @JsonProperty("e")
    public String name;
    @JsonProperty("a")
    public String avatar;

    @JsonIgnore
    @Override
    public String getContent() {
        // A null or empty name drops the prefix; name "A" and message "hi" show "A: hi".
        return TextUtils.isEmpty(name) ? message : name + ": " + message;
    }
}
