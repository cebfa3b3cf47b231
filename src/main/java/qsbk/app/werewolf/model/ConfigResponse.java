/*
 * Config payload with game-zone groups, home feed items, four Share settings and an integer
 * explode field.
 */
package qsbk.app.werewolf.model;

import java.io.Serializable;
import java.util.List;

import qsbk.app.core.model.Share;

public class ConfigResponse implements Serializable {
    public List<GameAreaGroup> gamezone;
    public List<HomeGameItem> feed_list;
    public Share share;
    public Share invite_share_config;
    public Share rank_share;
    public Share personal_room;
    public int explode;
}
