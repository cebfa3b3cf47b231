package qsbk.app.werewolf.network.account;

import io.reactivex.w;

import okhttp3.ae;

import qsbk.app.werewolf.network.ApiClient;

import retrofit2.a.c;
import retrofit2.a.e;
import retrofit2.a.f;
import retrofit2.a.o;
import retrofit2.a.s;
import retrofit2.a.t;

/**
 * Ranking, room list, report, feedback and stream statistic requests.
 */
public class GameApi extends BaseApi {

    private GameService mService;

    GameApi() {
        mService = ApiClient.getInstance().create(GameService.class);
    }

    public w<ae> getWeekRank() {
        return observe(mService.getWeekRank());
    }

    /**
     * page and count go under the keys page and count. The other RankTop methods differ only in
     * path: month, season, last_week, last_month and last_season.
     */
    public w<ae> getWeekRankTop(int page, int count) {
        return observe(mService.getWeekRankTop(page, count));
    }

    public w<ae> getMonthRankTop(int page, int count) {
        return observe(mService.getMonthRankTop(page, count));
    }

    public w<ae> getSeasonRankTop(int page, int count) {
        return observe(mService.getSeasonRankTop(page, count));
    }

    public w<ae> getLastWeekRankTop(int page, int count) {
        return observe(mService.getLastWeekRankTop(page, count));
    }

    public w<ae> getLastMonthRankTop(int page, int count) {
        return observe(mService.getLastMonthRankTop(page, count));
    }

    public w<ae> getLastSeasonRankTop(int page, int count) {
        return observe(mService.getLastSeasonRankTop(page, count));
    }

    /**
     * The arguments are reordered for the service call. rankType fills the {rankType} segment of
     * /werewolf/{rankType}, and range, index and size go under the keys of the same names.
     */
    public w<ae> getRankTop(int index, int size, String rankType, String range) {
        return observe(mService.getRankTop(rankType, range, index, size));
    }

    public w<ae> getPopularPlayers() {
        return observe(mService.getPopularPlayers());
    }


    /**
     * areaType fills the {area_type} segment, and lastId goes under last_id.
     */
    public w<ae> getPlayingRooms(String areaType, String lastId) {
        return observe(mService.getPlayingRooms(areaType, lastId));
    }

    /**
     * Calls postPlayingRoom on /werewolf/game/search, with roomId under the key rid.
     */
    public w<ae> getPlayingRoom(String roomId) {
        return observe(mService.postPlayingRoom(roomId));
    }

    public w<ae> postFeedBack(String content, String contact) {
        return observe(mService.postFeedBack(content, contact));
    }

    /**
     * channel goes under type, type under desc, roomId under roomid and seatId under seatno.
     */
    public w<ae> postReport(long userId, int channel, String type, int roomId, int seatId) {
        return observe(mService.postReport(userId, channel, type, roomId, seatId));
    }

    /**
     * role goes under role and num under type.
     */
    public w<ae> getRoleDesc(String role, String num) {
        return observe(mService.getRoleDesc(role, num));
    }

    /**
     * r and d go under the upper-case keys R and D.
     */
    public w<ae> postStreamStat(int r, int d) {
        return observe(mService.postStreamStat(r, d));
    }

    /**
     * roomId goes under the key roomid.
     */
    public w<ae> getAudiencePlayers(int roomId) {
        return observe(mService.getAudiencePlayers(roomId));
    }

    interface GameService {

        @f("/werewolf/rank/week")
        w<ae> getWeekRank();

        @f("/werewolf/rank/week/top")
        w<ae> getWeekRankTop(@t("page") int page, @t("count") int count);

        @f("/werewolf/rank/month/top")
        w<ae> getMonthRankTop(@t("page") int page, @t("count") int count);

        @f("/werewolf/rank/season/top")
        w<ae> getSeasonRankTop(@t("page") int page, @t("count") int count);

        @f("/werewolf/rank/last_week/top")
        w<ae> getLastWeekRankTop(@t("page") int page, @t("count") int count);

        @f("/werewolf/rank/last_month/top")
        w<ae> getLastMonthRankTop(@t("page") int page, @t("count") int count);

        @f("/werewolf/rank/last_season/top")
        w<ae> getLastSeasonRankTop(@t("page") int page, @t("count") int count);

        @f("/werewolf/{rankType}")
        w<ae> getRankTop(@s("rankType") String rankType,
                         @t("range") String range,
                         @t("index") int index,
                         @t("size") int size
        );

        @f("/werewolf/recommend/good_player")
        w<ae> getPopularPlayers();

        @f("/werewolf/game/list/{area_type}")
        w<ae> getPlayingRooms(
                @s("area_type") String areaType,
                @t("last_id") String lastId);

        @e
        @o("/werewolf/game/search")
        w<ae> postPlayingRoom(@c("rid") String roomId);

        @e
        @o("/werewolf/feedback")
        w<ae> postFeedBack(@c("content") String content, @c("contact") String contact);

        @e
        @o("/werewolf/report")
        w<ae> postReport(@c("uid") long userId,
                         @c("type") int channel,
                         @c("desc") String type,
                         @c("roomid") int roomId,
                         @c("seatno") int seatId
        );

        @f("/werewolf/player/role")
        w<ae> getRoleDesc(@t("role") String role, @t("type") String num);

        @e
        @o("/werewolf/stream/statistic")
        w<ae> postStreamStat(@c("R") int r, @c("D") int d);

        @f("/werewolf/display/audience")
        w<ae> getAudiencePlayers(@t("roomid") int roomId);

    }

}
