/*
 * Opens RoomActivity directly for a room id GameServer does not know and checks how the room
 * answers a refused socket: with a valid sign-in it closes with a toast, and with a token set to
 * "expired" it closes with another toast and starts SplashActivity. After each test both socket
 * clients are disconnected or detached and the account is cleared.
 */
package qsbk.app.werewolf.ui.room;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.WerewolfSocketClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How a room answers the server refusing its socket (BaseRoomFragment.onWerewolfDisconnect). */
public class RoomDisconnectTest extends AppTestBase {

    @After
    public void closeSocket() {
        // The room socket is disconnected and both clients detached, so no listener from this room
        // outlives it.
        WerewolfSocketClient.getInstance().disconnect();
        WerewolfSocketClient.getInstance().detach();
        LogicalSocketClient.getInstance().detach();
        AccountManager.getInstance().clearAccount();
    }

    @Test
    public void unknownRoomClosesTheRoomAndExpiredTokenGoesToSplash() {
        signIn("13977000031");
        RoomActivity room = open(987654);
        waitFor("the room to close", room::isFinishing);
        assertEquals("房间不存在", ShadowToast.getTextOfLatestToast());

        AccountManager.getInstance().setToken("expired");
        // The same unknown room id as before; only the token differs, so the second toast and the
        // splash start come from the token.
        room = open(987654);
        waitFor("the room to close", room::isFinishing);
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(started().contains(SplashActivity.class.getName()));
    }

    private static RoomActivity open(int roomId) {
        // The same extras the lobby passes when it starts a room.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class)
                .putExtra("area", "A").putExtra("roomId", roomId).putExtra("playerCount", 6);
        return Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
    }

    private static List<String> started() {
        List<String> names = new ArrayList<>();
        // Drains every started intent, skipping those without a component.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }
}
