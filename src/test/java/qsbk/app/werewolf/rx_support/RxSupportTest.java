/*
 * Checks two behaviours of the screen base classes, using real requests to the local API and the
 * app's NetRequest log. Requests wrapped by an activity or fragment deliver nothing once that
 * screen is destroyed, while unwrapped requests still answer. The home rank fragment's ViewPager
 * asks for each week's page only the first time that page is shown.
 */
package qsbk.app.werewolf.rx_support;

import android.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.common.HostSettingActivity;
import qsbk.app.werewolf.ui.fragment.HomeRankFragment;

import static org.junit.Assert.assertEquals;

/** The screens' base classes drop answers once gone, and pages load once, when first shown. */
public class RxSupportTest extends AppTestBase {

    private static HomeRankFragment addRank(HostSettingActivity host) {
        HomeRankFragment rank = new HomeRankFragment();
        // commitNow makes the fragment's view exist before the caller reads it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, rank).commitNow();
        return rank;
    }

    @Test
    public void answersArrivingAfterTheScreenIsGoneAreDropped() {
        ActivityController<HostSettingActivity> controller = Robolectric.buildActivity(HostSettingActivity.class).setup();
        HomeRankFragment fragment = addRank(controller.get());
        List<String> arrived = new CopyOnWriteArrayList<>();
        controller.get().wrapRequest(request()).subscribe(record(arrived, "activity"));
        fragment.wrapRequest(request()).subscribe(record(arrived, "fragment"));
        // Destroying straight after subscribing ends both wrapped requests before their answers
        // can come back.
        controller.pause().stop().destroy();
        // The unbound requests prove answers still arrive. Waiting for two of them gives any
        // wrapped answer time to land, so their absence means they were dropped.
        request().subscribe(record(arrived, "unbound"));
        waitFor("the unbound answer", () -> arrived.contains("unbound"));
        request().subscribe(record(arrived, "later"));
        waitFor("a later answer", () -> arrived.contains("later"));
        // Only the unbound names, in order; an "activity" or "fragment" entry would mean a wrapped
        // answer got through.
        assertEquals(Arrays.asList("unbound", "later"), arrived);
    }

    private static Observable<ResponseBody> request() {
        return ApiManager.getInstance().getAccountLoader().getPhoneCn();
    }

    private static ApiObserver record(final List<String> arrived, final String name) {
        return new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject object) {
                arrived.add(name);
            }
        };
    }

    @Test
    public void rankPagesLoadOnceWhenFirstShown() {
        signIn("13977000041");
        ActivityController<HostSettingActivity> host = Robolectric.buildActivity(HostSettingActivity.class).setup();
        HomeRankFragment rank = addRank(host.get());
        waitFor("this week's cup rank", () -> rankAnswers() > 0);
        ViewPager weeks = rank.getView().findViewById(R.id.view_pager);
        // The first load is this week's page; selecting page 0 triggers the request for last
        // week's.
        weeks.setCurrentItem(0);
        waitFor("last week's cup rank", () -> rankAnswers() > 1);
        // Paging back and forth must not ask again, since each page loads once.
        weeks.setCurrentItem(1);
        weeks.setCurrentItem(0);
        // Waits half a second in real time, giving any repeated request time to reach the log.
        long settled = System.currentTimeMillis() + 500;
        waitFor("the pages to settle", () -> System.currentTimeMillis() > settled);
        assertEquals(Arrays.asList("cup_rank this_week", "cup_rank last_week"), rankRequests());
        host.pause().stop().destroy();
    }

    private static long rankAnswers() {
        // Counts the answers logged as starting with "<-- 200" for any URL containing "_rank?".
        return ShadowLog.getLogsForTag("NetRequest").stream().filter(l -> l.msg.startsWith("<-- 200") && l.msg.contains("_rank?")).count();
    }

    /** The rank pages asked for, in order (the app's request log). */
    private static List<String> rankRequests() {
        List<String> asked = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetRequest")) {
            if (!item.msg.startsWith("--> GET") || !item.msg.contains("_rank?")) continue;
            // "--> GET " is 8 characters, so substring(8) leaves the URL. Path segment 1 plus the
            // range parameter name the page, for example "cup_rank this_week".
            HttpUrl url = HttpUrl.parse(item.msg.substring(8));
            asked.add(url.pathSegments().get(1) + " " + url.queryParameter("range"));
        }
        return asked;
    }
}
