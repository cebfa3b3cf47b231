/*
 * Exercises the diamond price grid, the month card bought through PayNoUIActivity and the
 * extra-time card popup. Each test checks the orders GameServer records and the user's coin and
 * card counts there. Every test signs in its own phone number, so lastOrder can pick that user's
 * newest order out of the server's shared list. The paid path is driven by posting the SDK result
 * message straight to PayActivity's handler. close tears down whichever screens a test built.
 */
package qsbk.app.werewolf.ui.pay;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.pay.MoreTimeCardDialog;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.common.MoreTimeActivity;
import qsbk.app.werewolf.wxapi.WXPayEntryActivity;
import stubs.server.GameServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Buying diamonds, the month card bought without UI, the extra-time card popup. The
 * Alipay and WeChat stand-ins answer unpaid.
 */
public class PayJobsTest extends AppTestBase {
    /**
     * Both fields stay null in tests that don't build the screen, and close checks for that.
     */
    private PayActivity pay;
    private ActivityController<MainActivity> main;

    @After
    public void close() {
        if (pay != null) pay.finish();
        // main is held as an ActivityController, so it is taken down through pause, stop and
        // destroy; pay only needs finish.
        if (main != null) main.pause().stop().destroy();
    }

    /**
     * Signs in through the app and returns the server's record for that phone, from which the
     * tests read coin, card and order data.
     */
    private static State.User signedIn(String phone) {
        signIn(phone);
        return GameServer.userByPhone(phone);
    }

    /** The price grid, once the price list came in. */
    private void priceGrid() {
        pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        // The grid fills in only after the price list arrives, and the ￥30 tile is taken as the
        // sign that it has.
        waitFor("the price grid", () -> screenText(pay).contains("￥30"));
    }

    private MainActivity home() {
        grantCameraAndMicrophone();
        // Permissions are granted first because the gate before the main screen asks for camera
        // and microphone. MainActivity is built from an explicit Intent naming it.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        return main.get();
    }

    @Test
    public void diamondsBoughtByAlipayEndUnpaidAndTheOrderIsReportedCancelled() {
        State.User me = signedIn("13900340001");
        priceGrid();
        clickText(pay.getWindow().getDecorView(), "￥30");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The ￥30 tile opens a confirm dialog that pairs 30 yuan with 330 diamonds and offers the
        // payment choices.
        assertTrue(text(confirm.getWindow().getDecorView()).contains("30元购买330钻石，请选择支付方式"));
        confirm.findViewById(R.id.tv_choice_zfb).performClick();
        // The server's order for this user records the method ali, the money 30.0 and the status
        // cancel. A cancelled order leaves the coin count at 100.
        waitFor("the order to be reported", () -> "cancel".equals(lastOrder(me).path("status").asText()));
        assertEquals("ali", lastOrder(me).path("pay").asText());
        assertEquals("30.0", lastOrder(me).path("money").asText());
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(100, me.coin);
    }

