/*
 * Update check result holding the version, the download url and whether the upgrade is forced.
 */
package qsbk.app.werewolf.model;

public class UpdateInfo {

    public int force; // 1 强制升级 0 普通升级
    public String intro;
    public int version_code;
    public String version_name;
    public String url;

    public boolean isForce(){
        return force == 1;
    }
}
