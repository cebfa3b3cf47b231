/*
 * Checks the ranked-play dialogs against server-side history. Helpers set a user's level through
 * exp, add ranked game records straight into State, and open MainActivity. The rows helper
 * flattens a list's laid-out rows into one pipe-separated string for contains checks. RankDialog
 * loads when it gets window focus, so tests open it with focused rather than shown, and a later
 * focus call makes it fetch again.
 */
package qsbk.app.werewolf.rank;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.MainActivity;
import stubs.server.GameServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ranked-play dialog with today's games and the week top, the week/month/season ranks, reward and help. */
public class RankDialogsTest extends AppTestBase {
    /**
     * Null until openMain runs; close finishes it.
     */
    private MainActivity main;

    @After
    public void close() {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        if (main != null) main.finish();
    }

    /** Signs in a user of the given level (made by a first sign-in) and opens the home screen. */
    private State.User openMain(String phone, int level) {
        State.User me = GameServer.userById(signIn(phone).id);
        // Assumes levels come in steps of 100 exp, so level 8 means exp 700. The second signIn
        // gives the client a session that carries the changed level.
        me.exp = (level - 1) * 100;
        signIn(phone);
        grantCameraAndMicrophone();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return me;
    }

    /** Records a ranked game of the user that ended some days ago, as a finished room does. */
    private static void rankedGame(State.User user, int cup, int daysAgo) {
        // Takes the State.class lock around history changes, as
        // rankedGameClearsYesterdaysResultsOnRefetch also does, so the change does not overlap
        // server reads under that lock.
        synchronized (State.class) {
            // Adds at index 0, newest first. end_at is now minus daysAgo days in seconds, so 7
            // days is 604800 s back, and a positive cup counts as a win.
            user.history.add(0, new ObjectMapper().createObjectNode().put("cup", cup).put("number", 1).put("role", "V")
                    .put("end_at", System.currentTimeMillis() / 1000 - daysAgo * 86400L).put("win", cup > 0 ? 1 : 0)
                    .put("exp", 10).put("internal_id", 0).put("game_flag", "R-0").put("game_type", "R"));
        }
    }

    private static <T extends Dialog> T shown(Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return cls.cast(ShadowDialog.getLatestDialog());
    }

