/*
 * Death report for daybreak, with the dead players' numbers under "n" and integer window and lover
 * fields; isShowWindow is true only when window is exactly 1.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 天亮了，有人死啦
 */
public class DeadMessage extends CountDownMessage {
    @JsonProperty("n")
    public List<Integer> deads;
    @JsonProperty("w")
    public int window;
    @JsonProperty("l")
    public int lover;

    @JsonIgnore
    public boolean isShowWindow() {
        return window == 1;
    }
}
