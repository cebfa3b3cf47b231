/*
 * Translates short server codes into display text and icons. One-letter role codes map to role
 * names and camps, area keys such as "S", "N", "B" or "C-a" map to game-mode names, and detailed
 * area strings such as "r_12_guard" map to flag drawables and labels. Role checks use
 * equalsIgnoreCase, so "w" also counts as a wolf; area checks use TextUtils.equals, which is
 * case-sensitive and accepts null. Each lookup chain stops at its first match, so the order of
 * branches decides what a code maps to.
 */
package qsbk.app.werewolf.utils;

import android.text.TextUtils;

import qsbk.app.werewolf.R;

public class GameRoleAreaUtils {

	/**
	 * Equals the WebSocket normal-closure status code.
	 */
	final public static int SOCKET_CLOSE_NORMAL = 1000;

	// 标准分组
	final public static String SERVER_STANDARD_GAME = "SG";
	// 12人标准局
	final public static String AREA_STANDARD_12 = "S";
	// 9人标准局
	final public static String AREA_STANDARD_9 = "N";

	// 欢乐分组
	final public static String SERVER_HAPPY_GAME = "HG";
	// 9人欢乐局
	final public static String AREA_HAPPY_9 = "B";
	// 9人标准局
	final public static String AREA_HAPPY_9_V2 = "H";
	// 6人欢乐局
	final public static String AREA_HAPPY_6 = "A";

	// 排位赛
	final public static String AREA_RANKING = "R";

	// 系统管理员
	final public static String SYSTEM_MESSAGE = "werewolf_admin";

	// 私房
	final public static String AREA_CUSTOM_PRIVATE_ROOM = "C";
	// 私房-标准9人
	final public static String AREA_CUSTOM_PRIVATE_ROOM_STANDARD = "C-a";
	// 私房-白痴
	final public static String AREA_CUSTOM_PRIVATE_ROOM_IDIOT = "C-c";
	// 私房-狼王
	final public static String AREA_CUSTOM_PRIVATE_ROOM_WOLFKING = "C-b";
	// 私房-黑商
	final public static String AREA_CUSTOM_PRIVATE_ROOM_BC = "C-d";
	// 私房-盗丘
	final public static String AREA_CUSTOM_PRIVATE_ROOM_RC = "C-e";

	final public static long[] VIBRATE_PATTERN = { 100L, 500L };

	/**
	 * Returns "" for null or unknown codes, including the police code "P", which has no entry
	 * here. Role letters do not overlap, so branch order does not change the result.
	 */
	final public static String getRoleName(String actor) {
		String roleName = "";
		if (GameRoleAreaUtils.isSeer(actor)) {
			roleName = "预言家";
		} else if (GameRoleAreaUtils.isDoctor(actor)) {
			roleName = "女巫";
		} else if (GameRoleAreaUtils.isHunter(actor)) {
			roleName = "猎人";
		} else if (GameRoleAreaUtils.isWolf(actor)) {
			roleName = "狼人";
		} else if (GameRoleAreaUtils.isWolfKing(actor)) {
			roleName = "狼王";
		} else if (GameRoleAreaUtils.isWolfBigBrother(actor)) {
			roleName = "狼兄";
		} else if (GameRoleAreaUtils.isWolfYoungerBrother(actor)) {
			roleName = "狼弟";
		} else if (GameRoleAreaUtils.isVillager(actor)) {
			roleName = "村民";
		} else if (GameRoleAreaUtils.isGuard(actor)) {
			roleName = "守卫";
		} else if (GameRoleAreaUtils.isIdiot(actor)) {
			roleName = "白痴";
		} else if (GameRoleAreaUtils.isBlackMarketeer(actor)) {
			roleName = "黑商";
		} else if (GameRoleAreaUtils.isFatMan(actor)) {
			roleName = "胖子";
		} else if (GameRoleAreaUtils.isRobber(actor)) {
			roleName = "盗贼";
		} else if (GameRoleAreaUtils.isCupid(actor)) {
			roleName = "丘比特";
		}

		return roleName;
	}

