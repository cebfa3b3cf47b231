/*
 * Holds one global theme and turns default resource ids into that theme's replacements, plus
 * lookups from role strings to drawable and string resources. A static block builds a table of
 * per-theme maps once, keyed by theme string; setTheme picks one of them into mResMap. Every
 * getReal* call then reads mResMap, so results depend on the last setTheme call, and before any
 * call ids come back unchanged. The role lookups pick an id by testing the role against a fixed
 * order of GameRoleAreaUtils checks, and most of them route the result through getRealResId.
 */
package qsbk.app.werewolf.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;

public class ThemeResources {

	// 统一当前使用的主题
	private static String mTheme;

	// 主题中的资源集
	private static Map<String, Map<Integer, Object>> mThemeResMap = new HashMap<String, Map<Integer, Object>>();
	// 当前使用的资源集
	private static Map<Integer, Object> mResMap = null;

	/**
	 * Chooses the active map; any theme string with no entry, null included
	 * (HashMap.containsKey(null) is false here), falls back to the "" map, e.g. setTheme("Z") uses
	 * dayMap while getTheme still returns "Z".
	 */
	public static void setTheme(String theme) {
		mTheme = theme;
		if (mThemeResMap.containsKey(mTheme)) {
			mResMap = mThemeResMap.get(mTheme);
		} else {
			// The selected map is shared, not copied, so changes to it would show in every later
			// lookup for that theme.
			mResMap = mThemeResMap.get("");
		}
	}

