/*
 * Server result of the lover choice, a map of integer keys to strings under "r".
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * 丘比特选择情侣结果---服务器返回
 */
public class CupidChooseLoverResultMessage extends BaseMessage {

    @JsonProperty("r")
    public Map<Integer, String> loverMap;

}
