/*
 * Invite shown to a user, built from the sender, the room id and the game type.
 */
package qsbk.app.werewolf.model;

import java.io.Serializable;

import qsbk.app.werewolf.utils.AppHelper;

public class InviteContent implements Serializable {

    /**
     * 用户头像
     */
    public String avatar;

    /**
     * 用户名
     */
    public String name;

    /**
     * 用户id
     */
    public long id;

    /**
     * 包间号
     */
    public int content_id;
    /**
     * 游戏类型
     */
    public String game_type;

    public boolean isGroupInvite;

    public String getMessage() {
        // Group invites leave out the room id; otherwise name "host" and content_id 1024 read
        // "host 邀请你进入他的私房：1024".
        if (isGroupInvite) {
            return name + " 邀请你和他一起组队狼人杀杀杀";
        } else {
            return name + " 邀请你进入他的私房：" + content_id;
        }
    }

    /**
     * Reads no field of the invite and only passes the fixed template to AppHelper.formatAppName.
     */
    public String getDialogMessage() {
        return AppHelper.formatAppName("邀请你%s");
    }
}
