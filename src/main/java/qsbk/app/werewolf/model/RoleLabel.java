/*
 * Pairs a role id with a one-character label and a display name for marking players. Equality and
 * hashing use only the label, so two roles that share a label are treated as the same entry.
 */
package qsbk.app.werewolf.model;

import android.text.TextUtils;

import java.io.Serializable;

import qsbk.app.werewolf.utils.GameRoleAreaUtils;

public class RoleLabel implements Serializable {
    public String role;
    // 一个汉字, 标识角色
    public String label;
    // 角色名称
    public String desc;
    // 是否被标记
    public boolean isMarked;

    /**
     * Derives label and desc from the role through initLabel.
     */
    public RoleLabel(String role) {
        this.role = role;
        this.isMarked = false;
        initLabel(role);
    }

    /**
     * Takes label and desc as given, skipping the derivation in initLabel.
     */
    public RoleLabel(String role, String label, String desc) {
        this.role = role;
        this.label = label;
        this.desc = desc;
        this.isMarked = false;
    }

    private void initLabel(String role) {
        // The first matching role check wins. Any role that matches none of the checks gets the
        // "new role" label "新".
        if (GameRoleAreaUtils.isVillager(role)) {
            label = "民";
            desc = "村民";
        } else if (GameRoleAreaUtils.isFatMan(role)) {
            label = "胖";
            desc = "胖子";
        } else if (GameRoleAreaUtils.isHunter(role)) {
            label = "枪";
            desc = "枪牌";
        } else if (GameRoleAreaUtils.isDoctor(role)) {
            label = "巫";
            desc = "女巫";
        } else if (GameRoleAreaUtils.isSeer(role)) {
            label = "预";
            desc = "预言家";
        } else if (GameRoleAreaUtils.isGuard(role)) {
            label = "守";
            desc = "守卫";
        } else if (GameRoleAreaUtils.isIdiot(role)) {
            label = "白";
            desc = "白痴";
        } else if (GameRoleAreaUtils.isBlackMarketeer(role)) {
            label = "黑";
            desc = "黑商";
        } else if (GameRoleAreaUtils.isWolf(role)) {
            label = "狼";
            desc = "狼人";
        } else if (GameRoleAreaUtils.isWolfKing(role)) {
            // The wolf king shares the label "枪" with the hunter, so the two compare equal under
            // equals.
            label = "枪";
            desc = "枪牌";
        } else if (GameRoleAreaUtils.isWolfBigBrother(role)) {
            label = "兄";
            desc = "狼兄";
        } else if (GameRoleAreaUtils.isWolfYoungerBrother(role)) {
            label = "弟";
            desc = "狼弟";
        } else if (GameRoleAreaUtils.isCupid(role)) {
            label = "丘";
            desc = "丘比特";
        } else if (GameRoleAreaUtils.isRobber(role)) {
            label = "盗";
            desc = "盗贼";
        } else {
            label = "新";
            desc = "新角色";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoleLabel)) return false;
        RoleLabel other = (RoleLabel) o;
        // TextUtils.equals treats two null labels as equal.
        return TextUtils.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }
}
