/*
 * Snapshot sent to rebuild a game in progress: scene, status, day, players, sheriff seat,
 * template, roles, the start message and related counters. The predicates below read two
 * single-letter codes, with scene giving the phase and status giving the outcome.
 */
package qsbk.app.werewolf.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 恢复对局数据
 */
public class ImageRecoveryMessage extends BaseMessage {
    /**
     * 行车记录仪
     */
    @JsonProperty("gf")
    public String gameFlag;
    /**
     * 当前游戏阶段
     */
    @JsonProperty("n")
    public String scene;
    /**
     * 游戏结束状态
     */
    @JsonProperty("r")
    public String status;
    /**
     * 天数
     */
    @JsonProperty("d")
    public int day;
    /**
     * 游戏用户数据
     */
    @JsonProperty("u")
    public List<User> users;
    /**
     * 当前玩家
     */
    @JsonProperty("e")
    public List<Integer> participants; // 用于恢复
    /**
     * 警长位置
     */
    @JsonProperty("j")
    public int sheriff;
    /**
     * 游戏配置数据
     */
    @JsonProperty("m")
    public Template template;
    /**
     * 游戏场景
     */
    @JsonProperty("g")
    public String area;
    /**
     * 是否打开了语音
     */
    @JsonProperty("a")
    public int audio;
    /**
     * 我的身份
     */
    @JsonProperty("ro")
    public String[] roles;
    /**
     * 启动消息记录仪
     */
    @JsonProperty("h")
    public GameStartMessage start;
    /**
     * 启动进行同步的推送秒数
     */
    @JsonProperty("p")
    public String push;

    /**
     * 当前用户的筹码
     */
    @JsonProperty("z")
    public int balance;

    /**
     * 连麦
     */
    @JsonProperty("q")
    public int qrtc;

    /**
     * 当前还能获取的加时卡数量
     */
    @JsonProperty("c")
    public int moreTimeCardCount;

    /**
     * Scene codes are compared ignoring case, so "N" counts as night; a null scene makes every
     * phase check false.
     */
    @JsonIgnore
    public boolean isNight() {
        return "n".equalsIgnoreCase(scene);
    }

    @JsonIgnore
    public boolean isDay() {
        return "d".equalsIgnoreCase(scene);
    }

    @JsonIgnore
    public boolean isSheriff() {
        return "p".equalsIgnoreCase(scene);
    }

    /**
     * Unlike the other scene checks this one is case-sensitive, so "M" does not count as matching.
     */
    @JsonIgnore
    public boolean isMatching() {
        return "m".equals(scene);
    }

    /**
     * A null or empty status means the game is still running; "w" or "h" in either case marks the
     * winning side.
     */
    @JsonIgnore
    public boolean isGameRunning() {
        return TextUtils.isEmpty(status);
    }

    @JsonIgnore
    public boolean isWolfWin() {
        return "w".equalsIgnoreCase(status);
    }

    @JsonIgnore
    public boolean isHumanWin() {
        return "h".equalsIgnoreCase(status);
    }
}