	static {
		// Entries shared by every theme; each theme map copies them with putAll first, then adds
		// or overrides its own keys.
		Map<Integer, Object> bookBaseMap = new HashMap<Integer, Object>();
		bookBaseMap.put(R.id.help_config, ServerUrls.HELP_ROLE);

		Map<Integer, Object> dayMap = new HashMap<Integer, Object>();
		dayMap.putAll(bookBaseMap);
		dayMap.put(R.drawable.dialog_header_cover_happy, R.drawable.dialog_header_cover_ranking);
		mThemeResMap.put("", dayMap);

		Map<Integer, Object> mapA = new HashMap<Integer, Object>();
		mapA.putAll(bookBaseMap);
		// Maps the two ids to themselves, so theme "A" resolves them exactly as with no entry.
		mapA.put(R.drawable.room_type_cover_a, R.drawable.room_type_cover_a);
		mapA.put(R.drawable.room_type_bg_a, R.drawable.room_type_bg_a);
		mThemeResMap.put("A", mapA);

		Map<Integer, Object> mapB = new HashMap<Integer, Object>();
		mapB.putAll(bookBaseMap);
		mapB.put(R.drawable.room_type_cover_a, R.drawable.room_type_cover_b);
		mapB.put(R.drawable.room_type_bg_a, R.drawable.room_type_bg_b);
		mThemeResMap.put("B", mapB);

		Map<Integer, Object> mapN = new HashMap<Integer, Object>();
		mapN.putAll(bookBaseMap);
		mapN.put(R.drawable.room_type_cover_a, R.drawable.room_type_cover_n);
		mapN.put(R.drawable.room_type_bg_a, R.drawable.room_type_bg_n);
		// The three room backgrounds are swapped only in themes N, S, R, C, C-a, C-d, C-c and C-b;
		// the "", A and B maps leave them as they are.
		mapN.put(R.drawable.room_background_day, R.drawable.room_background_day_s);
		mapN.put(R.drawable.room_background_night, R.drawable.room_background_night_s);
		mapN.put(R.drawable.room_background_night_light, R.drawable.room_background_night_light_s);
		mThemeResMap.put("N", mapN);

		Map<Integer, Object> mapD = new HashMap<Integer, Object>();
		mapD.putAll(bookBaseMap);
		mapD.put(R.drawable.room_type_cover_a, R.drawable.room_type_cover_s);
		mapD.put(R.drawable.room_type_bg_a, R.drawable.room_type_bg_s);
		mapD.put(R.drawable.room_background_day, R.drawable.room_background_day_s);
		mapD.put(R.drawable.room_background_night, R.drawable.room_background_night_s);
		mapD.put(R.drawable.room_background_night_light, R.drawable.room_background_night_light_s);
		mThemeResMap.put("S", mapD);

		Map<Integer, Object> mapR = new HashMap<Integer, Object>();
		mapR.putAll(bookBaseMap);
		// Theme "R" swaps this header like the "" map, but keeps the room type cover and
		// background ids unchanged.
		mapR.put(R.drawable.dialog_header_cover_happy, R.drawable.dialog_header_cover_ranking);
		mapR.put(R.drawable.room_background_day, R.drawable.room_background_day_s);
		mapR.put(R.drawable.room_background_night, R.drawable.room_background_night_s);
		mapR.put(R.drawable.room_background_night_light, R.drawable.room_background_night_light_s);
		mThemeResMap.put("R", mapR);

		Map<Integer, Object> mapC = new HashMap<Integer, Object>();
		mapC.putAll(bookBaseMap);
		mapC.put(R.drawable.room_type_cover_a, R.drawable.room_type_cover_s);
		mapC.put(R.drawable.room_type_bg_a, R.drawable.room_type_bg_s);
		mapC.put(R.drawable.room_background_day, R.drawable.room_background_day_s);
		mapC.put(R.drawable.room_background_night, R.drawable.room_background_night_s);
		mapC.put(R.drawable.room_background_night_light, R.drawable.room_background_night_light_s);
		mThemeResMap.put("C", mapC);

		Map<Integer, Object> mapCA = new HashMap<Integer, Object>();
		mapCA.putAll(bookBaseMap);
		mapCA.put(R.drawable.room_type_cover_a, R.drawable.room_type_cover_s);
		mapCA.put(R.drawable.room_type_bg_a, R.drawable.room_type_bg_s);
		mapCA.put(R.drawable.room_background_day, R.drawable.room_background_day_s);
		mapCA.put(R.drawable.room_background_night, R.drawable.room_background_night_s);
		mapCA.put(R.drawable.room_background_night_light, R.drawable.room_background_night_light_s);
		mThemeResMap.put("C-a", mapCA);

		Map<Integer, Object> mapCD = new HashMap<Integer, Object>();
		mapCD.putAll(bookBaseMap);
		mapCD.put(R.drawable.room_type_cover_a, R.drawable.room_type_cover_s);
		mapCD.put(R.drawable.room_type_bg_a, R.drawable.room_type_bg_s);
		mapCD.put(R.drawable.room_background_day, R.drawable.room_background_day_s);
		mapCD.put(R.drawable.room_background_night, R.drawable.room_background_night_s);
		mapCD.put(R.drawable.room_background_night_light, R.drawable.room_background_night_light_s);
		mThemeResMap.put("C-d", mapCD);

		Map<Integer, Object> mapCC = new HashMap<Integer, Object>();
		mapCC.putAll(bookBaseMap);
		mapCC.put(R.drawable.room_type_cover_a, R.drawable.room_type_cover_s);
		mapCC.put(R.drawable.room_type_bg_a, R.drawable.room_type_bg_s);
		mapCC.put(R.drawable.room_background_day, R.drawable.room_background_day_s);
		mapCC.put(R.drawable.room_background_night, R.drawable.room_background_night_s);
		mapCC.put(R.drawable.room_background_night_light, R.drawable.room_background_night_light_s);
		mThemeResMap.put("C-c", mapCC);

		Map<Integer, Object> mapCB = new HashMap<Integer, Object>();
		mapCB.putAll(bookBaseMap);
		mapCB.put(R.drawable.room_type_cover_a, R.drawable.room_type_cover_s);
		mapCB.put(R.drawable.room_type_bg_a, R.drawable.room_type_bg_s);
		mapCB.put(R.drawable.room_background_day, R.drawable.room_background_day_s);
		mapCB.put(R.drawable.room_background_night, R.drawable.room_background_night_s);
		mapCB.put(R.drawable.room_background_night_light, R.drawable.room_background_night_light_s);
		mThemeResMap.put("C-b", mapCB);
	}

