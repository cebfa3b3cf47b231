/*
 * Chat group record whose getAreaName turns the area code into a name through GameRoleAreaUtils.
 */
package qsbk.app.werewolf.model;

import qsbk.app.werewolf.utils.GameRoleAreaUtils;

public class ChatGroup {
    public String uname;
    public int uid;
    public int size;
    public String area;

    public int groupid;

    public String getAreaName(){
        return GameRoleAreaUtils.getAreaName(area);
    }

}
