/*
 * Error payload with separate code ("c") and err_code ("err") fields and a message;
 * isShowWithWindow is true only when window equals 1.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorMessage extends CountDownMessage {
    @JsonProperty("c")
    public int code;
    @JsonProperty("m")
    public String message;
    @JsonProperty("w")
    public int window;
    @JsonProperty("err")
    public int err_code;

    @JsonIgnore
    public boolean isShowWithWindow() {
        return window == 1;
    }
}