	/**
	 * Returns the mapped id only when the active map holds an Integer for it; a missing key, a
	 * null value or a non-Integer value (such as the help_config entry if it is a String) returns
	 * the input id. Example: after setTheme("B"), room_type_cover_a gives room_type_cover_b, while
	 * after setTheme("A") it gives room_type_cover_a.
	 */
	public static int getRealResId(int resId) {
		if (mResMap != null && mResMap.containsKey(resId)) {
			Object object = mResMap.get(resId);
			if (object != null && object instanceof Integer) {
				resId = (Integer) object;
			}
		}
		return resId;
	}

	/**
	 * Id 0 short-circuits to an empty string so callers with no resource never call getString with
	 * 0; otherwise the themed id is read through the app context held by the JsonUtils singleton.
	 */
	public static String getRealResStr(int resId) {
		if (resId == 0) {
			return "";
		}
		return JsonUtils.getInstance().getAppContext().getString(getRealResId(resId));
	}

	/**
	 * Same as the single-argument form, but passes num as a format argument to the themed string.
	 */
	public static String getRealResStr(int resId, int num) {
		if (resId == 0) {
			return "";
		}
		return JsonUtils.getInstance().getAppContext().getString(getRealResId(resId), num);
	}

	/**
	 * String-argument variant of the formatted lookup; 0 still yields an empty string.
	 */
	public static String getRealResStr(int resId, String num) {
		if (resId == 0) {
			return "";
		}
		return JsonUtils.getInstance().getAppContext().getString(getRealResId(resId), num);
	}

	/**
	 * Counterpart of getRealResId for String values: returns the mapped String, or an empty string
	 * when there is no map, no entry, or a non-String value.
	 */
	public static String getRealStr(int resId) {
		if (mResMap != null && mResMap.containsKey(resId)) {
			Object object = mResMap.get(resId);
			if (object != null && object instanceof String) {
				return (String) object;
			}
		}
		return "";
	}

	/**
	 * These three checks hand the raw theme to GameRoleAreaUtils, so they see the value from
	 * setTheme even when it had no map of its own.
	 */
	public static boolean isStandardTheme() {
		return GameRoleAreaUtils.isStandard12Area(mTheme);
	}

	public static boolean isHappyTheme() {
		return GameRoleAreaUtils.isStandard9Area(mTheme);
	}

	public static boolean isRankingTheme() {
		return GameRoleAreaUtils.isRankingArea(mTheme);
	}

	/**
	 * True for both null (no setTheme yet) and an empty theme string.
	 */
	public static boolean isDefaultTheme() {
		return TextUtils.isEmpty(mTheme);
	}

	// 去掉首尾各一个字符后解析为数字；长度为 2 时视为第 1 天
	public static int getRealDay(String day) {
		// Example: "d12d" gives 12 and "x1y" gives 1; a string of length 0 or 1 makes substring
		// throw, and non-digit middle text makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(day.length() == 2 ? "1" : day.substring(1, day.length() - 1));
	}

	/**
	 * For a real role, five roles get a converted drawable that is returned directly, not through
	 * getRealResId, so the theme never replaces it; all other roles and all non-real calls fall
	 * through to the themed getRoleResId(role).
	 */
	public static int getRoleResId(String role, boolean isRealRole) {
		if (isRealRole) {
			// 是真实身份
			if (GameRoleAreaUtils.isDoctor(role)) {
				return R.drawable.room_doctor_convert;
			}
			if (GameRoleAreaUtils.isHunter(role)) {
				// 猎人
				return R.drawable.room_hunter_convert;
			}
			if (GameRoleAreaUtils.isVillager(role)) {
				// 平民
				return R.drawable.room_villager_convert;
			}

			if (GameRoleAreaUtils.isGuard(role)) {
				// 守卫
				return R.drawable.room_guard_convert;
			}

			if (GameRoleAreaUtils.isFatMan(role)) {
				// 胖子
				return R.drawable.room_fat_man_convert;
			}

		}
		return getRoleResId(role);
	}

