/*
 * Caches the game's server-driven configuration (game areas, share settings, gift list, in-game
 * animations and face-sticker effects), keeping each parsed form in a SoftReference backed by JSON
 * strings in the app's ACache store. Each getter uses the soft-referenced copy if it is still
 * alive; otherwise it re-reads the stored JSON, rebuilds derived data such as the area group tags,
 * gift animation map and sticker flags, and re-caches it. The update and save methods write new
 * JSON to ACache and null or replace the matching reference, so the next getter call parses again.
 * Sticker config can also be fetched from the network when nothing is stored, and paid-sticker
 * changes are written back through saveFaceuConfig.
 */
package qsbk.app.werewolf.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.GiftAnimation;
import qsbk.app.core.model.GiftItem;
import qsbk.app.core.model.Share;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.model.AnimationResource;
import qsbk.app.werewolf.model.CommonConfigResponse;
import qsbk.app.werewolf.model.ConfigResponse;
import qsbk.app.werewolf.model.GameAnnouncement;
import qsbk.app.werewolf.model.GameAreaGroup;
import qsbk.app.werewolf.model.HomeGameItem;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.faceunity.EffectConfig;
import qsbk.app.werewolf.ui.faceunity.EffectItem;

public class GameConfigCache {
    /**
     * Lazily created singleton. Only its creation in getInstance is synchronized.
     */
    private static GameConfigCache mInstance;
    /**
     * Parsed gift list from the "game_gift_config" cache entry. It may be cleared by the GC and is
     * then rebuilt from ACache.
     */
    private SoftReference<List<GiftItem>> mCacheGifts;
    /**
     * Gift id (gd) to first frame-animation mapping, derived from the gift list. saveGiftList
     * nulls it so it is rebuilt when the gift list changes.
     */
    private SoftReference<Map<Long, GiftAnimation>> mGiftFrameAnimations;
    /**
     * Parsed "game_anim_config" list. updateCommonConfig nulls it together with
     * mGameFrameAnimations.
     */
    private SoftReference<List<AnimationResource>> mGameAnims;
    /**
     * Parsed sticker config with the per-item payed and downloaded flags already applied by
     * getFaceuConfig.
     */
    private SoftReference<EffectConfig> mCacheFaceuConfig;
    /**
     * Name (n) to animation resource index built from mGameAnims.
     */
    private SoftReference<Map<String, AnimationResource>> mGameFrameAnimations;

    private GameConfigCache() {
    }

    /**
     * Lazy creation. The same instance and its soft caches are shared by every caller.
     */
    public synchronized static GameConfigCache getInstance() {
        if (mInstance == null) {
            mInstance = new GameConfigCache();
        }
        return mInstance;
    }

    /**
     * Parsed "game_area_config_new" groups, with every sub item already tagged with its group's
     * code.
     */
    private SoftReference<List<GameAreaGroup>> mCacheGameAreas;

    /**
     * Persists each non-null config section under its own ACache key. A null or empty gamezone
     * leaves the previously stored areas in place.
     */
    public void updateConfig(ConfigResponse config) {
        if (config == null) {
            return;
        }
        // Nulling the soft reference makes the next getGameAreas or findItemByArea call parse the
        // newly stored JSON instead of returning stale groups.
        if (config.gamezone != null && config.gamezone.size() > 0) {
            AppController.getInstance().getACache().put("game_area_config_new", JsonUtils.toJson(config.gamezone));
            mCacheGameAreas = null;

        }
        Share share = config.share;
        if (share != null) {
            AppController.getInstance().getACache().put("game_share_config", JsonUtils.toJson(share));
        }
        Share roomShare = config.personal_room;
        if (roomShare != null) {
            AppController.getInstance().getACache().put("game_private_room_share_config", JsonUtils.toJson(roomShare));
        }
        Share rankShare = config.rank_share;
        if (rankShare != null) {
            AppController.getInstance().getACache().put("ranking_share_config", JsonUtils.toJson(rankShare));
        }

        Share invite_share_config =  config.invite_share_config;
        if(invite_share_config != null){
            AppController.getInstance().getACache().put("game_invite_code_share_config", JsonUtils.toJson(invite_share_config));
        }

        // Written on every call, unlike the sections above, so the stored explode value always
        // follows the latest config.
        PreferenceUtils.instance().putInt("game_wolf_suicide_visible", config.explode);
    }

