/*
 * Turns a game message into the line of text shown to players. getContent switches on the
 * inherited type code, casts this object to the subclass that code implies, and builds the text
 * from that subclass's fields using theme string resources and player labels. Both the elimination
 * vote and the sheriff vote pass their tallies through getVoteMapContent, which groups voters by
 * target before formatting. Every player number is rendered through getPlayerName, so all of them
 * appear in the same bracketed form. A type code with no case yields null content.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ThemeResources;

public class Message extends BaseMessage {
    public Message() {
    }

    public Message(int type) {
        this.type = type;
    }

    public Message(int type, int number) {
        this.type = type;
        this.number = number;
    }

    /**
     * Seat number carried by the message, serialized as "n". Its meaning depends on the type: the
     * player who joined or spoke, the player taken by a skill, or, for type 63, the new sheriff,
     * where 0 means the badge was torn up instead.
     */
    @JsonProperty("n")
    public int number;

    @JsonIgnore
    public String getContent() {
        String content = null;
        switch (type) {
            case 30:
                GameStartMessage smsg = (GameStartMessage) this;
                StringBuilder sb = new StringBuilder();
                // The wolf and villager counts are always appended, while the seer, doctor, hunter
                // and guard parts appear only when their count is above zero.
                sb.append(ThemeResources.getRealResStr(R.string.game_start_wolf, smsg.werewolf));
                if (smsg.seer > 0)
                    sb.append(ThemeResources.getRealResStr(R.string.game_start_seer, smsg.seer));
                if (smsg.doctor > 0)
                    sb.append(ThemeResources.getRealResStr(R.string.game_start_doctor, smsg.doctor));
                if (smsg.hunter > 0)
                    sb.append(ThemeResources.getRealResStr(R.string.game_start_hunter, smsg.hunter));
                if (smsg.guard > 0)
                    sb.append(ThemeResources.getRealResStr(R.string.game_start_guard, smsg.guard));
                sb.append(ThemeResources.getRealResStr(R.string.game_start_villager, smsg.villiage));
                content = sb.toString();
                break;
            case 6:
                NightMessage nmsg = (NightMessage) this;
                content = String.format("天黑请闭眼，第%s夜开始，大家出来活动吧", nmsg.day);
                break;
            case 7:
            case 65:
                DayMessage dmsg = (DayMessage) this;
                // A null or empty killed list produces the peaceful-night text instead of a list
                // of the dead.
                if (dmsg.killed != null && dmsg.killed.size() != 0) {
                    content = ThemeResources.getRealResStr(R.string.deads, AppHelper.formatPlayers(dmsg.killed));
                } else {
                    content = "平安夜";
                }
                // The skill clause needs both from and number to be positive. For example, from 4
                // and number 2 append "，[4号]发动技能带走[2号]", and speaking 6 then appends
                // "，本轮从[6号]开始发言".
                if (dmsg.number > 0 && dmsg.from > 0) {
                    content += "，" + getPlayerName(dmsg.from) + "发动技能带走" + getPlayerName(dmsg.number);
                }
                if (dmsg.speaking > 0) {
                    content += "，本轮从" + getPlayerName(dmsg.speaking) + "开始发言";
                }
                break;
            case 23:
            case 78:
                content = ((VoteMessage) this).getFromName() + "发动技能带走" + getPlayerName();
                break;
            case 16:
                SeerCheckResultMessage resultMessage = (SeerCheckResultMessage) this;
                // When bool is true the seer's target is reported as a wolf; otherwise the
                // good-person resource string is used.
                if (resultMessage.bool)
                    content = ThemeResources.getRealResStr(R.string.seer_check_wolf);
                else
                    content = ThemeResources.getRealResStr(R.string.seer_check_golden_water);
                break;
            case 28:
                GameOverMessage omsg = (GameOverMessage) this;
                // The checks run in order, so a good-side win takes priority over a draw, a draw
                // over a lovers win, and any other outcome is reported as a wolf win.
                if (omsg.isGoodGroupWin()) {
                    content = "人类胜利";
                } else if (omsg.isDraw()) {
                    content = "平局";
                } else if (omsg.isLoversWin()) {
                    content = "情侣胜利";
                } else {
                    content = "狼人胜利";
                }
                break;
            case 27:
                VoteResultMessage vmsg = (VoteResultMessage) this;
                Map<Integer, Integer> vote = vmsg.vote;
                // If either result or vote is missing, content stays null for this type.
                if (vmsg.result == null || vote == null)
                    break;
                StringBuilder builder = new StringBuilder();
                builder.append(getVoteMapContent(vote));
                if (vmsg.result != null && vmsg.result.size() != 0) {
                    // A single player in result means that player was executed, and two or more
                    // means a tied vote. An empty result list leaves only the tally text.
                    if (vmsg.result.size() == 1) {
                        builder.append("结果: ").append(AppHelper.formatPlayers(vmsg.result)).append("被投票处决");
                    } else {
                        builder.append("结果: ").append(AppHelper.formatPlayers(vmsg.result)).append("平票");
                    }
                }
                content = builder.toString();
                break;
            case 1:
                content = getPlayerName() + " 进入房间";
                break;
            case 2:
                content = getPlayerName() + " 退出房间";
                break;
            case 32:
                content = getPlayerName() + "中途退出房间，被系统判定为死亡";
                break;
            case 14:
                content = number + "号玩家发言";
                break;
            case 24:
                content = number + "号玩家留遗言";
                break;
            case 999:
                ErrorMessage emsg = (ErrorMessage) this;
                content = emsg.message;
                break;
            case 57: {
                RunForSheriffVoteMessage rvmsg = (RunForSheriffVoteMessage) this;
                content = AppHelper.formatPlayers(rvmsg.participants) + "竞选投票";
                if (rvmsg.quits != null && rvmsg.quits.size() > 0) {
                    content += "; " + AppHelper.formatPlayers(rvmsg.quits) + "退水";
                }
                break;
            }
            case 59: {
                StringBuilder builder1 = new StringBuilder();
                RunForSheriffVoteResultMessage vrmsg = (RunForSheriffVoteResultMessage) this;
                // The tally and its "结果: " prefix are added only when a vote map is present, but
                // the outcome text from getResult is appended in either case.
                if (vrmsg.vote != null) {
                    builder1.append(getVoteMapContent(vrmsg.vote));
                    builder1.append("结果: ");
                }
                builder1.append(vrmsg.getResult());
                content = builder1.toString();
                break;
            }
            case 67: {
                RunForSheriffResultMessage rrmsg = (RunForSheriffResultMessage) this;
                content = AppHelper.formatPlayers(rrmsg.participants) + ThemeResources.getRealResStr(R.string.run_for_sheriff);
                break;
            }
            case 63: {
                // A number of 0 means the sheriff identified by the VoteMessage's from field tore
                // up the badge. Any other number names the new sheriff.
                if (number == 0) {
                    content = getPlayerName(((VoteMessage) this).from) + ThemeResources.getRealResStr(R.string.sheriff_tear_up_badge);
                } else {
                    content = getPlayerName(number) + ThemeResources.getRealResStr(R.string.new_sheriff);
                }
                break;
            }
            case 1011: {
                ForbiddenMessage fmsg = (ForbiddenMessage) this;
                content = fmsg.message;
                break;
            }
            case 69: {
                content = ThemeResources.getRealResStr(R.string.wolf_suicide, getPlayerName(number));
                break;
            }
        }
        return content;
    }

    /**
     * Inverts the voter→target map into target→voters and writes one clause per target. For
     * example, {1→3, 2→3, 5→6, 4→0} groups into 3:[1,2], 6:[5] and 0:[4], which gives clauses for
     * target 3, then target 6, then the abstainer 4.
     */
    private String getVoteMapContent(Map<Integer, Integer> vote) {
        StringBuilder builder = new StringBuilder();
        // group voters by the player they voted for; target 0 means abstained
        Map<Integer, List<Integer>> mapVotes = new HashMap<>();
        for (int from : vote.keySet()) {
            int target = vote.get(from);
            List<Integer> fl = mapVotes.get(target);
            if (fl == null)
                fl = new ArrayList<>();
            fl.add(from);
            mapVotes.put(target, fl);
        }
        Set<Integer> keys = mapVotes.keySet();
        List<Integer> keyList = new ArrayList<>();
        keyList.addAll(keys);
        // Sorting the targets in ascending order lists them by seat number. Target 0 sorts first,
        // but the loop skips it so abstainers can be added at the end.
        Collections.sort(keyList, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs > rhs ? 1 : (lhs == rhs ? 0 : -1);
            }
        });
        for (int i = 0; i < keyList.size(); i++) {
            int target = keyList.get(i);
            if (target == 0) continue;
            List<Integer> voteFl = mapVotes.get(target);
            if (voteFl == null) continue;
            builder.append(AppHelper.formatPlayers(voteFl)).append("投给了").append(getPlayerName(target)).append("; ");
        }
        // Abstentions, stored under target 0, are appended after every real target.
        List<Integer> abstainFl = mapVotes.get(0);
        if (abstainFl != null) {
            builder.append(AppHelper.formatPlayers(abstainFl)).append("弃票; ");
        }
        return builder.toString();
    }

    @JsonIgnore
    public String getPlayerName() {
        return getPlayerName(number);
    }

    @JsonIgnore
    public String getPlayerName(int number) {
        // For example, seat 5 is formatted as "[5号]".
        return "[" + number + "号]";
    }

    public static Message create(int type, int number) {
        return new Message(type, number);
    }
}
