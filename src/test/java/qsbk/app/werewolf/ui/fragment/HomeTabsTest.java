/*
 * Exercises the five home tabs of the main screen against the in-process game server. Each test
 * prepares server state through GameServer and State.User, starts the main screen with startMain,
 * switches tab with tab() and then waits with settle on conditions over views, fragments or server
 * records. The helpers walk the fragment tree: tab() finds a top-level tab fragment by its tag,
 * page() finds a pager page inside it by the pager adapter's tag, and shows() searches a view
 * subtree for visible text. The after-method closes the main screen so the next test starts fresh.
 */
package qsbk.app.werewolf.ui.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.HistoryDialog;
import qsbk.app.werewolf.dialog.SearchRoomDialog;
import qsbk.app.werewolf.dialog.SettingDialog;
import qsbk.app.werewolf.dialog.SimpleDialog;
import qsbk.app.werewolf.dialog.UserInfoDialog;
import qsbk.app.werewolf.dialog.pay.MoreTimeCardDialog;
import qsbk.app.werewolf.rank.RankDialog;
import qsbk.app.werewolf.ui.DailyBonusActivity;
import qsbk.app.werewolf.ui.InviteNewUserActivity;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.common.MoreTimeActivity;
import qsbk.app.werewolf.ui.common.WebActivity;
import qsbk.app.werewolf.ui.faceunity.PreviewActivity;
import qsbk.app.werewolf.ui.gift.ReceivedGiftActivity;
import qsbk.app.werewolf.ui.help.HelpActivity;
import qsbk.app.werewolf.ui.room.RoomActivity;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.widget.HornTextSwitcher;
import qsbk.app.werewolf.widget.TabLayout;
import stubs.server.GameServer;
import stubs.server.Room;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qsbk.app.werewolf.ui.MainJobsTest.closeMain;
import static qsbk.app.werewolf.ui.MainJobsTest.settle;
import static qsbk.app.werewolf.ui.MainJobsTest.shown;
import static qsbk.app.werewolf.ui.MainJobsTest.startMain;
import static qsbk.app.werewolf.ui.MainJobsTest.started;

/** The five home tabs signed in against the stand-in. */
public class HomeTabsTest extends AppTestBase {

    @After
    public void close() {
        closeMain();
    }

    /**
     * Clicks the indicator at the tag's place in the fixed order rank, watch, game, friend,
     * person, so "friend" maps to index 3, and returns that tab fragment's view once it is current
     * and shown.
     */
    private static View tab(MainActivity act, String tag) {
        TabHost tabs = act.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(Arrays.asList("rank", "watch", "game", "friend", "person").indexOf(tag)).performClick();
        // Waiting on both the current tag and the fragment view covers a tab that is already
        // selected while its fragment view is not yet shown.
        settle("the " + tag + " tab", () -> tabs.getCurrentTabTag().equals(tag) && act.getSupportFragmentManager().findFragmentByTag(tag).getView().isShown());
        return act.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        // The settle condition always holds, so this only gives the click's follow-up work a
        // chance to run before the caller checks what opened.
        settle("the click", () -> true);
    }

    /** Whether a shown text of the view (or below it) contains the text. */
    private static boolean shows(View view, String text) {
        // A hidden view, or one under a hidden ancestor, never counts, even when its text matches.
        if (view == null || !view.isShown()) return false;
        // Matches a substring, so a label with other text around the searched text still counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        // Recurses depth-first and stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The view of page i of the pager in the host fragment (null until the pager made it). */
    private static View page(Fragment host, int i) {
        // The tag follows the naming FragmentPagerAdapter uses for its pages, built from the
        // pager's view id and the page position.
        Fragment page = host.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i);
        return page != null ? page.getView() : null;
    }

