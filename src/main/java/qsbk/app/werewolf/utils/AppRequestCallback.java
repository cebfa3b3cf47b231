/*
 * Supplies a network callback that sends every request it serves with a fixed "app" header and, on
 * failure code -103, logs the user out through the shared user-info provider and then broadcasts a
 * force-logout intent in-process.
 */
package qsbk.app.werewolf.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.NetworkCallback;
import qsbk.app.core.utils.JsonUtils;

public class AppRequestCallback extends NetworkCallback {

	@Override
	public void onFailed(int requestCode, String failureMessage) {
		// -103: the session is no longer valid, force a logout
		if (requestCode == -103) {
			JsonUtils.getInstance().getUserInfoProvider().onLogout(failureMessage);
			// The broadcast goes out after the provider's onLogout, so receivers of this local
			// broadcast run after the logout state has already been applied; other failure codes
			// are ignored.
			Intent intent = new Intent("qsbk.app.FORCE_LOGOUT");
			LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(intent);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("app", "100");
		return headers;
	}

}