    /**
     * Only a non-empty animation list replaces the stored one. Both derived caches are dropped
     * before AnimationUpdater.checkUpdate runs, so anything it reads through this cache sees the
     * new list.
     */
    public void updateCommonConfig(CommonConfigResponse config) {
        if (config.animation != null && config.animation.size() > 0) {
            AppController.getInstance().getACache().put("game_anim_config", JsonUtils.toJson(config.animation));
            mGameAnims = null;
            mGameFrameAnimations = null;
            AnimationUpdater.checkUpdate();
        }
    }


    /**
     * Always returns a fresh list. When the "MATCH" group is missing or empty, the two built-in
     * items "N" and "S" are added instead.
     */
    public ArrayList<HomeGameItem> getMatchAreas() {
        ArrayList<HomeGameItem> list = getGameAreas("MATCH");
        if (list.isEmpty()) {
            list.addAll(getDefaultGameItems());
        }
        return list;
    }

    /**
     * Same as getMatchAreas for the "PRIVATE" group, with the four built-in private items as the
     * fallback.
     */
    public ArrayList<HomeGameItem> getPrivateAreas() {
        ArrayList<HomeGameItem> list = getGameAreas("PRIVATE");
        if (list.isEmpty()) {
            list.addAll(getDefaultPrivateGameItem());
        }
        return list;
    }

    /**
     * Takes the code of the first match item, either from config or from the built-in list, which
     * starts with "N".
     */
    public String getFirstMatchArea() {
        ArrayList<HomeGameItem> areas = getMatchAreas();
        if (areas == null || areas.size() <= 0) {
            return "N";
        }
        return areas.get(0).code;
    }

    public String getFirstPrivateArea() {
        ArrayList<HomeGameItem> areas = getPrivateAreas();
        if (areas == null || areas.size() <= 0) {
            return "C-b";
        }
        return areas.get(0).code;
    }

    /**
     * Parsing mirrors findItemByArea: load the JSON, tag each item's group_code and cache the
     * groups only when the list is non-empty. An empty parse is therefore retried on every call.
     */
    private ArrayList<HomeGameItem> getGameAreas(String groupCode) {
        List<GameAreaGroup> groups = mCacheGameAreas != null ? mCacheGameAreas.get() : null;
        if (groups == null) {
            String value = AppController.getInstance().getACache().getAsString("game_area_config_new");
            if (!TextUtils.isEmpty(value)) {
                groups = JsonUtils.fromJson(value, new TypeToken<List<GameAreaGroup>>() {
                });
                if (groups != null && !groups.isEmpty()) {
                    // Tagging happens once per parse, so items found later through findItemByArea
                    // also carry the group they came from.
                    for (GameAreaGroup group : groups) {
                        for (HomeGameItem item : group.sub) {
                            item.group_code = group.code;
                        }
                    }
                    mCacheGameAreas = new SoftReference<>(groups);
                }
            }
        }
        // A new list is returned so that callers appending defaults never modify the cached
        // group's sub list.
        ArrayList<HomeGameItem> game = new ArrayList<>();
        if (groups != null) {
            for (GameAreaGroup group : groups) {
                // Only the first group whose code equals groupCode is used. Later groups with the
                // same code are ignored.
                if (TextUtils.equals(groupCode, group.code)) {
                    game.addAll(group.sub);
                    break;
                }
            }
        }
        return game;
    }

    /**
     * Returns the configured player count for an area code, or 0 when the code is unknown and is
     * not a ranking area. For example, a ranking area missing from config yields 12 from the
     * default ranking item.
     */
    public int getSizeByCode(String code) {
        HomeGameItem item = findItemByArea(code);
        if (null != item) {
            return item.count;
        }
        return 0;
    }

