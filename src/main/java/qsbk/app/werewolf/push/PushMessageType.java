/*
 * Maps each push type to the string found in the payload's type field. PushHelper matches payloads
 * against getValue(), so changing a string changes which payloads reach each branch.
 */
package qsbk.app.werewolf.push;

public enum  PushMessageType {
    SYSTEM_LOGOUT("system_logout"),//系统踢号
    USER_FOLLOW("user_follow"),//用户关注
    SYSTEM_NOTICE("system_notice"),//系统公告
    GAME("game"),//游戏推送消息
    MESSAGE("message"),//关注人的新消息
    INVITE_FRIEND("invite_friend"),//邀请好友
    GROUP_INVITE_FRIEND("group_invite"),//邀请群好友
    MONTH_CARD_EXPIRE("month_card_expire");//月卡到期

    private String value;
    private PushMessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
