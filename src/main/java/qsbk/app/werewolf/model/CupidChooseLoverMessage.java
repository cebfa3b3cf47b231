/*
 * Client request naming the chosen lover's player number under key "r"; create is a plain factory
 * over the constructor.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 丘比特指定情侣
 */
public class CupidChooseLoverMessage extends BaseMessage {

    @JsonProperty("r")
    public int loverNumber;

    public CupidChooseLoverMessage(int loverNumber) {
        super(133);
        this.loverNumber = loverNumber;
    }

    public static CupidChooseLoverMessage create(int loverNumber) {
        return new CupidChooseLoverMessage(loverNumber);
    }

}