    /**
     * Copies the area item's code, count, name, desc, content and help into a new
     * GameAnnouncement. It returns null only when the area is unknown and not a ranking area.
     */
    public GameAnnouncement findVersionByArea(String area) {
        HomeGameItem item = findItemByArea(area);
        if (item == null && GameRoleAreaUtils.isRankingArea(area)) {
            item = getDefaultRankingGameItem();
        }
        if (item != null) {
            GameAnnouncement announcement = new GameAnnouncement();
            announcement.id = item.code;
            announcement.count = item.count;
            announcement.title = item.name;
            announcement.desc = item.desc;
            announcement.content = item.content;
            announcement.url = item.help;
            return announcement;
        }
        return null;
    }

    /**
     * Searches every group's sub items in order and returns the first item whose code matches. The
     * cached item itself is returned, so changes made by the caller affect the cache.
     */
    public HomeGameItem findItemByArea(String area) {
        List<GameAreaGroup> groups = mCacheGameAreas != null ? mCacheGameAreas.get() : null;
        if (groups == null) {
            String value = AppController.getInstance().getACache().getAsString("game_area_config_new");
            if (!TextUtils.isEmpty(value)) {
                groups = JsonUtils.fromJson(value, new TypeToken<List<GameAreaGroup>>() {
                });
                if (groups != null && !groups.isEmpty()) {
                    for (GameAreaGroup group : groups) {
                        for (HomeGameItem item : group.sub) {
                            item.group_code = group.code;
                        }
                    }
                    mCacheGameAreas = new SoftReference<>(groups);
                }
            }
        }
        if (groups != null) {
            for (GameAreaGroup group : groups) {
                for (HomeGameItem item : group.sub) {
                    if (TextUtils.equals(item.code, area)) {
                        return item;
                    }
                }
            }
        }
        // Ranking areas always resolve to an item even when the server config omits them.
        if (GameRoleAreaUtils.isRankingArea(area)) {
            return getDefaultRankingGameItem();
        }
        return null;
    }

    /**
     * Built fresh on each call: code "R", 12 players, unlocked at level 8, with a help page URL in
     * help.
     */
    private HomeGameItem getDefaultRankingGameItem() {
        HomeGameItem ranking = new HomeGameItem();
        ranking.code = "R";
        ranking.name = "排位赛";
        ranking.open = 1;
        ranking.picUrl = "";
        ranking.content = "游戏配置：1狼兄1狼弟2狼、4民、4神（预女守黑）\n狼人屠边，女巫全程不能自救，有警徽";
        ranking.desc = "每晚8-11点开放，打造全服最优体验！";
        ranking.reason = "8级解锁";
        ranking.level = 8;
        ranking.count = 12;
        ranking.help = "https://static.app.example/new_teach/index.html?type=C";
        return ranking;
    }

    /**
     * Fallback match areas: "N" with 9 players (version "a") at pos 0, and "S" with 12 players
     * (version "c") at pos 1. Names come from GameRoleAreaUtils.getAreaName.
     */
    private List<HomeGameItem> getDefaultGameItems() {
        List<HomeGameItem> items = new ArrayList<>();
        HomeGameItem v2Item = new HomeGameItem();
        v2Item.pos = 0;
        v2Item.open = 1;
        v2Item.picUrl = "";
        v2Item.code = "N";
        v2Item.name = GameRoleAreaUtils.getAreaName(v2Item.code);
        v2Item.content = "娱乐第一  比赛第二";
        v2Item.count = 9;
        v2Item.version = "a";
        items.add(v2Item);

        HomeGameItem v4Item = new HomeGameItem();
        v4Item.pos = 1;
        v4Item.open = 1;
        v4Item.picUrl = "";
        v4Item.code = "S";
        v4Item.name = GameRoleAreaUtils.getAreaName(v4Item.code);
        v4Item.content = "警长来袭  疯狂烧脑";
        v4Item.count = 12;
        v4Item.version = "c";
        items.add(v4Item);
        return items;
    }