    /** Gives the dialog the window focus, as the system does once it shows (the ranked dialog loads then). */
    private static <T extends Dialog> T focused(Class<T> cls) {
        T dialog = shown(cls);
        // Called by hand to stand for the focus the system gives once the dialog shows, which
        // starts the dialog's load.
        dialog.onWindowFocusChanged(true);
        return dialog;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows. */
    private static String rows(Dialog d, int id) {
        RecyclerView list = d.findViewById(id);
        StringBuilder sb = new StringBuilder();
        // Only children the RecyclerView has laid out are read, so rows scrolled off screen are
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Walks the views depth-first, appending each TextView's text followed by '|'. A row with
        // a name and 95 cups gives name|95|.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void rankedDialogShowsTodaysGamesAndTheCompeteRanks() {
        State.User rival = GameServer.userById(signIn("13912010002").id);
        // The rival's only game is 7 days old, so it falls in last week's rank and not this
        // week's.
        rankedGame(rival, 30, 7);
        State.User me = openMain("13912010001", 8);
        rankedGame(me, 100, 0);
        rankedGame(me, -5, 0);
        main.findViewById(R.id.action_rank).performClick();
        RankDialog ranked = focused(RankDialog.class);
        waitFor("today's games", () -> "+100".equals(text(ranked, R.id.rank_result1)) && "-5".equals(text(ranked, R.id.rank_result2)));
        assertEquals("开始排位", text(ranked, R.id.start_rank_btn_desc));
        assertEquals("离结束还有", text(ranked, R.id.rank_time_tip));
        // This week's total is 100 + (-5) = 95.
        waitFor("the week top", () -> rows(ranked, R.id.rank_simple_user_rv).contains(me.name + "|95|"));

        ranked.findViewById(R.id.rank_btn).performClick();
        CompeteRankDialog ranks = shown(CompeteRankDialog.class);
        waitFor("this week and last week", () -> rows(ranks, R.id.rank_user_rv).contains(me.name)
                && rows(ranks, R.id.rank_simple_user_rv).contains(rival.name + "|30|"));
        assertFalse(rows(ranks, R.id.rank_user_rv).contains(rival.name));
        assertEquals("上周排行", text(ranks, R.id.last_rank_title));

        ranks.findViewById(R.id.last_week_rank_btn).performClick();
        waitFor("last week's rank", () -> rows(ranks, R.id.rank_user_rv).contains(rival.name));
        // Last week's view hides the last-rank strip, and iv_back returns to the current ranks.
        assertFalse(ranks.findViewById(R.id.last_rank_layout).isShown());
        ranks.findViewById(R.id.iv_back).performClick();
        ((ViewGroup) ranks.findViewById(R.id.tab_layout)).getChildAt(2).performClick();
        waitFor("this season's rank", () -> rows(ranks, R.id.rank_user_rv).contains(me.name));
        assertEquals("上赛季排行", text(ranks, R.id.last_rank_title));
    }

    @Test
    public void rankedDialogClearsYesterdaysResultsOnRefetch() {
        State.User me = openMain("13912010006", 8);
        rankedGame(me, 100, 0);
        rankedGame(me, -5, 0);
        main.findViewById(R.id.action_rank).performClick();
        RankDialog ranked = focused(RankDialog.class);
        waitFor("today's games", () -> "+100".equals(text(ranked, R.id.rank_result1)) && "-5".equals(text(ranked, R.id.rank_result2)));
        // Empties the server history, then gives focus again so the dialog fetches anew. The
        // result slots must then clear rather than keep the earlier games.
        synchronized (State.class) {
            me.history.clear();
        }
        ranked.onWindowFocusChanged(true);
        waitFor("a day without games", () -> "".equals(text(ranked, R.id.rank_result1)) && "".equals(text(ranked, R.id.rank_result2)));
        assertFalse(ranked.findViewById(R.id.rank_cup1).isSelected() || ranked.findViewById(R.id.rank_cup2).isSelected());
    }

    @Test
    public void rankedPlayRestsAfterThreeGamesADay() {
        State.User me = openMain("13912010003", 9);
        // Three games today reach the daily limit of three.
        for (int cup : new int[]{10, 10, -5}) rankedGame(me, cup, 0);
        main.findViewById(R.id.action_rank).performClick();
        RankDialog ranked = focused(RankDialog.class);
        waitFor("the third game", () -> "-5".equals(text(ranked, R.id.rank_result3)));
        assertEquals("休息一下", text(ranked, R.id.start_rank_btn_desc));
        ranked.findViewById(R.id.start_rank_btn).performClick();
        assertEquals("排位赛每日上限3局，明日再战", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rankedPlayIsLockedBelowLevelEight() {
        // Level 7 is one below the unlock level that the dialog names.
        openMain("13912010005", 7);
        main.findViewById(R.id.action_rank).performClick();
        RankDialog ranked = focused(RankDialog.class);
        waitFor("the lock", () -> ranked.findViewById(R.id.lock_layout).isShown());
        assertEquals("8级解锁", text(ranked, R.id.game_open_tips));
        ranked.findViewById(R.id.start_rank_btn).performClick();
        assertEquals("8级解锁", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rankTabShowsRewardAndHelp() {
        openMain("13912010004", 1);
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        waitFor("the rank tab", () -> main.findViewById(R.id.iv_rank_reward) != null);
        main.findViewById(R.id.iv_rank_reward).performClick();
        Dialog rewards = shown(RankRewardDialog.class);
        assertEquals("排位榜周榜奖励", text(rewards, R.id.tv_message));
        assertEquals("300个", text(rewards, R.id.tv_reward_first_count));
        rewards.dismiss();
        main.findViewById(R.id.iv_rank_helper).performClick();
        assertTrue(text(shown(RankHelperDialog.class), R.id.tv_rank_helper_desc).startsWith("1.排位榜依据排位赛所获得的奖杯数排名"));
    }
}
