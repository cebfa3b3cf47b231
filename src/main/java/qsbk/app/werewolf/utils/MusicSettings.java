package qsbk.app.werewolf.utils;

import qsbk.app.core.utils.PreferenceUtils;

/**
 * Sound and notification switches, kept in the preferences; all default to on. While muted (for
 * example during a phone call) the three music switches read as off without changing what is
 * stored.
 */
public class MusicSettings {
    private static boolean sMute;

    public static void setMute(boolean mute) {
        sMute = mute;
    }

    public static boolean getSwitchGameMusicBg() {
        return !sMute && get("switch_game_music_bg");
    }

    public static void setSwitchGameMusicBg(boolean on) {
        set("switch_game_music_bg", on);
    }

    public static boolean getSwitchGameMusicEffect() {
        return !sMute && get("switch_game_music_effect");
    }

    public static void setSwitchGameMusicEffect(boolean on) {
        set("switch_game_music_effect", on);
    }

    public static boolean getSwitchGameMusicTips() {
        return !sMute && get("switch_game_music_tips");
    }

    public static void setSwitchGameMusicTips(boolean on) {
        set("switch_game_music_tips", on);
    }

    public static boolean getSwitchInvite() {
        return get("switch_invite");
    }

    public static void setSwitchInvite(boolean on) {
        set("switch_invite", on);
    }

    public static boolean getSwitchSnow() {
        return get("switch_snow");
    }

    public static void setSwitchSnow(boolean on) {
        set("switch_snow", on);
    }

    private static boolean get(String key) {
        return PreferenceUtils.instance().getBoolean(key, true);
    }

    private static void set(String key, boolean on) {
        PreferenceUtils.instance().putBoolean(key, on);
    }
}
