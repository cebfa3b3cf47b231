/*
 * Keeps the signed-in player's account state in one lazily created instance. Most setters also
 * write their value to PreferenceUtils, so the constructor can restore it on the next launch. The
 * user is stored as JSON under "user" and parsed again by getUser whenever the in-memory copy is
 * null. Login means a non-empty token plus a positive user id. logout clears the stored fields,
 * then signs out of the IM SDK and disconnects the socket client. Save-traffic mode and the
 * game-area refresh flag live only in memory and reset each process.
 */
package qsbk.app.werewolf.utils;

import android.text.TextUtils;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.model.WUser;

public class AccountManager {

	private static AccountManager mInstance;

	private WUser mUser;
	private String token;

	/**
	 * Starts at -1 when nothing was stored; getBalance reports any value of 0 or below as 0.
	 */
	private long balance;
	private long certificate;// 认证证书数量

	private String userSig;
	private boolean isInGame;
	
	/**
	 * 0 means no choice made yet (prompt needed), 1 means enabled, 2 means disabled; never
	 * persisted.
	 */
	private int mSaveTrafficMode;
	private boolean mRefreshGameArea;

	private int mMoreTimeCardCount;// 更多时间卡数量
	private int mMoreTimeCardPrice; // 更多时间卡价格

	private AccountManager() {
		// Restores every persisted field; counts default to 0 and the card price to 10 when their
		// keys were never written.
		mUser = parseDataToUser();

		PreferenceUtils preferenceUtils = PreferenceUtils.instance();
		token = preferenceUtils.getString("token", "");
		balance = preferenceUtils.getLong("balance", -1);
		certificate = preferenceUtils.getLong("certificate", -1);
		userSig = preferenceUtils.getString("userSig", "");
		mMoreTimeCardCount = preferenceUtils.getInt("moreTimeCardCount", 0);
		mMoreTimeCardPrice = preferenceUtils.getInt("moreTimeCardPrice", 10);
	}

	/**
	 * Returns null when the "user" key is missing or empty, which is the state clearAccount leaves
	 * behind.
	 */
	private WUser parseDataToUser() {
		String userData = PreferenceUtils.instance().getString("user", null);
		if (!TextUtils.isEmpty(userData)) {
			return JsonUtils.fromJson(userData, WUser.class);
		}
		return null;
	}

	/**
	 * Builds the instance on first use, which is when preferences are first read.
	 */
	public static AccountManager getInstance() {
		if (mInstance == null)
			mInstance = new AccountManager();
		return mInstance;
	}

	public WUser getUser() {
		// A null copy triggers a fresh parse, so a user written to preferences elsewhere is picked
		// up here.
		if (mUser == null) {
			mUser = parseDataToUser();
		}
		return mUser;
	}

	public int getLevel() {
		// Falls back to level 1 when no user is loaded, and exp below falls back to 0.
		return getUser() != null ? getUser().level : 1;
	}

	public void setLevel(int level) {
		// The separate "level" key is written even with no user; a loaded user is updated and
		// re-saved as JSON through setUser.
		PreferenceUtils.instance().putInt("level", level);
		WUser user = getUser();
		if (user != null) {
			user.level = level;
			setUser(user);
		}
	}

	public long getExp() {
		return getUser() != null ? getUser().exp : 0;
	}

	public void setInGame(boolean isInGame) {
		this.isInGame = isInGame;
		// Entering a game stops the home music; leaving a game does not restart it here.
		if (this.isInGame)
			WerewolfMusicManager.getInstance().stopHomeBgMusic();
	}

	public boolean isInGame() {
		return isInGame;
	}

	public long getBalance() {
		return balance > 0 ? balance : 0;
	}

	public void setBalance(long balance) {
		this.balance = balance;
		PreferenceUtils.instance().putLong("balance", balance);
	}

	public long getCertificate() {
		return certificate > 0 ? certificate : 0;
	}

