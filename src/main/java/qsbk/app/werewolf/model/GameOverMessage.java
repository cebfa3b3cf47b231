/*
 * End-of-game result with a nested string list under "r" and a winner code under "w". The four
 * predicates read that code: 1 good side, 0 wolves, -1 draw, 3 lovers. Any other code makes all
 * four false.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 游戏结束,包含结果
 */
public class GameOverMessage extends CountDownMessage {

    /**
     * Has no short JSON key and stays -2 until something sets it.
     */
    public int myWin = -2; // 是否赢了
    @JsonProperty(value = "r")
    public List<List<String>> result;
    @JsonProperty(value = "w")
    public int win;

    @JsonIgnore
    public boolean isGoodGroupWin() {
        return win == 1;
    }

    @JsonIgnore
    public boolean isWolfGroupWin() {
        return win == 0;
    }

    @JsonIgnore
    public boolean isDraw() {
        return win == -1;
    }

    @JsonIgnore
    public boolean isLoversWin(){
        return win == 3;
    }
}
