/*
 * Plays the werewolf game's audio through four paths: home and in-game background music, one-shot
 * sound effects, and spoken voice tips that play one after another. Each raw resource id is looked
 * up in the static mMusicType table to pick its path, and ids missing from the table are played as
 * effects. Voice tips go into a shared queue, and a completion callback starts the next one, so
 * tips never overlap. Two static flags track whether home music and a voice tip are currently
 * playing; the play and stop methods read and reset them. Every path first checks its
 * MusicSettings switch and does nothing when that switch is off.
 */
package qsbk.app.werewolf.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.MusicPlayer;
import qsbk.app.werewolf.R;

/**
 * 狼人杀游戏音乐播放器
 *
 */
public class WerewolfMusicManager {

    /**
     * Category codes stored as values in mMusicType; playGameMusic switches on them to choose a
     * playback path.
     */
    private static final int BG_HOME = 0;
    private static final int GAME_BG_MUSIC = 1;
    private static final int GAME_EFFECT = 2;
    private static final int GAME_VOICE_TIP = 3;
    private static WerewolfMusicManager instance;
    /**
     * Maps raw resource ids to a category. Ids passed to playGameMusic that are not registered
     * here are treated as game effects. SparseArray.append falls back to
     * a slower insert when keys are not ascending.
     */
    private static SparseArray<Integer> mMusicType = new SparseArray<>();
    /**
     * Both flags are static, so every caller shares them. isForeGroundMusicPlaying decides whether
     * a new tip starts at once or waits in the queue. isHomeMusicPlaying stops playHomeBgMusic
     * from restarting the home track on repeated calls.
     */
    private static boolean isForeGroundMusicPlaying;
    private static boolean isHomeMusicPlaying;