    private static void tap(RecyclerView list, int position) {
        // Waits until the row at that adapter position has a view holder, which needs the row laid
        // out; callers scroll first when the row may be off screen.
        settle("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void gameTabButtonsOpenTheirScreens() {
        View page = tab(startMain("13911000101", new Intent()), MainActivity.TAB_GAME);
        // Each click is checked with started (an activity) or shown (a dialog) before the next
        // button is tapped.
        click(page, R.id.action_quick_start);
        started(RoomIndexActivity.class);
        click(page, R.id.action_rank);
        shown(RankDialog.class);
        click(page, R.id.action_gift);
        started(ReceivedGiftActivity.class);
        click(page, R.id.action_more_time_card);
        shown(MoreTimeCardDialog.class);
        click(page, R.id.action_help);
        started(HelpActivity.class);
        click(page, R.id.action_search);
        shown(SearchRoomDialog.class);
        click(page, R.id.action_setting);
        shown(SettingDialog.class);
        click(page, R.id.action_mirror);
        started(PreviewActivity.class);
        click(page, R.id.action_invite_new_user);
        started(InviteNewUserActivity.class);
        click(page, R.id.action_sign);
        started(DailyBonusActivity.class);
    }

    @Test
    public void gameTabShowsTheServersBannersAndGrantedCards() {
        GameServer.addBanner("", "http://dev.game.example:46663/werewolf/web/share?room_id=1");
        GameServer.addBanner("", "http://dev.game.example:46663/werewolf/web/share?room_id=2");
        // A monthly card expiring ten days from now (10 * 86400000 milliseconds) is what the
        // start-up check below is expected to turn into one granted card, an add_otc of 1.
        GameServer.userById(signIn("13911000102").id).monCardExpire = System.currentTimeMillis() + 10 * 86400000L;
        View page = tab(startMain("13911000102", new Intent()), MainActivity.TAB_GAME);
        assertEquals(1, started(MoreTimeActivity.class).getIntExtra("add_otc", 0));
        // The dot indicator is taken as the sign that the carousel holds both banners.
        settle("two banners", () -> page.findViewById(R.id.dot_view).isShown());
        View banner = ((ViewGroup) page.findViewById(R.id.carousel_view_pager)).getChildAt(0);
        banner.performClick();
        // Only the common part of the two banner addresses is checked, so either banner may be the
        // first child.
        assertTrue(started(WebActivity.class).getStringExtra("url").contains("/werewolf/web/share?room_id="));
    }

    @Test
    public void hornTickerShowsGroupCallsFromTheAdmin() throws Exception {
        startMain("13911000103", new Intent());
        // the main screen opened again, as when the app is left and opened again in the same process
        View page = tab(startMain("13911000103", new Intent()), MainActivity.TAB_GAME);
        // Builds a custom IM message whose JSON payload carries the inviter's name, the team size
        // 3 and the group id 55 that the ticker text and the lobby intent are checked against.
        TIMMessage message = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData("{\"Type\":1,\"Data\":{\"uname\":\"喇叭哥\",\"uid\":5,\"size\":3,\"area\":\"N\",\"groupid\":55}}".getBytes("UTF-8"));
        message.addElement(elem);
        // Sent in a C2C conversation to werewolf_admin; both callbacks are left empty because the
        // outcome is checked through the ticker.
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, "werewolf_admin").sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            public void onError(int code, String desc) {
            }

            public void onSuccess(TIMMessage sent) {
            }
        });
        HornTextSwitcher horn = page.findViewById(R.id.horn_text_switcher);
        settle("the horn", () -> shows(horn, "喇叭哥 邀请大家加入队伍，当前队伍人数3人。立即加入"));
        horn.getCurrentView().performClick();
        Intent lobby = started(RoomIndexActivity.class);
        // Tapping the ticker opens the lobby with the group id from the payload and the state
        // "group".
        assertEquals(55, lobby.getIntExtra("group_id", 0));
        assertEquals("group", lobby.getStringExtra("state"));
    }

    @Test
    public void watchTabListsLiveGamesPagesThemAndEntersOne() {
        State.User star = GameServer.userById(signIn("13911000111").id);
        GameServer.openRoom("S", star);
        Room newest = null;
        // Opens 21 plain rooms after the star's room, one more than a first page of 20 holds, so
        // scrolling to row 19 has to load a second page; newest keeps the last room opened.
        for (int i = 0; i < 21; i++) newest = GameServer.openRoom("N");
        View page = tab(startMain("13911000112", new Intent()), MainActivity.TAB_WATCH);
        RecyclerView players = page.findViewById(R.id.rv_popular_rooms);
        settle("the popular players", () -> players.getAdapter().getItemCount() > 0);
        // Scrolls to the end because the star may be the last entry of the popular list.
        players.scrollToPosition(players.getAdapter().getItemCount() - 1);
        settle("the popular player", () -> shows(players, star.name));

        RecyclerView games = page.findViewById(R.id.game_container);
        settle("the first page", () -> games.getAdapter().getItemCount() == 20);
        games.scrollToPosition(19);
        settle("the next page", () -> games.getAdapter().getItemCount() > 20);
        games.scrollToPosition(0);
        // Row 0 is expected to be the newest room, so this checks the list order as well as
        // entering a room.
        tap(games, 0);
        assertEquals(newest.id, started(RoomActivity.class).getIntExtra("roomId", 0));
    }

    @Test
    public void watchTabRoomNumberBoxChecksTheNumberAndEntersALiveRoom() {
        Room live = GameServer.openRoom("N");
        View page = tab(startMain("13911000113", new Intent()), MainActivity.TAB_WATCH);
        EditText box = page.findViewById(R.id.enter_room_id);
        // Each pair is the typed text and the toast expected for it: an empty box, text that is
        // not a number, and a number that no room has.
        String[][] tries = {{"", "请输入房间号"}, {"12ab", "请检查输入的房间号是否正确"}, {"999999", "房间不存在"}};
        for (String[] t : tries) {
            box.setText(t[0]);
            click(page, R.id.enter_action);
            // Waits for each toast instead of asserting at once, since the missing-room answer
            // comes from the server.
            settle(t[1], () -> t[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        box.setText(String.valueOf(live.id));
        click(page, R.id.enter_action);
        assertEquals(live.id, started(RoomActivity.class).getIntExtra("roomId", 0));
    }

    @Test
    public void friendTabListsFriendsFollowsAndFollowers() {
        State.User fan = GameServer.userById(signIn("13911000121").id), friend = GameServer.userById(signIn("13911000122").id);
        MainActivity act = startMain("13911000123", new Intent());
        State.User me = GameServer.userById(AccountManager.getInstance().getUserId());
        fan.follows.add(me.id);
        me.followers.add(fan.id);
        friend.follows.add(me.id);
        me.followers.add(friend.id);
        me.follows.add(friend.id);
        friend.followers.add(me.id);
        TabLayout inner = tab(act, MainActivity.TAB_FRIEND).findViewById(R.id.tab_layout);
        Fragment lists = act.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_FRIEND);
        // Page 0 of the friend tab is the friend list; a page is null until the pager builds it,
        // and shows() treats null as not shown.
        settle("the friend", () -> shows(page(lists, 0), "好友 :  1") && shows(page(lists, 0), friend.name));
        inner.performClick(1);
        settle("the followed", () -> shows(page(lists, 1), "关注 :  1") && shows(page(lists, 1), friend.name));
        inner.performClick(2);
        settle("the followers", () -> shows(page(lists, 2), "粉丝 :  2") && shows(page(lists, 2), fan.name));

        RecyclerView fans = page(lists, 2).findViewById(R.id.friend_container_rv);
        // The fan's row is found by name because the followers list holds two entries.
        tap(fans, indexOf(fans, fan.name));
        UserInfoDialog card = shown(UserInfoDialog.class);
        TextView follow = card.findViewById(R.id.btn_vote);
        settle("the follow button", () -> "关注".contentEquals(follow.getText()));
        follow.performClick();
        // Following must change both the server record and the button text before the wait ends.
        settle("following on the server", () -> me.follows.contains(fan.id) && "已关注".contentEquals(follow.getText()));
        follow.performClick();
        // Unfollowing asks for confirmation in a simple dialog before the server record changes.
        shown(SimpleDialog.class).findViewById(R.id.btn_vote).performClick();
        settle("unfollowing on the server", () -> !me.follows.contains(fan.id) && "关注".contentEquals(follow.getText()));
    }

    private static int indexOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows that are currently laid out are searched; a name outside them ends in the
            // AssertionError below.
            if (shows(list.getChildAt(i), name)) return list.getChildAdapterPosition(list.getChildAt(i));
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void friendSearchFindsPlayersAndSaysWhenItCannot() {
        State.User other = GameServer.userById(signIn("13911000131").id);
        other.name = "搜索目标131";
        MainActivity act = startMain("13911000132", new Intent());
        ((TabLayout) tab(act, MainActivity.TAB_FRIEND).findViewById(R.id.tab_layout)).performClick(3);
        Fragment lists = act.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_FRIEND);
        settle("the search page", () -> page(lists, 3) != null);
        View page = page(lists, 3);
        EditText box = page.findViewById(R.id.search_text);
        // An empty search box is answered at once with a toast, without waiting on the server.
        click(page, R.id.search_action);
        assertEquals("请输入要查找的玩家昵称", ShadowToast.getTextOfLatestToast());
        box.setText("没有这个人");
        click(page, R.id.search_action);
        settle("the server's answer", () -> "玩家不存在，请修改重试".equals(ShadowToast.getTextOfLatestToast()));
        box.setText("搜索目标131");
        click(page, R.id.search_action);
        // The result view must show the renamed player, which shows that the search matched by
        // name.
        settle("the player found", () -> shows(page.findViewById(R.id.search_result), "搜索目标131"));
    }

    @Test
    public void personTabShowsTheOwnRecordAndHistory() {
        State.User me = GameServer.userById(signIn("13911000141").id);
        // The werewolf wins, human wins and best weekly cup count are set on the server before the
        // main screen starts, so the person tab loads them when it first shows.
        me.wWin = 3;
        me.hWin = 4;
        me.highCup = 30;
        View page = tab(startMain("13911000141", new Intent()), MainActivity.TAB_PERSON);
        settle("the record", () -> "3".contentEquals(((TextView) page.findViewById(R.id.tv_werewolf_win)).getText())
                && "4".contentEquals(((TextView) page.findViewById(R.id.tv_human_win)).getText())
                && "30".contentEquals(((TextView) page.findViewById(R.id.tv_most_week_cup)).getText()));
        assertEquals("ID：" + me.id, ((TextView) page.findViewById(R.id.userid)).getText().toString());
        // The more-time card icon stays hidden for this account, which was given no card.
        assertFalse(page.findViewById(R.id.iv_more_time_card).isShown());
        click(page, R.id.history);
        shown(HistoryDialog.class);
    }

    @Test
    public void rankTabAsksEachBoardOfEachRange() {
        State.User me = GameServer.userById(signIn("13911000151").id);
        // One ranked game this week, with 15 cups and a win and stamped with the current time in
        // seconds, feeds both this week's and the total cup boards.
        me.history.add(new ObjectMapper().createObjectNode().put("game_type", "R").put("cup", 15).put("win", 1)
                .put("end_at", System.currentTimeMillis() / 1000));
        me.coin = 777;
        MainActivity act = startMain("13911000151", new Intent());
        tab(act, MainActivity.TAB_RANK);
        Fragment ranges = act.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_RANK);
        // Range pages are 0 last week, 1 this week and 2 total, as the tab buttons below select;
        // inside a range, inner tab 2 switches to the second board.
        settle("this week's cups", () -> myValue(page(ranges, 1), "15"));
        ((TabLayout) page(ranges, 1).findViewById(R.id.tab_layout)).performClick(2);
        settle("this week's diamonds", () -> myValue(page(ranges, 1), "777"));
        act.findViewById(R.id.tab_total).performClick();
        settle("the total cups", () -> myValue(page(ranges, 2), "15"));
        ((TabLayout) page(ranges, 2).findViewById(R.id.tab_layout)).performClick(2);
        // The levels board has to show the value that the server record's level() computes.
        settle("the levels", () -> myValue(page(ranges, 2), String.valueOf(me.level())));
        act.findViewById(R.id.tab_last_week).performClick();
        // Last week has no games, so its cup board shows the empty-rank text.
        settle("last week's empty cup board", () -> shows(page(ranges, 0), "暂无排名"));
    }

    /** Whether the range page's own-rank row shows this value. */
    private static boolean myValue(View range, String value) {
        // range is null until the pager builds that page, which counts as not showing the value.
        return range != null && range.findViewById(R.id.self_rank_layout).isShown()
                && value.contentEquals(((TextView) range.findViewById(R.id.tv_my_value)).getText());
    }
}
