/*
 * Ranking payload with current and previous rank lists, the caller's own entry and an avatar
 * template string.
 */
package qsbk.app.werewolf.model;

import java.io.Serializable;
import java.util.List;

/**
 * 排行榜数据模型
 */
public class CompeteRankResponse implements Serializable {

    public List<RankInfo> rank;

    public List<RankInfo> last_rank;

    public String avatar_template;

    public RankInfo self_rank;

}