    static {
        mMusicType.append(R.raw.bg_home, BG_HOME);

        mMusicType.append(R.raw.bg_night, GAME_BG_MUSIC);
        mMusicType.append(R.raw.bg_sheriff_music, GAME_BG_MUSIC);

        mMusicType.append(R.raw.bg_button_press, GAME_EFFECT);
        mMusicType.append(R.raw.bg_game_area_press, GAME_EFFECT);
        mMusicType.append(R.raw.bg_doctor_save, GAME_EFFECT);
        mMusicType.append(R.raw.bg_doctor_kill, GAME_EFFECT);
        mMusicType.append(R.raw.bg_draw, GAME_EFFECT);
        mMusicType.append(R.raw.bg_lost, GAME_EFFECT);
        mMusicType.append(R.raw.bg_win, GAME_EFFECT);
        mMusicType.append(R.raw.bg_guard, GAME_EFFECT);
        mMusicType.append(R.raw.bg_hunter_kill, GAME_EFFECT);
        mMusicType.append(R.raw.bg_idiot, GAME_EFFECT);
        mMusicType.append(R.raw.bg_death_dialog, GAME_EFFECT);
        mMusicType.append(R.raw.bg_seer_check, GAME_EFFECT);
        mMusicType.append(R.raw.bg_sheriff_destory, GAME_EFFECT);
        mMusicType.append(R.raw.bg_sheriff_give_up, GAME_EFFECT);
        mMusicType.append(R.raw.bg_sheriff_pass, GAME_EFFECT);
        mMusicType.append(R.raw.bg_vote_result_dialog, GAME_EFFECT);
        mMusicType.append(R.raw.bg_vote_select, GAME_EFFECT);
        mMusicType.append(R.raw.bg_wolf_kill, GAME_EFFECT);
        mMusicType.append(R.raw.bg_wolf_suicide, GAME_EFFECT);
        mMusicType.append(R.raw.matchsuccess, GAME_EFFECT);
        mMusicType.append(R.raw.bg_day_vote, GAME_EFFECT);
        mMusicType.append(R.raw.bg_receive_gift, GAME_EFFECT);
        mMusicType.append(R.raw.bg_robber_enter, GAME_EFFECT);
        mMusicType.append(R.raw.bg_robber_change_role, GAME_EFFECT);
        mMusicType.append(R.raw.bg_cupid_choose_lover, GAME_EFFECT);

        mMusicType.append(R.raw.bg_player_01, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_02, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_03, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_04, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_05, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_06, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_07, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_08, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_09, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_10, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_11, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_12, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_13, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_14, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_15, GAME_VOICE_TIP);

        mMusicType.append(R.raw.bg_day, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_death, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_doctor_kill_ask, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_doctor_save_ask, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_guard_ask, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_night_begin, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_night_wolf, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_peace_eve, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_player_speak, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_role_asign, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_seer_check_ask, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_sheriff, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_sheriff_decide_order, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_vote_result, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_vote_tips, GAME_VOICE_TIP);
        mMusicType.append(R.raw.bg_vote, GAME_VOICE_TIP);

        isForeGroundMusicPlaying = false;
        isHomeMusicPlaying = false;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WerewolfMusicManager getInstance() {
        if (instance == null) {
            instance = new WerewolfMusicManager();
        }
        return instance;
    }

    /**
     * All three players are taken from MusicPlayer.getInstance(). They split the roles into
     * background music, queued voice tips and effects.
     */
    private MusicPlayer mDefaultPlayerManager;
    private MusicPlayer mForegroundPlayerManager;
    private MusicPlayer mGameEffectPlayerManager;
    /**
     * Holds voice-tip ids waiting for the current tip to finish. It is a concurrent deque because
     * the completion callback polls it outside the synchronized methods.
     */
    private Queue<Integer> mPlayRawQueue;

    private WerewolfMusicManager() {
        mDefaultPlayerManager = MusicPlayer.getInstance();
        mForegroundPlayerManager = MusicPlayer.getInstance();
        mGameEffectPlayerManager = MusicPlayer.getInstance();
        mPlayRawQueue = new LinkedBlockingDeque<>();
    }

    /**
     * Does nothing while the home flag is set. Otherwise it stops whatever the background player
     * is playing and then starts bg_home. The flag is set only when the background-music switch is
     * on, so a later call retries if the switch is turned on in the meantime.
     */
    public void playHomeBgMusic() {
        if (!isHomeMusicPlaying) {
            if (mDefaultPlayerManager.isPlaying()) {
                mDefaultPlayerManager.stop();
            }
            if (MusicSettings.getSwitchGameMusicBg()) {
                isHomeMusicPlaying = true;
                mDefaultPlayerManager.play(AppHelper.getPlayPath(R.raw.bg_home), true);
            }
        }

    }

    /**
     * Replaces the current background track with raw. The home flag is cleared only when something
     * was playing, so a following playHomeBgMusic call starts the home track again. With the
     * switch off, the old track is still stopped and nothing new plays.
     */
    public void playDefaultBgMusic(int raw) {
        if (mDefaultPlayerManager.isPlaying()) {
            isHomeMusicPlaying = false;
            mDefaultPlayerManager.stop();
        }
        if (MusicSettings.getSwitchGameMusicBg()) {
            mDefaultPlayerManager.play(AppHelper.getPlayPath(raw));
        }
    }

    /**
     * Button clicks go through EffectPlayer rather than the effect MusicPlayer, but they use the
     * same effect switch.
     */
    public void playButtonPressMusic() {
        if (MusicSettings.getSwitchGameMusicEffect()) {
            EffectPlayer.play(R.raw.bg_button_press);
        }
    }

    public void playGameAreaPressMusic() {
        if (MusicSettings.getSwitchGameMusicEffect()) {
            EffectPlayer.play(R.raw.bg_game_area_press);
        }
    }

    /**
     * For example, number 7 resolves to bg_player_07, which is registered as a voice tip, so it is
     * queued behind any tip already playing.
     */
    public void playNumberMusic(int number) {
        playGameMusic(getPlayerNumberRawId(number));
    }

    /**
     * Handles each id in order. For example, (R.raw.bg_night, R.raw.bg_day) replaces the
     * background music with bg_night, then queues or starts the bg_day tip. Synchronized so
     * concurrent callers don't interleave their queue additions.
     */
    public synchronized void playGameMusic(int... raws) {
        for (int raw : raws) {
            switch (mMusicType != null ? mMusicType.get(raw, GAME_EFFECT) : GAME_EFFECT) {
                case BG_HOME:
                    playHomeBgMusic();
                    break;

                case GAME_BG_MUSIC:
                    playDefaultBgMusic(raw);
                    break;

                case GAME_VOICE_TIP:
                    playForegroundMusic(raw);
                    break;

                case GAME_EFFECT:
                default:
                    playGameEffectMusic(raw);
                    break;
            }
        }
    }

    /**
     * Always enqueues first and then starts the queue head only when no tip is playing. A tip that
     * arrives mid-playback therefore waits for the completion callback. With the tips switch off,
     * the id is dropped and never queued.
     */
    private synchronized void playForegroundMusic(final int raw) {
        if (MusicSettings.getSwitchGameMusicTips()) {
            mPlayRawQueue.add(raw);
            if (!isForeGroundMusicPlaying && !mPlayRawQueue.isEmpty()) {
                playForegroundMusicService(mPlayRawQueue.poll());
            }
        }
    }

    /**
     * Plays raw on the effect player without queuing, so effects can overlap tips and background
     * music.
     */
    private void playGameEffectMusic(int raw) {
        if (MusicSettings.getSwitchGameMusicEffect()) {
            mGameEffectPlayerManager.play(AppHelper.getPlayPath(raw));
        }
    }

    /**
     * Plays one tip with a completion listener and marks a tip as playing. The listener advances
     * through the queue until it is empty.
     */
    private void playForegroundMusicService(final int rawId){
        Logger.e("WolfPlayerManager", rawId + " start");
        mForegroundPlayerManager.play(AppHelper.getPlayPath(rawId), false, new MusicPlayer.OnPlayCompleteListener() {

            @Override
            public void onComplete() {
                Logger.e("WolfPlayerManager", rawId + " complete");

                // Chains straight to the next queued tip, so the playing flag stays true across
                // the whole run and is cleared only when the queue is empty.
                if (!mPlayRawQueue.isEmpty()) {
                    playForegroundMusicService(mPlayRawQueue.poll());
                } else {
                    isForeGroundMusicPlaying = false;
                }
            }

            @Override
            public void onStop() {
                Logger.e("WolfPlayerManager", rawId + " stop");
                // A stop clears the flag but leaves the queue as it is. Any remaining tips start
                // on the next playForegroundMusic call.
                isForeGroundMusicPlaying = false;
            }
        });

        isForeGroundMusicPlaying = true;
    }

    /**
     * Builds a zero-padded resource name and looks it up at runtime. For example, 3 gives
     * "bg_player_03" and 12 gives "bg_player_12". Numbers outside 1..15 return -1 without a
     * lookup.
     */
    private int getPlayerNumberRawId(int number) {
        if (number > 0 && number <= 15) {
            Context context = JsonUtils.getInstance().getAppContext();
            Resources res = context.getResources();
            String name = "bg_player_" + ((number < 10) ? ("0" + number) : number);
            return res.getIdentifier(name, "raw", context.getPackageName());
        }
        return -1;
    }


    public void stopHomeBgMusic() {
        stopDefaultBgMusic();
    }

    /**
     * Clears the home flag unconditionally so the next playHomeBgMusic restarts the home track.
     */
    public void stopDefaultBgMusic() {
        isHomeMusicPlaying = false;
        mDefaultPlayerManager.stop();
    }

    /**
     * Empties the queue before stopping, so the completion callback finds nothing left to chain.
     * The flag is reset last in case the player's callback did not reset it.
     */
    public void stopForegroundMusic() {
        mPlayRawQueue.clear();
        mForegroundPlayerManager.stop();
        isForeGroundMusicPlaying = false;
    }

}
