/*
 * Checks the guide overlays, the screenshot share prompt, the image viewer opened from the own
 * avatar and the scheme link router, each signed in through GameServer. Activities are built by
 * open, which sets them up and records them in opened so close finishes them; the home screen
 * comes from MainJobsTest's startMain and is closed there. MediaStoreStandIn answers the app's
 * media-store queries with the path saveImage last wrote, which lets the tests decide which image
 * is newest. follow resolves a link through the package manager before opening the router, so the
 * link's resolution to the router is checked along with the routing.
 */
package qsbk.app.werewolf.ui.common;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.InviteNewUserActivity;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.ui.help.HelpActivity;
import qsbk.app.werewolf.ui.question.QuestionGuideMaskActivity;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.ui.share.ScreenImageShareActivity;
import qsbk.app.werewolf.utils.AccountManager;
import stubs.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.werewolf.ui.MainJobsTest.closeMain;
import static qsbk.app.werewolf.ui.MainJobsTest.settle;
import static qsbk.app.werewolf.ui.MainJobsTest.startMain;
import static qsbk.app.werewolf.ui.MainJobsTest.started;

/**
 * The guide overlays, screenshot sharing, the image viewer and the deep-link router,
 * signed in against the game server stand-in.
 */
public class UtilityScreensTest extends AppTestBase {
    /**
     * Activities built by open, finished in close before the main screen is closed.
     */
    private final ArrayList<Activity> opened = new ArrayList<>();

    @After
    public void close() {
        for (Activity activity : opened) activity.finish();
        closeMain();
    }

    /**
     * Runs create, start, postCreate, resume and visible, then records the activity for close.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        opened.add(activity);
        return activity;
    }


    @Test
    public void homeGuidePointsAtQuickStartAndStartsIt() {
        PreferenceUtils.instance().putBoolean("more_time_received", true);
        MainActivity main = startMain("13962000041", new Intent());
        // The home screen is expected to start GuideActivity on its own; the test opens it from
        // the very intent that was sent.
        Intent intent = started(GuideActivity.class);
        GuideActivity guide = open(GuideActivity.class, intent);
        assertTrue(screenText(guide).contains("玩标准和私房请点击这里～"));
        Rect button = new Rect();
        main.findViewById(R.id.action_quick_start).getGlobalVisibleRect(button);
        // The guide's first position shares the horizontal centre of the quick-start button's
        // visible area, and showing the guide sets guide_home.
        assertEquals(button.centerX(), ((Rect) intent.getParcelableArrayListExtra(GuideActivity.POSITION).get(0)).centerX());
        assertTrue(PreferenceUtils.instance().getBoolean("guide_home", false));

        // Tapping the mask finishes the guide with SHOW_GUIDE; Robolectric doesn't pass that
        // result back, so it is fed to the main screen by hand, which then opens the room lobby.
        guide.findViewById(R.id.guide_mask).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(GuideActivity.SHOW_GUIDE, shadowOf(guide).getResultCode());
        shadowOf(main).receiveResult(intent, GuideActivity.SHOW_GUIDE, null);
        assertNotNull(started(RoomIndexActivity.class));
    }

    @Test
    public void guideOverlaysCloseOnTheirOwnTaps() {
        Intent empty = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class);
        // With no positions the guide finishes at once.
        assertTrue(open(GuideActivity.class, empty).isFinishing());

        Intent guide = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)
                .putParcelableArrayListExtra(GuideActivity.POSITION, new ArrayList<>(Arrays.asList(new Rect(10, 100, 200, 160))))
                .putStringArrayListExtra(GuideActivity.TIPS, new ArrayList<>(Arrays.asList("开始游戏")));
        GuideActivity known = open(GuideActivity.class, guide);
        // The own button closes the guide without setting a result, which leaves RESULT_CANCELED.
        known.findViewById(R.id.i_known).performClick();
        assertTrue(known.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(known).getResultCode());

        Intent mask = new Intent(RuntimeEnvironment.getApplication(), QuestionGuideMaskActivity.class)
                .putExtra(QuestionGuideMaskActivity.MASK_POSITION, new Rect(0, 300, 720, 420));
        QuestionGuideMaskActivity question = open(QuestionGuideMaskActivity.class, mask);
        FrameLayout area = question.findViewById(R.id.mask_click_area);
        assertTrue(area.isShown());
        // The click area follows the rect: top 300 becomes its top margin and 420 − 300 gives its
        // height of 120.
        assertEquals(300, ((FrameLayout.LayoutParams) area.getLayoutParams()).topMargin);
        assertEquals(120, area.getLayoutParams().height);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // the tap ring has played, laid out at its size
        assertTrue(question.findViewById(R.id.click_effect).getWidth() > 0);
        area.performClick();
        assertTrue(question.isFinishing());
    }

    /** The system's media store as far as the screenshot listener reads it: the newest image. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Set by saveImage and read by every query; static because Robolectric creates the
         * provider, not the test.
         */
        static String newest;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Null gives an empty cursor; otherwise one row of the path and the current time in
            // seconds, in the projection's order, and since the row holds two values MatrixCursor
            // accepts it only for a two-column projection.
            if (newest != null) cursor.addRow(new Object[]{newest, System.currentTimeMillis() / 1000});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Saves an image as the system would and tells the media store's observers. */
    private static void saveImage(String name) throws Exception {
        // The file lands under the app's external files directory, with mkdirs for the nested
        // folders the name carries; the image is a blank 72 × 128 PNG.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(72, 128, BufferedImage.TYPE_INT_RGB), "png", file);
        MediaStoreStandIn.newest = file.getPath();
        // The change is announced on an item URI under the external images URI, and 1.5 s of clock
        // lets the app's observer query the provider and act.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void aScreenCaptureOffersToShareIt() throws Exception {
        // Registers the provider under the media store's authority so the app's queries of
        // MediaStore URIs reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        signIn("13962000042");
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        opened.add(help.get());
        // A camera photo starts nothing, and a screenshot saved while the screen is paused starts
        // nothing either; only one saved while HelpActivity is resumed starts
        // ScreenImageShareActivity with its path.
        saveImage("DCIM/Camera/IMG_1.png");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        help.pause();
        saveImage("Pictures/Screenshots/Screenshot_1.png");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        help.resume();
        saveImage("Pictures/Screenshots/Screenshot_2.png");
        ScreenImageShareActivity share = open(ScreenImageShareActivity.class, started(ScreenImageShareActivity.class));
        assertEquals(MediaStoreStandIn.newest, share.getIntent().getStringExtra("path"));
        assertNotNull(((ImageView) share.findViewById(R.id.share_image)).getDrawable());
        // The share screen lists four targets.
        assertEquals(4, ((GridView) share.findViewById(R.id.live_grid)).getAdapter().getCount());
        assertTrue(screenText(share).contains("分享到"));
    }