    @Test
    public void wechatPayAnswersUnpaidThroughTheEntryScreenAndTheOrderIsReportedFailed() {
        State.User me = signedIn("13900340002");
        priceGrid();
        clickText(pay.getWindow().getDecorView(), "￥6");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_choice_wx).performClick();
        // The WeChat answer comes back through WXPayEntryActivity, which finishes as soon as it is
        // set up.
        assertTrue(nextActivity(WXPayEntryActivity.class).isFinishing());
        waitFor("the order to be reported", () -> "cancel".equals(lastOrder(me).path("status").asText()));
        assertEquals("wx", lastOrder(me).path("pay").asText());
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(100, me.coin);
    }

    /**
     * Alipay's paid answer, given by this test as the SDK hands it back to the screen (the
     * stand-in never answers paid): the order is reported and the balance is read again.
     */
    @Test
    public void paidAlipayAnswerIsReportedAndRefreshesTheBalance() {
        State.User me = signedIn("13900340003");
        priceGrid();
        // Exactly one logged balance answer means the screen's own first read is in. Only then is
        // the balance changed, so that earlier read can't overwrite 430 later.
        waitFor("the screen's own balance", () -> balanceAnswers() == 1);
        JSONObject[] order = new JSONObject[1];
        // Creates an Alipay order through the same loader call the screen uses, with the screen's
        // appFlag. Storing its record_id on the screen makes the later report refer to this order.
        ApiManager.getInstance().getPayLoader().getAliCharge(pay.appFlag, 30, 30).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject json) {
                order[0] = json;
            }
        });
        waitFor("the order", () -> order[0] != null);
        pay.record_id = order[0].optLong("record_id");
        // The server balance is raised before the paid answer arrives, so the read that the answer
        // triggers returns 430.
        me.coin = 430;
        // The message carries SDK_PAY_FLAG and a result string with resultStatus 9000.
        // out_trade_no is taken from the order's res field by the screen's own decodePayInfo.
        Message paid = pay.mHandler.obtainMessage(BasePayActivity.SDK_PAY_FLAG, "resultStatus={9000};memo={};result={}");
        paid.getData().putString("out_trade_no", pay.decodePayInfo(order[0].optString("res"), "out_trade_no"));
        paid.sendToTarget();
        // A paid answer is reported with the status processing, and the balance shown on screen
        // then changes to 430.
        waitFor("the order to be reported", () -> "processing".equals(lastOrder(me).path("status").asText()));
        waitFor("the new balance", () -> screenText(pay).contains("430"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void monthCardBoughtWithoutUiEndsUnpaid() {
        State.User me = signedIn("13900340004");
        // The home screen's card action opens MoreTimeCardDialog, whose price text arrives later,
        // hence the wait.
        home().findViewById(R.id.action_more_time_card).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof MoreTimeCardDialog);
        waitFor("the card price", () -> text(card.getWindow().getDecorView()).contains("30元"));
        card.findViewById(R.id.buy_btn).performClick();
        // Buying starts PayNoUIActivity, which shows only the confirm dialog for the month card.
        PayNoUIActivity buy = nextActivity(PayNoUIActivity.class);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView()).contains("花费30元购买加时包月卡?"));
        confirm.findViewById(R.id.tv_choice_zfb).performClick();
        waitFor("the order to be reported", () -> "cancel".equals(lastOrder(me).path("status").asText()));
        // The cancelled order's item is monthcard. The screen then finishes itself, and cardLeft
        // staying 0 shows no card was granted.
        assertEquals("monthcard", lastOrder(me).path("item").asText());
        waitFor("the pay screen to close", buy::isFinishing);
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(0, me.cardLeft());
    }

    @Test
    public void monthCardHolderIsGrantedExtraTimeCardsOnTheHomeScreen() {
        State.User me = signedIn("13900340005");
        // A month card expiring seven days ahead (7 × 86400000 ms = 604800000 ms) is set on the
        // server record before the home screen starts. Main then opens MoreTimeActivity with one
        // card granted, and confirming it stores more_time_received.
        me.monCardExpire = System.currentTimeMillis() + 7 * 86400000L;
        home();
        MoreTimeActivity popup = nextActivity(MoreTimeActivity.class);
        assertTrue(screenText(popup).contains("恭喜您获得 1 张加时卡\n此奖励最多累积 3 张"));
        assertEquals(1, me.cards);
        popup.findViewById(R.id.confirm).performClick();
        assertTrue(popup.isFinishing());
        assertTrue(PreferenceUtils.instance().getBoolean("more_time_received", false));
    }

    /**
     * Scans from the end so this user's newest order wins. With none found, it returns
     * MissingNode, on which path and asText still return a value, so the waits keep polling
     * instead of throwing.
     */
    private static JsonNode lastOrder(State.User me) {
        List<JsonNode> orders = GameServer.orders();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).path("uid").asLong() == me.id) return orders.get(i);
        }
        return MissingNode.getInstance();
    }

    /**
     * Stops at each TextView and otherwise walks the ViewGroup's children. Visibility is not
     * checked, so hidden texts are included.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
