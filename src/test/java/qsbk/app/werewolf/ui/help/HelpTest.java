/*
 * Follows the help entry from home to the tutorial menu, then into the game-flow page and the
 * board description dialog. It checks the URL each web view last loaded, since the shadow web
 * views only record that URL.
 */
package qsbk.app.werewolf.ui.help;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.common.WebActivity;
import qsbk.app.werewolf.utils.ServerUrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.werewolf.ui.MainJobsTest.closeMain;
import static qsbk.app.werewolf.ui.MainJobsTest.startMain;

/**
 * The help entry of the home screen opens the tutorial menu; its pages and the board
 * descriptions load the static teaching pages of the chosen host set (no page is fetched here).
 */
public class HelpTest extends AppTestBase {
    /**
     * Built from the test host prefix, so the asserts expect the test host set to be the one in
     * use.
     */
    private static final String PAGES = ServerUrls.STATIC_URL_PREFIX_TEST + "/new_teach/";
    @After
    public void close() {
        closeMain();
    }

    @Test
    public void helpOpensTheTeachingPages() {
        startMain("13962000021", new Intent()).findViewById(R.id.action_help).performClick();
        HelpActivity help = nextActivity(HelpActivity.class);
        assertTrue(screenText(help).contains("教程"));

        help.findViewById(R.id.help_game_step).performClick();
        WebActivity page = nextActivity(WebActivity.class);
        assertEquals(PAGES + "flow.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(screenText(page).contains("游戏流程"));
        page.finish();

        help.findViewById(R.id.help_area_desc).performClick();
        HelpAreaIndexActivity boards = nextActivity(HelpAreaIndexActivity.class);
        boards.findViewById(R.id.area_standard_idiot).performClick();
        Dialog board = ShadowDialog.getLatestDialog();
        assertTrue(board.isShowing());
        assertEquals("12人白痴局", ((TextView) board.findViewById(R.id.tv_message)).getText().toString());
        // The standard idiot board's dialog loads the teaching index page with type Z.
        assertEquals(PAGES + "index.html?type=Z", shadowOf((WebView) board.findViewById(R.id.protocol)).getLastLoadedUrl());
        board.dismiss();
        boards.finish();
        help.finish();
    }
}
