package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 女巫救人: number is the seat killed tonight (0 = nobody). saveSelf 1 means the dead seat is
 * the witch herself and she may not save herself.
 */
public class DoctorSaveMessage extends CountDownMessage {
    @JsonProperty("s")
    public int saveSelf;

    @JsonIgnore
    public boolean canSaveSelf() {
        return saveSelf != 1;
    }
}
