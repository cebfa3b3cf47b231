/*
 * Covers the game-side requests: rankings, room lists and room search, feedback and player
 * reports, role descriptions, stream statistics and audience lists. Each public method forwards
 * its arguments to the Retrofit-generated GameService and wraps the returned Observable with
 * BaseApi.observe, so the request runs on an I/O thread and the raw ResponseBody arrives on the
 * Android main thread. The constructor is package-private, and ApiManager creates and caches one
 * instance.
 */
package qsbk.app.werewolf.network.account;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import qsbk.app.werewolf.network.ApiClient;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class GameApi extends BaseApi {

    private GameService mService;

    GameApi() {
        mService = ApiClient.getInstance().create(GameService.class);
    }

    public Observable<ResponseBody> getWeekRank() {
        return observe(mService.getWeekRank());
    }

    /**
     * page and count go straight into the query string; the month, season and last-period variants
     * below take the same pair and differ only in their path.
     */
    public Observable<ResponseBody> getWeekRankTop(int page, int count) {
        return observe(mService.getWeekRankTop(page, count));
    }

    public Observable<ResponseBody> getMonthRankTop(int page, int count) {
        return observe(mService.getMonthRankTop(page, count));
    }

    public Observable<ResponseBody> getSeasonRankTop(int page, int count) {
        return observe(mService.getSeasonRankTop(page, count));
    }

    public Observable<ResponseBody> getLastWeekRankTop(int page, int count) {
        return observe(mService.getLastWeekRankTop(page, count));
    }

    public Observable<ResponseBody> getLastMonthRankTop(int page, int count) {
        return observe(mService.getLastMonthRankTop(page, count));
    }

    public Observable<ResponseBody> getLastSeasonRankTop(int page, int count) {
        return observe(mService.getLastSeasonRankTop(page, count));
    }

    /**
     * The argument order differs from the service method: index and size come first here but are
     * passed after rankType and range. E.g. (0, 20, "abc", "week") gives GET
     * /werewolf/abc?range=week&index=0&size=20.
     */
    public Observable<ResponseBody> getRankTop(int index, int size, String rankType, String range) {
        return observe(mService.getRankTop(rankType, range, index, size));
    }

    public Observable<ResponseBody> getPopularPlayers() {
        return observe(mService.getPopularPlayers());
    }


    /**
     * areaType fills the path and lastId goes under last_id. Retrofit drops a query parameter
     * whose value is null, so a null lastId sends the request without last_id.
     */
    public Observable<ResponseBody> getPlayingRooms(String areaType, String lastId) {
        return observe(mService.getPlayingRooms(areaType, lastId));
    }

    public Observable<ResponseBody> getPlayingRoom(String roomId) {
        // Sends a form POST, not a GET, to /werewolf/game/search, with roomId under rid.
        return observe(mService.postPlayingRoom(roomId));
    }

    public Observable<ResponseBody> postFeedBack(String content, String contact) {
        // content and contact are posted as form fields with the same names to /werewolf/feedback.
        return observe(mService.postFeedBack(content, contact));
    }

    /**
     * reportType goes under type, description under desc, roomId under roomid and seatId under seatno.
     */
    public Observable<ResponseBody> postReport(long userId, int reportType, String description, int roomId, int seatId) {
        // userId goes under uid, and the whole form is posted to /werewolf/report.
        return observe(mService.postReport(userId, reportType, description, roomId, seatId));
    }

    /**
     * role goes under role and theme under type.
     */
    public Observable<ResponseBody> getRoleDesc(String role, String theme) {
        // A plain GET; both values travel in the query string of /werewolf/player/role.
        return observe(mService.getRoleDesc(role, theme));
    }

    /**
     * roomId and day go under the upper-case keys R and D, the params under their own keys.
     */
    public Observable<ResponseBody> postStreamStat(int roomId, int day, Map<String, String> params) {
        // The map entries are added to the same form body through @FieldMap, after R and D; e.g.
        // (12, 3, {"fps":"30"}) posts R=12&D=3&fps=30. Retrofit throws IllegalArgumentException
        // for a null map or a null key or value. A map key R or D is sent alongside the fixed
        // field, not in its place.
        return observe(mService.postStreamStat(roomId, day, params));
    }

    public Observable<ResponseBody> getAudiencePlayers(int roomId) {
        // roomId goes under roomid in the query string of /werewolf/display/audience.
        return observe(mService.getAudiencePlayers(roomId));
    }

    /**
     * Every path starts with a slash and /werewolf, so it resolves from the base URL's host root.
     */
    interface GameService {

        @GET("/werewolf/rank/week")
        Observable<ResponseBody> getWeekRank();

        @GET("/werewolf/rank/week/top")
        Observable<ResponseBody> getWeekRankTop(@Query("page") int page, @Query("count") int count);

        @GET("/werewolf/rank/month/top")
        Observable<ResponseBody> getMonthRankTop(@Query("page") int page, @Query("count") int count);

        @GET("/werewolf/rank/season/top")
        Observable<ResponseBody> getSeasonRankTop(@Query("page") int page, @Query("count") int count);

        @GET("/werewolf/rank/last_week/top")
        Observable<ResponseBody> getLastWeekRankTop(@Query("page") int page, @Query("count") int count);

        @GET("/werewolf/rank/last_month/top")
        Observable<ResponseBody> getLastMonthRankTop(@Query("page") int page, @Query("count") int count);

        @GET("/werewolf/rank/last_season/top")
        Observable<ResponseBody> getLastSeasonRankTop(@Query("page") int page, @Query("count") int count);

        /**
         * {rankType} is filled from a path parameter, so one method serves any ranking path
         * directly under /werewolf/.
         */
        @GET("/werewolf/{rankType}")
        Observable<ResponseBody> getRankTop(@Path("rankType") String rankType,
                         @Query("range") String range,
                         @Query("index") int index,
                         @Query("size") int size
        );

        @GET("/werewolf/recommend/good_player")
        Observable<ResponseBody> getPopularPlayers();

        @GET("/werewolf/game/list/{area_type}")
        Observable<ResponseBody> getPlayingRooms(
                @Path("area_type") String areaType,
                @Query("last_id") String lastId);

        @FormUrlEncoded
        @POST("/werewolf/game/search")
        Observable<ResponseBody> postPlayingRoom(@Field("rid") String roomId);

        @FormUrlEncoded
        @POST("/werewolf/feedback")
        Observable<ResponseBody> postFeedBack(@Field("content") String content, @Field("contact") String contact);

        @FormUrlEncoded
        @POST("/werewolf/report")
        Observable<ResponseBody> postReport(@Field("uid") long userId,
                         @Field("type") int reportType,
                         @Field("desc") String description,
                         @Field("roomid") int roomId,
                         @Field("seatno") int seatId
        );

        @GET("/werewolf/player/role")
        Observable<ResponseBody> getRoleDesc(@Query("role") String role, @Query("type") String theme);

        @FormUrlEncoded
        @POST("/werewolf/stream/statistic")
        Observable<ResponseBody> postStreamStat(@Field("R") int roomId, @Field("D") int day, @FieldMap Map<String, String> params);

        @GET("/werewolf/display/audience")
        Observable<ResponseBody> getAudiencePlayers(@Query("roomid") int roomId);

    }

}