	/**
	 * Checks run in order and the first match wins, so a role matching more than one check gets
	 * the earlier drawable; an unmatched role leaves res at 0, and getRealResId(0) stays 0 because
	 * no theme map has key 0.
	 */
	public static int getRoleResId(String role) {
		int res = 0;
		if (GameRoleAreaUtils.isWolf(role)) {
			// 普通狼人
			res = R.drawable.room_wolf;
		} else if (GameRoleAreaUtils.isWolfKing(role)) {
			// 狼王
			res = R.drawable.room_wolf_king;
		} else if (GameRoleAreaUtils.isWolfBigBrother(role)) {
			// Big brother wolf.
			res = R.drawable.room_wolf_big_brother;
		} else if (GameRoleAreaUtils.isWolfYoungerBrother(role)) {
			// 狼弟
			res = R.drawable.room_wolf_younger_brother;
		} else if (GameRoleAreaUtils.isWolfChecked(role)) {
			// 查验过的狼人
			res = R.drawable.room_wolf_checked;
		} else if (GameRoleAreaUtils.isSeer(role)) {
			// 预言家
			res = R.drawable.room_seer;
		} else if (GameRoleAreaUtils.isDoctor(role)) {
			// Doctor.
			res = R.drawable.room_doctor;
		} else if (GameRoleAreaUtils.isHunter(role)) {
			// 猎人
			res = R.drawable.room_hunter;
		} else if (GameRoleAreaUtils.isVillager(role)) {
			// 平民
			res = R.drawable.room_villager;
		} else if (GameRoleAreaUtils.isGuard(role)) {
			// 守卫
			res = R.drawable.room_guard;
		} else if (GameRoleAreaUtils.isIdiot(role)) {
			// 白痴
			res = R.drawable.room_idiot;
		} else if (GameRoleAreaUtils.isGoldenWater(role)) {
			// 金水
			res = R.drawable.room_golden_water;
		} else if (GameRoleAreaUtils.isBlackMarketeer(role)) {
			// 黑商
			res = R.drawable.room_black_marketeer;
		} else if (GameRoleAreaUtils.isFatMan(role)) {
			// 胖子
			res = R.drawable.room_fat_man;
		} else if (GameRoleAreaUtils.isRobber(role)) {
			// 盗贼
			res = R.drawable.room_robber;
		} else if (GameRoleAreaUtils.isCupid(role)) {
			// 丘比特
			res = R.drawable.room_cupid;
		}
		// Only here does the theme change the role drawable, via the active map.
		return getRealResId(res);
	}

	/**
	 * Same first-match scheme as getRoleResId for the window drawables, but the order differs:
	 * doctor is tested before seer and villager after fat man, and there is no golden water or
	 * checked wolf case, so those roles get 0.
	 */
	public static int getRoleDescResId(String role) {
		int res = 0;
		if (GameRoleAreaUtils.isWolf(role)) {
			// 普通狼人
			res = R.drawable.room_window_wolf;
		} else if (GameRoleAreaUtils.isWolfKing(role)) {
			// 狼王
			res = R.drawable.room_window_wolf_king;
		} else if (GameRoleAreaUtils.isWolfBigBrother(role)) {
			// Big brother wolf.
			res = R.drawable.room_window_wolf_big_brother;
		} else if (GameRoleAreaUtils.isWolfYoungerBrother(role)) {
			// 狼弟
			res = R.drawable.room_window_wolf_younger_brother;
		} else if (GameRoleAreaUtils.isDoctor(role)) {
			// Doctor.
			res = R.drawable.room_window_doctor;
		} else if (GameRoleAreaUtils.isSeer(role)) {
			// 预言家
			res = R.drawable.room_window_seer;
		} else if (GameRoleAreaUtils.isHunter(role)) {
			// 猎人
			res = R.drawable.room_window_hunter;
		} else if (GameRoleAreaUtils.isGuard(role)) {
			// 守卫
			res = R.drawable.room_window_guard;
		} else if (GameRoleAreaUtils.isIdiot(role)) {
			// 白痴
			res = R.drawable.room_window_idiot;
		} else if (GameRoleAreaUtils.isBlackMarketeer(role)) {
			// Black marketeer.
			res = R.drawable.room_window_black_marketeer;
		} else if (GameRoleAreaUtils.isFatMan(role)) {
			// Fat man.
			res = R.drawable.room_window_fat_man;
		} else if (GameRoleAreaUtils.isVillager(role)) {
			// 平民
			res = R.drawable.room_window_villager;
		} else if (GameRoleAreaUtils.isRobber(role)) {
			// 盗贼
			res = R.drawable.room_window_robber;
		} else if (GameRoleAreaUtils.isCupid(role)) {
			// 丘比特
			res = R.drawable.room_window_cupid;
		}
		return getRealResId(res);
	}