    /**
     * Fallback private rooms, all 12 players, ordered "C-e", "C-d", "C-c", "C-b" by pos.
     */
    private List<HomeGameItem> getDefaultPrivateGameItem() {
        List<HomeGameItem> items = new ArrayList<>();
        HomeGameItem v4Item = new HomeGameItem();
        v4Item.pos = 0;
        v4Item.open = 1;
        v4Item.picUrl = "";
        v4Item.code = "C-e";
        v4Item.name = "12人盗丘局";
        v4Item.content = "狼人需统一刀型，女巫全程不可自救，情侣互通身份";
        v4Item.count = 12;
        items.add(v4Item);

        HomeGameItem v4Item2 = new HomeGameItem();
        v4Item2.pos = 1;
        v4Item2.open = 1;
        v4Item2.picUrl = "";
        v4Item2.code = "C-d";
        v4Item2.name = "12人黑商局";
        v4Item2.content = "狼人屠边，女巫全程不可自救，有警徽";
        v4Item2.count = 12;
        items.add(v4Item2);

        HomeGameItem v4Item3 = new HomeGameItem();
        v4Item3.pos = 2;
        v4Item3.open = 1;
        v4Item3.picUrl = "";
        v4Item3.code = "C-c";
        v4Item3.name = "12人白痴局";
        v4Item3.content = "狼人屠边，女巫全程不可自救，有警徽";
        v4Item3.count = 12;
        items.add(v4Item3);

        HomeGameItem v4Item4 = new HomeGameItem();
        v4Item4.pos = 3;
        v4Item4.open = 1;
        v4Item4.picUrl = "";
        v4Item4.code = "C-b";
        v4Item4.name = "12人狼王局";
        v4Item4.content = "狼人屠边，女巫全程不可自救，有警徽";
        v4Item4.count = 12;
        items.add(v4Item4);
        return items;
    }

    /**
     * description: 获取送礼礼物列表
     */
    public List<GiftItem> getGiftList() {
        // Never returns null. When nothing is stored or the parse fails, callers get a new empty
        // list, and that empty result is not cached.
        List<GiftItem> gifts = mCacheGifts != null ? mCacheGifts.get() : null;
        if (gifts == null) {
            String value = AppController.getInstance().getACache().getAsString("game_gift_config");
            if (!TextUtils.isEmpty(value)) {
                gifts = JsonUtils.fromJson(value, new TypeToken<List<GiftItem>>() {
                });
            }
            if (gifts != null) {
                mCacheGifts = new SoftReference<>(gifts);
            }
        }
        return gifts == null ? new ArrayList<>() : gifts;
    }

    /**
     * Maps each gift id to a copy of the l, m, r, s and f fields of its first ga entry. Because
     * getGiftList never returns null, the map is always built and cached.
     */
    public Map<Long, GiftAnimation> getGiftFrameAnimations() {
        Map<Long, GiftAnimation> animationMap = mGiftFrameAnimations != null ? mGiftFrameAnimations.get() : null;
        if (animationMap == null) {
            List<GiftItem> gifts = getGiftList();
            animationMap = new HashMap<>();
            if (gifts != null) {
                for (GiftItem item : gifts) {
                    // Only ga[0] is used. A gift with several ga entries still contributes a
                    // single animation.
                    if (item.ga != null && item.ga.length > 0) {
                        GiftAnimation giftAnimation = new GiftAnimation();
                        giftAnimation.l = item.ga[0].l;
                        giftAnimation.m = item.ga[0].m;
                        giftAnimation.r = item.ga[0].r;
                        giftAnimation.s = item.ga[0].s;
                        giftAnimation.f = item.ga[0].f;
                        animationMap.put(item.gd, giftAnimation);
                    } else {
                        // A gift without ga removes any entry added earlier for the same gd. With
                        // two gifts sharing a gd, the later one decides whether the id animates.
                        if (animationMap.containsKey(item.gd)) {
                            animationMap.remove(item.gd);
                        }
                    }
                }
                mGiftFrameAnimations = new SoftReference<>(animationMap);
            }
        }
        return animationMap;
    }


