/*
 * One game-zone group from config, with its name, code, position and nested HomeGameItem entries.
 */
package qsbk.app.werewolf.model;

import java.io.Serializable;
import java.util.List;

/**
 * 配置信息：游戏区按钮信息
 */
public class GameAreaGroup implements Serializable {

    public String name;
    public String code;
    public int pos;
    public List<HomeGameItem> sub;
}