	/**
	 * Nested ternary in the same first-match style, seer first; an unmatched role yields 0. The id
	 * is not passed through getRealResId, so the theme never alters these icons.
	 */
	public static int getRoleImgId(String role) {
		int imgId = GameRoleAreaUtils.isSeer(role) ? R.drawable.ic_role_seer
				: GameRoleAreaUtils.isDoctor(role) ? R.drawable.ic_role_doctor
						: GameRoleAreaUtils.isHunter(role) ? R.drawable.ic_role_hunter
								: GameRoleAreaUtils.isWolf(role) ? R.drawable.ic_role_wolf
										: GameRoleAreaUtils.isWolfKing(role) ? R.drawable.ic_role_wolf_king
												: GameRoleAreaUtils.isWolfBigBrother(role) ? R.drawable.ic_role_wolf_big_brother
														: GameRoleAreaUtils.isWolfYoungerBrother(role) ? R.drawable.ic_role_wolf_younger_brother
																: GameRoleAreaUtils.isVillager(role) ? R.drawable.ic_role_viliager
																		: GameRoleAreaUtils.isGuard(role) ? R.drawable.ic_role_guard
																				: GameRoleAreaUtils.isIdiot(role) ? R.drawable.ic_role_idiot
																						: GameRoleAreaUtils.isBlackMarketeer(role) ? R.drawable.ic_role_black_markteer
																								: GameRoleAreaUtils.isFatMan(role) ? R.drawable.ic_role_fat
																										: GameRoleAreaUtils.isRobber(role) ? R.drawable.ic_role_robber
																												: GameRoleAreaUtils.isCupid(role) ? R.drawable.ic_role_cupid
																														: 0;
		return imgId;
	}

	/**
	 * Maps the role to a description string id with the same check order as getRoleImgId, then
	 * resolves it through getRealResStr; an unmatched role keeps resId at 0, which returns an
	 * empty string without touching resources.
	 */
	public static String getRoleDesc(String role) {
		int resId = 0;
		if (GameRoleAreaUtils.isSeer(role)) {
			resId = R.string.role_desc_seer;
		} else if (GameRoleAreaUtils.isDoctor(role)) {
			resId = R.string.role_desc_doctor;
		} else if (GameRoleAreaUtils.isHunter(role)) {
			resId = R.string.role_desc_hunter;
		} else if (GameRoleAreaUtils.isWolf(role)) {
			resId = R.string.role_desc_wolf;
		} else if (GameRoleAreaUtils.isWolfKing(role)) {
			resId = R.string.role_desc_wolf_king;
		} else if (GameRoleAreaUtils.isWolfBigBrother(role)) {
			resId = R.string.role_desc_wolf_big_brother;
		} else if (GameRoleAreaUtils.isWolfYoungerBrother(role)) {
			resId = R.string.role_desc_wolf_younger_brother;
		} else if (GameRoleAreaUtils.isVillager(role)) {
			resId = R.string.role_desc_villager;
		} else if (GameRoleAreaUtils.isGuard(role)) {
			resId = R.string.role_desc_guard;
		} else if (GameRoleAreaUtils.isIdiot(role)) {
			resId = R.string.role_desc_idiot;
		} else if (GameRoleAreaUtils.isBlackMarketeer(role)) {
			resId = R.string.role_desc_black_marketeer;
		} else if (GameRoleAreaUtils.isFatMan(role)) {
			resId = R.string.role_desc_fat_man;
		} else if (GameRoleAreaUtils.isRobber(role)) {
			resId = R.string.role_desc_robber;
		} else if (GameRoleAreaUtils.isCupid(role)) {
			resId = R.string.role_desc_cupid;
		}
		return getRealResStr(resId);
	}

	/**
	 * Returns the raw value last given to setTheme, even one that fell back to the "" map.
	 */
	public static String getTheme() {
		return mTheme;
	}

}