	public void setCertificate(long certificate) {
		this.certificate = certificate;
		PreferenceUtils.instance().putLong("certificate", certificate);
	}

	public long getUserId() {
		// Reads the field directly instead of calling getUser; yields 0 while no user is held.
		return mUser != null ? mUser.getOriginId() : 0;
	}

	public void setUser(WUser user) {
		mUser = user;
		String userData = null;
		// A null user stores a null string under "user", which parseDataToUser treats as empty.
		if (mUser != null) {
			userData = JsonUtils.toJson(mUser);
		}
		PreferenceUtils.instance().putString("user", userData);
	}

	public boolean isLogin() {
		// For example, token "abc" with no loaded user gives getUserId 0, so this returns false.
		return !TextUtils.isEmpty(token) && getUserId() > 0;
	}

	public void setToken(String token) {
		this.token = token;
		PreferenceUtils.instance().putString("token", token);
	}

	public String getToken() {
		return token;
	}

	public void clearAccount() {
		Logger.d("push", "clear account and push data");
		// The user is cleared first, so setLevel(0) below finds no user and only writes the
		// "level" key. The "user" and "token" keys are then removed outright, and the push binding
		// is reset to an empty string.
		setUser(null);
		setToken(null);
		setBalance(0);
		setLevel(0);
		setUserSig(null);
		setCertificate(0);
		PreferenceUtils.instance().removeKey("user");
		PreferenceUtils.instance().removeKey("token");
		PreferenceUtils.instance().putString("pushUserBind", "");
	}

	/**
	 * 月认证到期时间设置
	 */
	public void setMonthCardExpire(long mon_card_expire) {
		mUser.mon_card_expire = mon_card_expire;
		setUser(mUser);
	}

	public void logout() {
		// Local account data is cleared before the IM logout starts; the callback only logs, so a
		// failed IM logout does not restore the account.
		clearAccount();

		// IM登出
		TIMManager.getInstance().logout(new TIMCallBack() {
			@Override
			public void onError(int code, String desc) {
				Logger.d("timsdk", "logout error. code:" + code + ", msg:" + desc);
			}

			@Override
			public void onSuccess() {
				Logger.d("timsdk", "logout succ");
			}
		});
		LogicalSocketClient.getInstance().disconnect();
	}

	public void setUserSig(String userSig) {
		this.userSig = userSig;
		PreferenceUtils.instance().putString("userSig", userSig);
	}

	public String getUserSig() {
		return userSig;
	}

	public void setMoreTimeCardCount(int cardCount) {
		this.mMoreTimeCardCount = cardCount;
		PreferenceUtils.instance().putInt("moreTimeCardCount", cardCount);
	}

	public int getMoreTimeCardCount() {
		return this.mMoreTimeCardCount;
	}

	public void enableSaveTrafficMode() {
		mSaveTrafficMode = 1;
	}
	
	public void disableSaveTrafficMode(){
		mSaveTrafficMode = 2;
	}

	public boolean isNeedPromptSaveTrafficMode() {
		return mSaveTrafficMode == 0;
	}

	public boolean isSaveTrafficModeEnabled() {
		return mSaveTrafficMode == 1;
	}

	public void setRefreshGameArea(boolean isNeedRefresh) {
		mRefreshGameArea = isNeedRefresh;
	}

	public boolean isNeedRefreshGameArea() {
		return mRefreshGameArea;
	}

    public int getMoreTimeCardPrice() {
        return mMoreTimeCardPrice;
    }

    public void setMoreTimeCardPrice(int mMoreTimeCardPrice) {
        // Zero or negative prices are ignored, keeping the previous value (10 if never set).
        if (mMoreTimeCardPrice > 0){
		    this.mMoreTimeCardPrice = mMoreTimeCardPrice;
		    PreferenceUtils.instance().putInt("moreTimeCardPrice",mMoreTimeCardPrice);
        }
    }
}
