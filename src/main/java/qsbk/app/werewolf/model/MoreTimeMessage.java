/*
 * Countdown message that also carries the added time, serialized as "a", and a gift id, serialized
 * as "g".
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MoreTimeMessage extends CountDownMessage {
    @JsonProperty("a")
    public int addedTime;

    @JsonProperty("g")
    public long giftId;
}