    /**
     * May return null when nothing is stored or parsing fails. Only a non-empty list is
     * soft-cached.
     */
    private List<AnimationResource> getGameAnims() {
        List<AnimationResource> gifts = mGameAnims != null ? mGameAnims.get() : null;
        if (gifts == null) {
            String value = AppController.getInstance().getACache().getAsString("game_anim_config");
            if (!TextUtils.isEmpty(value)) {
                gifts = JsonUtils.fromJson(value, new TypeToken<List<AnimationResource>>() {
                });
                if (gifts != null && !gifts.isEmpty()) {
                    mGameAnims = new SoftReference<>(gifts);
                }
            }
        }
        return gifts;
    }


    /**
     * Builds the name-to-resource map. Duplicate names keep the last resource in the list.
     */
    public Map<String, AnimationResource> getGameFrameAnimations() {
        Map<String, AnimationResource> animationMap = mGameFrameAnimations != null ? mGameFrameAnimations.get() : null;
        if (animationMap == null) {
            animationMap = new HashMap<>();
            List<AnimationResource> gameAnims = getGameAnims();
            if (gameAnims != null && !gameAnims.isEmpty()) {
                for (AnimationResource item : gameAnims) {
                    animationMap.put(item.n, item);
                }
            }
            // The map is cached even when empty, so a missing animation config is not re-read
            // until updateCommonConfig or the GC clears it.
            mGameFrameAnimations = new SoftReference<>(animationMap);
        }
        return animationMap;
    }

    /**
     * Returns null for an unknown name or when no animations are configured.
     */
    public AnimationResource getGameAnim(String resname) {
        Map<String, AnimationResource> animations = getGameFrameAnimations();
        if (animations != null && !animations.isEmpty()) {
            return animations.get(resname);
        }
        return null;
    }

    /**
     * Stores the raw sticker JSON and rebuilds the parsed config right away, so the payed and
     * downloaded flags are recomputed from the new data.
     */
    public void updateEffectItems(String json) {
        AppController.getInstance().getACache().put("game_sticker_config", json);
        mCacheFaceuConfig = null;
        getFaceuConfig();
    }