	/**
	 * "W", "K", "B" and "Y" form the wolf camp; "S", "D", "H", "V", "G", "F", "M" and "O" the
	 * villager camp; "R" and "C" the changeable camp. Anything else, including "P", yields "".
	 */
	final public static String getRoleGroupName(String actor) {
		String groupName = "";
		if (GameRoleAreaUtils.isWolf(actor) || GameRoleAreaUtils.isWolfKing(actor)
				|| GameRoleAreaUtils.isWolfBigBrother(actor) || GameRoleAreaUtils.isWolfYoungerBrother(actor)) {
			groupName = "狼人阵营";
		} else if (GameRoleAreaUtils.isSeer(actor) || GameRoleAreaUtils.isDoctor(actor)
				|| GameRoleAreaUtils.isHunter(actor) || GameRoleAreaUtils.isVillager(actor)
				|| GameRoleAreaUtils.isGuard(actor) || GameRoleAreaUtils.isIdiot(actor)
				|| GameRoleAreaUtils.isBlackMarketeer(actor) || GameRoleAreaUtils.isFatMan(actor)) {
			groupName = "村民阵营";
		} else if (GameRoleAreaUtils.isRobber(actor) || GameRoleAreaUtils.isCupid(actor)) {
			groupName = "可变阵营";
		}
		return groupName;
	}

