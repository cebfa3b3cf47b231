package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 预言家查验结果: bool is true when the checked seat (number) is a wolf.
 */
public class SeerCheckResultMessage extends CountDownMessage {
    @JsonProperty("b")
    public boolean bool;

    @JsonIgnore
    public boolean isWolf() {
        return bool;
    }
}
