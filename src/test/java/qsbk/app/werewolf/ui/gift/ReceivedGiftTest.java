/*
 * Opens the received-gifts screen for a user whose coupon count was set on the server, then checks
 * the exchange both on screen and in the server record. open() signs in, sets the coupons, builds
 * the activity and waits until the total and the empty history text appear; the after-method
 * finishes the screen.
 */
package qsbk.app.werewolf.ui.gift;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AccountManager;
import stubs.server.GameServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The received gifts are exchanged for coins on the server, and the exchange record lists it. */
public class ReceivedGiftTest extends AppTestBase {
    private ReceivedGiftActivity screen;

    @After
    public void close() {
        if (screen != null) screen.finish();
    }

    private State.User open(String phone, int coupons) {
        State.User me = GameServer.userById(signIn(phone).id);
        me.coupons = coupons;
        screen = Robolectric.buildActivity(ReceivedGiftActivity.class).setup().get();
        TextView count = screen.findViewById(R.id.tv_count);
        // Both the coupon total and the empty-history text have to appear, so the totals and the
        // record have both loaded.
        waitFor("the totals and the empty record", () -> String.valueOf(coupons).contentEquals(count.getText()) && screenText(screen).contains("暂无兑换历史"));
        return me;
    }

    @Test
    public void receivedGiftsAreExchangedForCoins() {
        State.User me = open("13962000001", 25);
        int coins = me.coin;
        // 25 coupons at 10 per diamond allow 2 diamonds, which spends 20 coupons and leaves 5, as
        // the asserts below check.
        assertEquals("2", ((TextView) screen.findViewById(R.id.tv_exchange_count)).getText().toString());
        screen.findViewById(R.id.btn_exchange_coin).performClick();
        RecyclerView record = screen.findViewById(R.id.recycler_view);
        waitFor("the exchange record", () -> record.getAdapter().getItemCount() == 1 && screenText(screen).contains("礼券 20"));
        assertEquals("成功兑换2钻石", ShadowToast.getTextOfLatestToast());
        assertEquals(coins + 2, me.coin);
        assertEquals(5, me.coupons);
        assertEquals(coins + 2, AccountManager.getInstance().getBalance());
        waitFor("the new totals", () -> "5".contentEquals(((TextView) screen.findViewById(R.id.tv_count)).getText()));
        // With 5 coupons left nothing can be exchanged, so the button no longer has a click
        // listener.
        assertFalse(screen.findViewById(R.id.btn_exchange_coin).hasOnClickListeners());
    }

    @Test
    public void tooFewGiftsCannotBeExchanged() {
        State.User me = open("13962000002", 9);
        // 9 coupons are fewer than the 10 one diamond needs, so the count shows 0 and the button
        // has no listener.
        assertEquals("0", ((TextView) screen.findViewById(R.id.tv_exchange_count)).getText().toString());
        assertFalse(screen.findViewById(R.id.btn_exchange_coin).hasOnClickListeners());
        assertEquals(9, me.coupons);
    }
}