	/**
	 * 判断是否是村民
	 */
	final public static boolean isVillager(String actor) {
		return "V".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是猎人
	 */
	final public static boolean isHunter(String actor) {
		return "H".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是女巫
	 */
	final public static boolean isDoctor(String actor) {
		return "D".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是狼类
	 */
	final public static boolean isWolfFamily(String actor) {
		// Covers the same four codes as the wolf camp in getRoleGroupName.
		return isWolf(actor) || isWolfKing(actor) || isWolfBigBrother(actor) || isWolfYoungerBrother(actor);
	}

	/**
	 * 判断是否是普狼
	 */
	final public static boolean isWolf(String actor) {
		return "W".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是狼王
	 */
	final public static boolean isWolfKing(String actor) {
		return "K".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是狼兄
	 */
	final public static boolean isWolfBigBrother(String actor) {
		return "B".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是狼弟弟
	 */
	final public static boolean isWolfYoungerBrother(String actor) {
		return "Y".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是狼人被查验
	 */
	final public static boolean isWolfChecked(String actor) {
		// Matches the whole word, not a role letter, ignoring case.
		return "wolf_checked".equalsIgnoreCase(actor);
	}

	/**
	 * 白痴
	 */
	final public static boolean isIdiot(String actor) {
		return "F".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是预言家
	 */
	final public static boolean isSeer(String actor) {
		return "S".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是守卫
	 */
	final public static boolean isGuard(String actor) {
		return "G".equalsIgnoreCase(actor);
	}

	// 一品金水
	final public static boolean isGoldenWater(String actor) {
		return "golden_water".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是警察
	 */
	final public static boolean isPolice(String actor) {
		return "P".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是黑商
	 */
	final public static boolean isBlackMarketeer(String actor) {
		return "M".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是胖子
	 */
	final public static boolean isFatMan(String actor) {
		return "O".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是盗贼
	 */
	final public static boolean isRobber(String actor) {
		return "R".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是丘比特
	 */
	final public static boolean isCupid(String actor) {
		return "C".equalsIgnoreCase(actor);
	}

	/**
	 * 判断是否是投票
	 */
	final public static boolean isVote(String actor) {
		// Uses the same "V" as isVillager, so the caller's context decides which meaning applies.
		return "V".equalsIgnoreCase(actor);
	}

	/**
	 * 是否是标准9人局
	 */
	final public static boolean isStandard9Area(String area) {
		// Both "N" and "H" count as standard 9-player, so "H" takes this branch in getAreaName and
		// getAreaFlag.
		return TextUtils.equals(AREA_STANDARD_9, area) || TextUtils.equals(AREA_HAPPY_9_V2, area);
	}

	/**
	 * 是否是欢乐分组
	 */
	final public static boolean isHappyGroupArea(String area) {
		return TextUtils.equals(SERVER_HAPPY_GAME, area);
	}

	/**
	 * 是否是欢乐6人局
	 */
	final public static boolean isHappy6Area(String area) {
		return TextUtils.equals(AREA_HAPPY_6, area);
	}

	/**
	 * 是否是欢乐9人局
	 */
	final public static boolean isHappy9Area(String area) {
		return TextUtils.equals(AREA_HAPPY_9, area);
	}

	/**
	 * 是否是排位赛
	 */
	final public static boolean isRankingArea(String area) {
		return TextUtils.equals(AREA_RANKING, area);
	}

	/**
	 * 是否是标准分组
	 */
	final public static boolean isStandardGroupArea(String area) {
		return TextUtils.equals(SERVER_STANDARD_GAME, area);
	}

	final public static boolean isStandard12Area(String area) {
		return TextUtils.equals(AREA_STANDARD_12, area);
	}

	/**
	 * 是否是私房局
	 */
	final public static boolean isPrivateArea(String area) {
		// Accepts "C" exactly or any non-empty key starting with "C-", for example "C-z". The
		// isEmpty test keeps startsWith from running on null, and the prefix match is
		// case-sensitive.
		return TextUtils.equals(AREA_CUSTOM_PRIVATE_ROOM, area) || (!TextUtils.isEmpty(area) && area.startsWith("C-"));
	}

	/**
	 * 是私房中的标准9人局
	 */
	final public static boolean isPrivateStandard9Area(String area) {
		return TextUtils.equals(AREA_CUSTOM_PRIVATE_ROOM_STANDARD, area);
	}

	/**
	 * 是狼王局
	 */
	final public static boolean isPrivateWolfKingArea(String area) {
		return TextUtils.equals(AREA_CUSTOM_PRIVATE_ROOM_WOLFKING, area);
	}

	/**
	 * 是白痴局
	 */
	final public static boolean isPrivateIdiotArea(String area) {
		return TextUtils.equals(AREA_CUSTOM_PRIVATE_ROOM_IDIOT, area);
	}

	/**
	 * 是黑商局
	 */
	final public static boolean isPrivateBlackArea(String area) {
		return TextUtils.equals(AREA_CUSTOM_PRIVATE_ROOM_BC, area);
	}

	/**
	 * 是盗丘局
	 */
	final public static boolean isPrivateRobberCupidArea(String area) {
		return TextUtils.equals(AREA_CUSTOM_PRIVATE_ROOM_RC, area);
	}

	/**
	 * 是否是情侣局的死亡状态
	 */
	final public static boolean isDeadForLover(int deadState) {
		// Only state 1 counts; every other value, including 0, returns false.
		return 1 == deadState;
	}

	/**
	 * 是否是欢乐分组或标准分组
	 */
	final public static boolean isGroupArea(String areaServer) {
		// Compares group keys ("HG", "SG"), not area keys, so "S" or "B" return false.
		return TextUtils.equals(SERVER_HAPPY_GAME, areaServer) || TextUtils.equals(SERVER_STANDARD_GAME, areaServer);
	}

	/**
	 * The standard 9-player check runs first, so "H" yields 9人标准局. Group keys "HG" and "SG" match
	 * no branch and yield "". For example, "C-b" fails the first two checks and then matches
	 * isPrivateArea, yielding 私房.
	 */
	final public static String getAreaName(String areaKey) {
		String areaName = "";
		if (isStandard9Area(areaKey)) {
			areaName = "9人标准局";
		} else if (isStandard12Area(areaKey)) {
			areaName = "12人标准局";
		} else if (isPrivateArea(areaKey)) {
			areaName = "私房";
		} else if (isRankingArea(areaKey)) {
			areaName = "排位赛";
		} else if (isHappy6Area(areaKey)) {
			areaName = "6人欢乐局";
		} else if (isHappy9Area(areaKey)) {
			areaName = "9人欢乐局";
		}

		return areaName;
	}

	final public static int getAreaFlag(String areaKey, String area) {
		// The detailed area string is checked before areaKey and wins when both would match. For
		// example, areaKey "A" with area "r_12_guard" gives the guard icon, not the happy-6 icon.
		// When neither argument matches, the unknown icon is kept.
		int areaFlag = R.drawable.ic_game_area_unknow;
		if (TextUtils.equals("r_0_unknow", area)) {
			areaFlag = R.drawable.ic_game_area_unknow;
		} else if (TextUtils.equals("r_9_standard", area) || TextUtils.equals("r_12_standard", area)) {
			areaFlag = R.drawable.ic_game_area_standard;
		} else if (TextUtils.equals("r_12_guard", area)) {
			areaFlag = R.drawable.ic_game_area_guard;
		} else if (TextUtils.equals("r_12_bm", area)) {
			areaFlag = R.drawable.ic_game_area_black;
		} else if (TextUtils.equals("r_14_rc", area)) {
			areaFlag = R.drawable.ic_game_area_robber_cupid;
		} else if (TextUtils.equals("r_12_fool", area)) {
			areaFlag = R.drawable.ic_game_area_idiot;
		} else if (TextUtils.equals("r_12_wolfking", area)) {
			areaFlag = R.drawable.ic_game_area_wolfking;
		} else if (isHappy6Area(areaKey)) {
			areaFlag = R.drawable.ic_game_area_happy_6;
		} else if (isHappy9Area(areaKey)) {
			areaFlag = R.drawable.ic_game_area_happy;
		} else if (isHappyGroupArea(areaKey)) {
			// This is the branch that turns group key "HG" into the happy icon; "SG" gets the
			// standard icon two branches further down.
			areaFlag = R.drawable.ic_game_area_happy;
		} else if (isStandard9Area(areaKey)) {
			areaFlag = R.drawable.ic_game_area_standard;
		} else if (isStandardGroupArea(areaKey)) {
			areaFlag = R.drawable.ic_game_area_standard;
		} else if (isStandard12Area(areaKey)) {
			areaFlag = R.drawable.ic_game_area_standard;
		} else if (isRankingArea(areaKey)) {
			areaFlag = R.drawable.ic_game_area_ranking;
		} else if (isPrivateArea(areaKey)) {
			areaFlag = R.drawable.ic_game_area_private;
		}

		return areaFlag;
	}

	final public static String getAreaFlagName(String areaKey, String area) {
		// Follows the same order as getAreaFlag but has no branches for the group keys. So "HG" or
		// "SG" with an unmatched area string keeps the default 其他.
		String areaName = "其他";
		if (TextUtils.equals("r_0_unknow", area)) {
			areaName = "其他";
		} else if (TextUtils.equals("r_9_standard", area)) {
			areaName = "9人标准局";
		} else if (TextUtils.equals("r_12_standard", area)) {
			areaName = "12人标准局";
		} else if (TextUtils.equals("r_12_guard", area)) {
			areaName = "12人守卫局";
		} else if (TextUtils.equals("r_12_bm", area)) {
			areaName = "12人黑商局";
		} else if (TextUtils.equals("r_14_rc", area)) {
			areaName = "12人盗丘局";
		} else if (TextUtils.equals("r_12_fool", area)) {
			areaName = "12人白痴局";
		} else if (TextUtils.equals("r_12_wolfking", area)) {
			areaName = "12人狼王局";
		} else if (isHappy6Area(areaKey)) {
			areaName = "6人欢乐局";
		} else if (isHappy9Area(areaKey)) {
			areaName = "9人欢乐局";
		} else if (isStandard9Area(areaKey)) {
			areaName = "9人标准局";
		} else if (isStandard12Area(areaKey)) {
			areaName = "12人标准局";
		} else if (isRankingArea(areaKey)) {
			areaName = "排位赛";
		} else if (isPrivateArea(areaKey)) {
			areaName = "私房";
		}
		return areaName;
	}

}