    /** Opens the person tab of a new home screen and taps the own avatar once the profile is loaded. */
    private View tapOwnAvatar(String phone) {
        // The fifth tab is the person tab; the wait needs both its fragment and a local user whose
        // avatar matches GameServer's, so the tap sees the current avatar.
        MainActivity main = startMain(phone, new Intent());
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
        settle("the own profile", () -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_PERSON) != null
                && GameServer.userByPhone(phone).avatar.equals(AccountManager.getInstance().getUser().avatar));
        View avatar = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_PERSON).getView().findViewById(R.id.avatar);
        avatar.performClick();
        return avatar;
    }

    @Test
    public void theOwnAvatarOpensInTheImageViewer() {
        // With the avatar as GameServer first had it, the tap must start no image viewer; the loop
        // drains every started activity to check.
        tapOwnAvatar("13962000043");
        settle("a while", () -> true);
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
        }

        // Once GameServer holds an image address, a second home screen loads it and the tap opens
        // ImageViewerActivity with that address and the avatar's on-screen bounds; the viewer
        // shows its transition image and closes when the image is tapped.
        String url = "http://dev.game.example:46663/avatar/13962000043.png";
        GameServer.userByPhone("13962000043").avatar = url;
        View avatar = tapOwnAvatar("13962000043");
        Intent intent = started(ImageViewerActivity.class);
        assertEquals(url, intent.getStringExtra(ImageViewerActivity.IMAGE_URL));
        int[] at = new int[2];
        avatar.getLocationOnScreen(at);
        assertEquals(new Rect(at[0], at[1], at[0] + avatar.getWidth(), at[1] + avatar.getHeight()), intent.getParcelableExtra(ImageViewerActivity.KEY_IMG_LOCATION));
        ImageViewerActivity viewer = open(ImageViewerActivity.class, intent);
        assertTrue(viewer.findViewById(R.id.transition_img).isShown());
        viewer.findViewById(R.id.image).performClick();
        settle("the viewer to close", viewer::isFinishing);
    }

    /** Opens a link as the system would: the package manager picks the activity for the VIEW intent. */
    private void follow(String link) {
        // The BROWSABLE category limits resolution to activities that accept links from a browser,
        // as a system link open would; the match must be SchemeRedirectActivity, which finishes as
        // soon as it has routed.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(SchemeRedirectActivity.class.getName(), target.activityInfo.name);
        assertTrue(open(SchemeRedirectActivity.class, view.setClassName(target.activityInfo.packageName, target.activityInfo.name)).isFinishing());
    }

    @Test
    public void deepLinksOpenTheRoomOrTheRewards() {
        signIn("13962000044");
        // A numeric room_id opens the lobby in area C and group state for that group, marked as
        // coming from the web; the reward host opens InviteNewUserActivity, also marked.
        follow("werewolf://personal?room_id=1234");
        Intent room = started(RoomIndexActivity.class);
        assertEquals("C", room.getStringExtra("area"));
        assertEquals("group", room.getStringExtra("state"));
        assertEquals(1234, room.getIntExtra("group_id", 0));
        assertTrue(room.getBooleanExtra("from_web", false));

        follow("werewolf://reward");
        assertTrue(started(InviteNewUserActivity.class).getBooleanExtra("from_web", false));
    }

    @Test
    public void deepLinksFallBackToHomeOrSignIn() {
        signIn("13962000045");
        // A room_id that isn't a number, or none at all, falls back to the home screen; signed
        // out, the same valid link goes to SplashActivity and the account stays signed out.
        follow("werewolf://personal?room_id=abc");
        assertNotNull(started(MainActivity.class));
        follow("werewolf://personal");
        assertNotNull(started(MainActivity.class));

        AccountManager.getInstance().logout();
        follow("werewolf://personal?room_id=1234");
        assertNotNull(started(SplashActivity.class));
        assertFalse(AccountManager.getInstance().isLogin());
    }
}