    /**
     * Returns the cached config unless it is missing or has no sticker groups. In that case it
     * re-parses the ACache string, or, when none is stored, starts an asynchronous fetch and
     * returns null.
     */
    private EffectConfig getFaceuConfig() {
        EffectConfig stickerConfig = mCacheFaceuConfig != null ? mCacheFaceuConfig.get() : null;
        if (null == stickerConfig || stickerConfig.sticker_data == null || stickerConfig.sticker_data.isEmpty()) {
            String value = AppController.getInstance().getACache().getAsString("game_sticker_config");
            // The fetch result reaches updateEffectItems, which stores it and calls back into this
            // method. Callers of this invocation still get null.
            if (TextUtils.isEmpty(value)) {
                ApiManager.getInstance().getConfigLoader().getStikerConfig().subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject json) {
                        updateEffectItems(json.toString());
                    }
                });
            } else {
                stickerConfig = genFaceuConfig(value);
                if (stickerConfig != null && stickerConfig.sticker_data != null && !stickerConfig.sticker_data.isEmpty()) {
                    for (EffectConfig.StickerGroup group : stickerConfig.sticker_data) {
                        if (group != null && group.data != null && group.data.size() > 0) {
                            // Each item is reset to free and then marked payed only if its sid is
                            // in own. This keeps the flags in step with own after every re-parse.
                            for (int i = 0; i < group.data.size(); i++) {
                                EffectItem item = group.data.get(i);
                                item.setFree();
                                if (stickerConfig.own != null && stickerConfig.own.contains(item.sid)) {
                                    item.setPayed();
                                }
                                // An item counts as downloaded only when the preference
                                // "effectId_<sid>" equals its m value and the bundle file exists.
                                // For sid 7 that file is getEffectPath(7); source then points to
                                // it, and otherwise it is null.
                                item.dwned = PreferenceUtils.instance().getString("effectId_" + item.sid, "").equals(item.m) && FileUtils.isFileExist(getEffectPath(item.sid));
                                item.source = item.dwned ? getEffectPath(item.sid) : null;
                            }
                        }

                    }
                }
                // The reference is replaced even when the parse produced no groups. The empty-data
                // check above still forces a re-read on the next call.
                mCacheFaceuConfig = new SoftReference<>(stickerConfig);
            }
        }
        return stickerConfig;
    }


    /**
     * description: 更新已付费的贴纸
     */
    public void setEffectPayed(int sid, String name) {
        // Uses getFaceuConfig, so nothing is recorded when no config is available yet. The sid is
        // placed at the front of own, so the purchased list shows the newest purchase first.
        EffectConfig effectConfig = getFaceuConfig();
        if (effectConfig != null) {
            if (effectConfig.own == null) {
                effectConfig.own = new ArrayList<>();
            }
            if (effectConfig.own.size() > 0) {
                effectConfig.own.add(0, sid);
            } else {
                effectConfig.own.add(sid);
            }
            if (effectConfig.sticker_data != null && !effectConfig.sticker_data.isEmpty()) {
                for (EffectConfig.StickerGroup group : effectConfig.sticker_data) {
                    // Only the group whose name matches is searched, and only the first item in it
                    // with this sid is marked payed.
                    if (TextUtils.equals(group.name, name)) {
                        if (group.data != null && group.data.size() > 0) {
                            for (EffectItem item : group.data) {
                                if (item.sid == sid) {
                                    item.setPayed();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // Re-wrapping keeps the mutated config as the cache. saveFaceuConfig persists own so
            // the purchase survives a re-parse.
            mCacheFaceuConfig = new SoftReference<>(effectConfig);
            saveFaceuConfig(effectConfig);
        }
    }

    /**
     * Builds the item list for a sticker tab: a named group, or the purchased view made of owned
     * items in own order followed by every free item. Control entries are then prepended, so index
     * 0 is always the close entry.
     */
    public List<EffectItem> getEffectItems(String title, int typeIndex) {
        EffectConfig config = getFaceuConfig();
        EffectConfig.StickerGroup result = null;
        if (config != null && config.sticker_data != null && !config.sticker_data.isEmpty()) {
            if (!TextUtils.equals(title, "已购")) {
                for (EffectConfig.StickerGroup group : config.sticker_data) {
                    if (TextUtils.equals(group.name, title)) {
                        result = group;
                        break;
                    }
                }
                // When no group has this title, typeIndex selects a group by position, but only
                // when it is within range.
                if (result == null && config.sticker_data.size() > typeIndex) {
                    result = config.sticker_data.get(typeIndex);
                }
            } else {
                result = new EffectConfig.StickerGroup();
                result.name = "已购";
                result.data = new ArrayList<>();
                if (config.own != null && config.own.size() > 0) {
                    for (Integer sid : config.own) {
                        EffectItem item = getEffectItemBySid(sid, config);
                        if (item != null) {
                            item.setPayed();
                            result.data.add(item);
                        }
                    }
                }
                // Free items (pri 0) are collected from all groups after the owned ones, without
                // removing items already added as owned.
                result.data.addAll(getFreeEffectItem(config));
            }
        }
        List<EffectItem> resultList = new ArrayList<>();
        if (result != null && !result.data.isEmpty()) {
            resultList.addAll(result.data);
        }
        if (!TextUtils.equals(title, "已购")) {
            // Ranks payed items as 0, free (pri 0) as 1 and priced as 2. Collections.sort is
            // stable, so items keep their config order within a rank. For example, [priced A, free
            // B, payed C] becomes [C, B, A].
            Collections.sort(resultList, new Comparator<EffectItem>() {
                @Override
                public int compare(EffectItem o1, EffectItem o2) {
                    int p1 = o1.payed ? 0 : (o1.pri == 0 ? 1 : 2);
                    int p2 = o2.payed ? 0 : (o2.pri == 0 ? 1 : 2);
                    int result = 0;
                    if (p1 < p2) {
                        result = -1;
                    } else if (p1 != p2) {
                        result = 1;
                    }
                    return result;
                }
            });
        }
        // The download-all entry (sid -1, type 2) is added only when some type-0 item is not
        // downloaded. Because it is inserted first, it ends up second after the close entry.
        EffectItem downEffectItem = new EffectItem();
        if (!isAllDownLoad(resultList)) {
            downEffectItem.sid = -1;
            downEffectItem.type = 2;
            downEffectItem.name = "下载全部";
            resultList.add(0, downEffectItem);
        }
        // The close entry (sid 0, type 1) is inserted last at index 0, so it always leads the
        // list.
        EffectItem cancelEffectItem = new EffectItem();
        cancelEffectItem.sid = 0;
        cancelEffectItem.type = 1;
        cancelEffectItem.name = "关闭贴纸";
        resultList.add(0, cancelEffectItem);
        return resultList;
    }

    /**
     * Linear search across all groups. The first item with the sid is returned, or null if none
     * has it.
     */
    private EffectItem getEffectItemBySid(int sid, EffectConfig config) {
        for (EffectConfig.StickerGroup group : config.sticker_data) {
            if (group != null && group.data != null && group.data.size() > 0) {
                for (int i = 0; i < group.data.size(); i++) {
                    if (sid == group.data.get(i).sid) {
                        return group.data.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects every item with pri 0 from every group, keeping group order.
     */
    private List<EffectItem> getFreeEffectItem(EffectConfig config) {
        List<EffectItem> list = new ArrayList<>();
        for (EffectConfig.StickerGroup group : config.sticker_data) {
            if (group != null && group.data != null && group.data.size() > 0) {
                for (int i = 0; i < group.data.size(); i++) {
                    if (group.data.get(i).pri == 0) {
                        list.add(group.data.get(i));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Only type-0 items are checked, so the control entries (types 1 and 2) never count as missing
     * downloads. An empty list counts as all downloaded.
     */
    private boolean isAllDownLoad(List<EffectItem> list) {
        for (EffectItem item : list) {
            if (!item.dwned && item.type == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-sticker directory on external storage, for example "<external>/QbWolf/.Effect/7/" for
     * sid 7.
     */
    public String getEffectDir(int sid) {
        return Environment.getExternalStorageDirectory() + "/QbWolf/.Effect/" + sid + "/";
    }

    /**
     * The bundle file inside getEffectDir(sid), named "effectId_<sid>.bundle".
     */
    public String getEffectPath(int sid) {
        return Environment.getExternalStorageDirectory() + "/QbWolf/.Effect/" + sid + "/" + "effectId_" + sid + ".bundle";
    }

    /**
     * Writes own and the groups as embedded JSON strings under "own" and "stick_data", the same
     * keys genFaceuConfig reads back. The payed and dwned flags are serialized along with the
     * items.
     */
    private void saveFaceuConfig(EffectConfig stickerConfig) {
        try {
            JSONObject json = new JSONObject();
            json.put("comment", stickerConfig.comment);
            json.put("ver", stickerConfig.ver);
            if (stickerConfig.own != null) {
                json.put("own", JsonUtils.toJson(stickerConfig.own));
            }
            if (stickerConfig.sticker_data != null) {
                json.put("stick_data", JsonUtils.toJson(stickerConfig.sticker_data));
            }
            AppController.getInstance().getACache().put("game_sticker_config", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an EffectConfig from stored JSON. On a JSONException the partly filled config is
     * returned, and it can still have null own or sticker_data.
     */
    private EffectConfig genFaceuConfig(String json) {
        EffectConfig stickerConfig = new EffectConfig();
        try {
            JSONObject jsonObject = new JSONObject(json);
            stickerConfig.comment = jsonObject.optString("comment");
            stickerConfig.ver = jsonObject.optInt("ver", 0);
            // A missing or null "own" becomes an empty list, so the contains check in
            // getFaceuConfig needs only a null guard.
            if (!jsonObject.isNull("own")) {
                String own = jsonObject.optString("own");
                // Accepts own either as an embedded JSON string, as saveFaceuConfig writes it, or
                // as an array. If optString yields an empty string, the array's text is parsed
                // instead.
                stickerConfig.own = JsonUtils.fromJson(TextUtils.isEmpty(own) ? jsonObject.optJSONArray("own").toString() : own, new TypeToken<List<Integer>>() {
                });
            } else {
                stickerConfig.own = new ArrayList<>();
            }
            if (!jsonObject.isNull("stick_data")) {
                String stick_data = jsonObject.optString("stick_data");
                stickerConfig.sticker_data = JsonUtils.fromJson(TextUtils.isEmpty(stick_data) ? jsonObject.optJSONArray("stick_data").toString() : stick_data, new TypeToken<List<EffectConfig.StickerGroup>>() {
                });
            } else {
                stickerConfig.sticker_data = new ArrayList<>();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stickerConfig;
    }

    /**
     * description: 保存送礼礼物列表
     */
    public void saveGiftList(List<GiftItem> gifts, int ver, int timeCardProce) {
        // The cached and stored list is replaced only by a non-empty list, and the frame-animation
        // map is dropped so it is rebuilt for the new gifts. The version and time-card price are
        // stored even when the list is empty.
        if (gifts != null && gifts.size() > 0) {
            if (mCacheGifts != null) {
                mCacheGifts.clear();
            }
            mCacheGifts = new SoftReference<>(gifts);
            AppController.getInstance().getACache().put("game_gift_config", JsonUtils.toJson(gifts));
            mGiftFrameAnimations = null;
        }
        PreferenceUtils.instance().putInt("game_gift_config", ver);
        AccountManager.getInstance().setMoreTimeCardPrice(timeCardProce);
    }

    public void fetchGiftList() {
        // Sends the stored version (0 before any save) with the request. The list is saved and
        // animation updates are checked only when the response carries gift_data.
        ApiManager.getInstance().getConfigLoader().getGiftConfig(getGiftListVersion()).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject json) {
                if (!json.isNull("gift_data")) {
                    List<GiftItem> gifts = JsonUtils.fromJson(json.optJSONArray("gift_data").toString(), new TypeToken<List<GiftItem>>() {
                    });
                    // saveGiftList runs before GiftAnimationUpdater.checkUpdate, so the updater
                    // reads the new list and a freshly rebuilt animation map.
                    GameConfigCache.getInstance().saveGiftList(gifts, json.optInt("ver"), json.optInt("time_card"));
                    GiftAnimationUpdater.checkUpdate(true);
                }
            }
        });
    }

    public int getGiftListVersion() {
        // Shares the key "game_gift_config" with the gift JSON, but in preferences rather than
        // ACache.
        return PreferenceUtils.instance().getInt("game_gift_config", 0);
    }

    public GiftItem findGift(long giftId) {
        // Ids of 0 or below always return null without loading the list. Otherwise the first gift
        // with a matching gd is returned.
        if (giftId > 0) {
            List<GiftItem> gifts = getGiftList();
            for (int i = 0; i < gifts.size(); i++) {
                if (giftId == gifts.get(i).gd) {
                    return gifts.get(i);
                }
            }
        }
        return null;
    }

    public boolean isFrameAnimGift(int giftId) {
        // The int id is widened to long for findGift. A gift counts as frame-animated when it has
        // at least one ga entry, the same test getGiftFrameAnimations uses.
        GiftItem item = findGift(giftId);
        if (item != null && item.ga != null && item.ga.length > 0) {
            return true;
        }
        return false;
    }
}
