/*
 * Drives the effects mirror against the in-process game server: each test signs in, opens home,
 * taps the mirror entry and works the sticker chooser. The before-method wires the sticker
 * downloader's service into this process so downloads can finish, and the after-method finishes
 * the mirror and home and unbinds that service again. Purchases are checked on both sides: the
 * server-side user record that openMirror returns, and the client's cached balance.
 */
package qsbk.app.werewolf.ui.faceunity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.utils.AccountManager;
import stubs.server.GameServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.werewolf.ui.MainJobsTest.closeMain;
import static qsbk.app.werewolf.ui.MainJobsTest.settle;
import static qsbk.app.werewolf.ui.MainJobsTest.startMain;

/**
 * The effects mirror opens from the home screen although the camera and the FaceUnity
 * licence are refused, and a sticker is bought from the server's balance.
 */
public class PreviewTest extends AppTestBase {
    /**
     * The open mirror, kept so the after-method can finish it; it stays null when a test fails
     * before the mirror starts.
     */
    private PreviewActivity mirror;

    @After
    public void close() {
        if (mirror != null) mirror.finish();
        closeMain();
        // Pairs with the binding registered before each test, so the next test binds afresh.
        FileDownloader.getImpl().unBindService();
    }

    /**
     * Binds the sticker downloader's service as the system would (Robolectric hands out no binder of its own).
     * The service belongs in its own process: in this one JVM it takes over the app's snapshot receiver, so
     * that is handed back.
     */
    @Before
    public void bindDownloadService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloadService.SeparateProcessService.class);
        // Builds and creates the service under Robolectric and asks it for its binder directly,
        // since no real bind takes place.
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get().onBind(intent);
        // Registers that binder for this intent, so when the downloader calls bindService the
        // shadow application hands this binder back.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /** Signs in, opens home, waits for its requests (the balance among them) and taps the mirror; returns the server's account. */
    private State.User openMirror(String phone) {
        MainActivity main = startMain(phone, new Intent());
        State.User me = GameServer.userByPhone(phone);
        // Home has to finish its requests first, because the mirror chooses between the buy and
        // the charge prompt from the balance loaded here.
        awaitRequests();
        main.findViewById(R.id.action_mirror).performClick();
        mirror = nextActivity(PreviewActivity.class);
        return me;
    }

    /** The sticker tile of the open tab that shows this price. */
    private View sticker(String price) {
        RecyclerView list = mirror.findViewById(R.id.effect_recycle_view);
        // A one-element array, because the lambda cannot assign a local; if several visible tiles
        // show the price, the last one in child order wins.
        final View[] tile = new View[1];
        waitFor("the sticker priced " + price, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView p = list.getChildAt(i).findViewById(R.id.price);
                // Hidden price labels are skipped, so tiles on tabs that are not open do not match
                // even when they share the price.
                if (p.isShown() && price.contentEquals(p.getText())) tile[0] = list.getChildAt(i);
            }
            return tile[0] != null;
        });
        return tile[0];
    }

    /** Opens the stickers, picks tab and sticker, downloads it, picks it again and taps "use". */
    private void chooseAndUse(int tab, String price) {
        // The chooser button is tapped only when the use button is not yet on screen, so calling
        // this with the chooser already open skips that tap.
        if (!mirror.findViewById(R.id.btn_use_effect).isShown()) mirror.findViewById(R.id.btn_choose_effect).performClick();
        mirror.findViewById(tab).performClick();
        // The first tap on a tile that is not yet downloaded starts its download; the second tap
        // below selects it.
        sticker(price).performClick();
        // The download counts as done once the tile's download mark is no longer visible.
        settle("the download", () -> sticker(price).findViewById(R.id.download_sign).getVisibility() != View.VISIBLE);
        sticker(price).performClick();
        mirror.findViewById(R.id.btn_use_effect).performClick();
    }

    private Dialog confirm(String tip) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog's text is exactly this tip, which tells the purchase
        // prompt apart from the charge prompt.
        assertEquals(tip, ((TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
        return dialog;
    }

    @Test
    public void mirrorOpensWithoutLicenceAndBuysASticker() {
        State.User me = openMirror("13962000011");
        TextureView preview = mirror.findViewById(R.id.pushpreview);
        // Robolectric gives the TextureView no surface of its own, so the listener is called by
        // hand with a 720x1280 size to start the camera path.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        waitFor("the licence refusal", () -> "licence refused".contentEquals(((TextView) mirror.findViewById(R.id.tv_system_error)).getText()));
        // The face detection hint is still on screen after the licence refusal.
        assertTrue(mirror.findViewById(R.id.iv_face_detect).isShown());

        chooseAndUse(R.id.btn_effect_good, "10");
        confirm("是否花费10钻石购买该贴纸").findViewById(R.id.btn_vote).performClick();
        waitFor("the purchase", () -> "购买成功".equals(ShadowToast.getTextOfLatestToast()));
        // The account starts at 100, so buying the 10-diamond sticker leaves 90 on the server, and
        // the client's cached balance follows.
        assertEquals(90, me.coin);
        assertTrue(me.stickers.contains(2));
        assertEquals(90, AccountManager.getInstance().getBalance());
    }

    @Test
    public void theServerRefusesWhatItsBalanceCannotPay() {
        State.User me = openMirror("13962000012");
        // Lowered only after home has loaded the balance, so the client still thinks the sticker
        // is affordable and offers the purchase; only the server can refuse it.
        me.coin = 5;
        chooseAndUse(R.id.btn_effect_good, "10");
        confirm("是否花费10钻石购买该贴纸").findViewById(R.id.btn_vote).performClick();
        // The server's refusal is checked in the request log under this tag, not in a toast.
        waitFor("the refusal", () -> ShadowLog.getLogsForTag("NetRequest").toString().contains("钻石不足"));
        assertEquals(5, me.coin);
        assertFalse(me.stickers.contains(2));
    }

    @Test
    public void aStickerDearerThanTheBalanceAsksToCharge() {
        State.User me = openMirror("13962000013");
        // Tapping use with nothing selected must give the choose-first toast before any sticker is
        // picked.
        mirror.findViewById(R.id.btn_choose_effect).performClick();
        mirror.findViewById(R.id.btn_use_effect).performClick();
        assertEquals("请先选择贴纸", ShadowToast.getTextOfLatestToast());
        chooseAndUse(R.id.btn_effect_special, "500");
        // A 500 sticker exceeds the 100 balance, so the charge prompt appears instead of the
        // purchase prompt, and nothing is spent.
        confirm("钻石不足，是否充值");
        assertEquals(100, me.coin);
    }
}
