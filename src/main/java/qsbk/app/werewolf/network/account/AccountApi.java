/*
 * Wraps the account, sign-in, social, push-binding and profile HTTP endpoints. Each public method
 * forwards its arguments to the matching method of a Retrofit-generated UserService and passes the
 * returned Observable through BaseApi.observe, so the request runs on an I/O thread and the raw
 * ResponseBody reaches subscribers on the Android main thread. Nothing is parsed here; callers get
 * the body as sent by the server. The constructor is package-private, and ApiManager builds and
 * caches one instance. Retrofit's RxJava observables are cold, so a request is only sent when the
 * returned Observable is subscribed.
 */
package qsbk.app.werewolf.network.account;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import qsbk.app.werewolf.network.ApiClient;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class AccountApi extends BaseApi {
    /**
     * Retrofit proxy made once per AccountApi instance; every public method routes through it.
     */
    private UserService mService;

    /**
     * Package-private, so only code in this package can build one; ApiManager keeps one behind a
     * soft reference.
     */
    AccountApi() {
        mService = ApiClient.getInstance().create(UserService.class);
    }

    /**
     * userId fills the {user_id} segment, e.g. 42 gives GET /user/42/info.
     */
    public Observable<ResponseBody> getUserInfo(long userId) {
        return observe(mService.getuserInfo(userId));
    }

    public Observable<ResponseBody> getUserBalance() {
        return observe(mService.getBalance());
    }

    public Observable<ResponseBody> getUserAnswerQuestion() {
        return observe(mService.getAnswerQuestion());
    }

    public Observable<ResponseBody> getUserPrestream() {
        return observe(mService.getUserPrestream());
    }

    public Observable<ResponseBody> getUserWhenEnter() {
        return observe(mService.getUserWhenEnter());
    }

    public Observable<ResponseBody> getUserRankData() {
        return observe(mService.getUserRankData());
    }

    public Observable<ResponseBody> getUserSig() {
        return observe(mService.getUserSig());
    }

    public Observable<ResponseBody> getUserInroom() {
        return observe(mService.getUserInroom());
    }

    /**
     * page goes under page and pageSize under count, e.g. (2, 20) gives GET
     * /user/friend/list?page=2&count=20.
     */
    public Observable<ResponseBody> getFriendList(int page, int pageSize) {
        return observe(mService.getFriendList(page, pageSize));
    }

    public Observable<ResponseBody> getFriendOnlineCount() {
        return observe(mService.getFriendOnlineCount());
    }

    /**
     * Same page and count query pair as getFriendList, sent to /user/follow/list.
     */
    public Observable<ResponseBody> getFollowList(int page, int pageSize) {
        return observe(mService.getFlollowList(page, pageSize));
    }

    public Observable<ResponseBody> getInviteCode() {
        return observe(mService.getInviteCode());
    }

    /**
     * code is posted as the form field code to /user/invite/use.
     */
    public Observable<ResponseBody> postInviteCode(String code) {
        return observe(mService.postUseInviteCode(code));
    }

    /**
     * type is posted as a form field to /user/invite/reward.
     */
    public Observable<ResponseBody> postAward(int type) {
        return observe(mService.postAward(type));
    }

    /**
     * userid fills the path and the paging pair goes under page and count, e.g. (7, 1, 30) gives
     * GET /user/7/followed/list?page=1&count=30.
     */
    public Observable<ResponseBody> getFollowedList(long userid, int page, int pageSize) {
        return observe(mService.getFlollowedList(userid, page, pageSize));
    }

    /**
     * appid is posted under push_name and pushToken under push_token, to /push/user/bind.
     */
    public Observable<ResponseBody> postPushLoginBind(String appid, String pushToken) {
        return observe(mService.postPushLoginBind(appid, pushToken));
    }

    /**
     * Same two form fields as postPushLoginBind, but posted to /push/bind.
     */
    public Observable<ResponseBody> postPushNoLoginBind(String appid, String pushToken) {
        return observe(mService.postPushNoLoginBind(appid, pushToken));
    }

    /**
     * POST with no form fields to /user/{id}/follow; postUserUnfollow differs only in ending the
     * path with unfollow.
     */
    public Observable<ResponseBody> postUserFollow(long userId) {
        return observe(mService.postUserFollow(userId));
    }

    public Observable<ResponseBody> postUserUnfollow(long userId) {
        return observe(mService.postUserUnfollow(userId));
    }

    /**
     * 第三方帐户登录
     */
    public Observable<ResponseBody> postThirdLogin(String token, String snsId, String openId, long expiresIn) {
        // Posted to /user/signin as form fields token, sns, openid and expires; expiresIn goes out
        // as its decimal text.
        return observe(mService.postThirdLogin(token, snsId, openId, expiresIn));
    }

    public Observable<ResponseBody> postThirdLoginNew(String token, String snsId, String openId, long expiresIn) {
        // Sends the same four form fields as postThirdLogin, but to /user/signin/v1.
        return observe(mService.postThirdLoginNew(token, snsId, openId, expiresIn));
    }

    public Observable<ResponseBody> postPhoneBind(String phoneNumber, String areaCode, String msgCode, String snsToken) {
        // Posted to /phone/bind with phoneNumber under pn, areaCode under cn, msgCode under ic,
        // and snsToken under nonce.
        return observe(mService.postPhoneBind(phoneNumber, areaCode, msgCode, snsToken));
    }

    public Observable<ResponseBody> postPhoneLogin(String phoneNumber, String areaCode, String msgCode) {
        // Posted to /phone/signin with the same pn, cn and ic keys as postPhoneBind, but without
        // nonce.
        return observe(mService.postPhoneLogin(phoneNumber, areaCode, msgCode));
    }

    public Observable<ResponseBody> postLogout() {
        // The service method has no fields and no @FormUrlEncoded, so Retrofit sends the POST with
        // an empty body.
        return observe(mService.postLogout());
    }

    public Observable<ResponseBody> postGroupInvite(String userIdListString, int roomId) {
        // userIdListString is sent as given under userids and roomId under group_id; building that
        // string from several ids is left to the caller.
        return observe(mService.postGroupInvite(userIdListString, roomId));
    }

    public Observable<ResponseBody> getPhoneSms(String phoneNumber, String areaCode) {
        // pn and cn travel in the query string of GET /phone/sms, not in a form body.
        return observe(mService.getPhoneSms(phoneNumber, areaCode));
    }

    public Observable<ResponseBody> getPhoneCn() {
        return observe(mService.getPhoneCn());
    }

    public Observable<ResponseBody> postUserModify(String name, String birthday, String gender, String description) {
        // Form keys differ from the parameter names: name, birth, gender and intro, with
        // description sent as intro. Retrofit leaves out any field whose value is null, so a null
        // argument sends no key for it.
        return observe(mService.postUserModify(name, birthday, gender, description));
    }

    public Observable<ResponseBody> getUploadToken() {
        return observe(mService.getUploadToken());
    }

    /**
     * token goes under the key token, sns under sns and openId under openid. expires is sent as a
     * long under expires.
     */
    public Observable<ResponseBody> postUserThirdBind(String token, String sns, String openId, long expires) {
        // Posted to /user/third/bind.
        return observe(mService.postUserThirdBind(token, sns, openId, expires));
    }

    public Observable<ResponseBody> getHistory(long userId) {
        // userId fills the path of GET /user/{user_id}/history_new.
        return observe(mService.getHistory(userId));
    }

    public Observable<ResponseBody> getHistoryDetail(long roomId) {
        // roomId fills the path of GET /round/detail/{room_id}.
        return observe(mService.getHistoryDetail(roomId));
    }

    public Observable<ResponseBody> postSearchUser(String key) {
        // key is posted under the form key name to /user/search.
        return observe(mService.postSearchUser(key));
    }

    public Observable<ResponseBody> postAnswerPoint(int point) {
        // point is posted as a form field to /user/new_test.
        return observe(mService.postAnswerPoint(point));
    }

    public Observable<ResponseBody> getUserSignInfo() {
        return observe(mService.getUserSignInfo());
    }

    public Observable<ResponseBody> postUserSign() {
        // POST with no form fields to /user/sign; getUserSignInfo reads GET /user/sign_info.
        return observe(mService.postUserSign());
    }

    interface UserService {
        @POST("/user/invite/reward")
        @FormUrlEncoded
        Observable<ResponseBody> postAward(@Field("type") int type);

        @GET("/user/rank")
        Observable<ResponseBody> getUserRankData();

        @GET("/user/invite/code")
        Observable<ResponseBody> getInviteCode();

        @POST("/phone/bind")
        @FormUrlEncoded
        Observable<ResponseBody> postPhoneBind(@Field("pn") String phone,
                            @Field("cn") String areaCode,
                            @Field("ic") String msgVerifyCode,
                            @Field("nonce") String nonce
        );

        @POST("/user/search")
        @FormUrlEncoded
        Observable<ResponseBody> postSearchUser(@Field("name") String name);


        @GET("/user/{user_id}/history_new")
        Observable<ResponseBody> getHistory(@Path("user_id") long userId);

        @GET("/round/detail/{room_id}")
        Observable<ResponseBody> getHistoryDetail(@Path("room_id") long roomId);

        @POST("/user/{user_id}/follow")
        Observable<ResponseBody> postUserFollow(@Path("user_id") long id);

        @POST("/user/{user_id}/unfollow")
        Observable<ResponseBody> postUserUnfollow(@Path("user_id") long id);

        @GET("/user/balance")
        Observable<ResponseBody> getBalance();

        @GET("/user/sig")
        Observable<ResponseBody> getUserSig();

        @GET("/user/inroom")
        Observable<ResponseBody> getUserInroom();

        @GET("/user/prestream")
        Observable<ResponseBody> getUserPrestream();

        @GET("/user/when_enter")
        Observable<ResponseBody> getUserWhenEnter();

        @GET("/user/{user_id}/info")
        Observable<ResponseBody> getuserInfo(@Path("user_id") long userId);

        @POST("/push/bind")
        @FormUrlEncoded
        Observable<ResponseBody> postPushNoLoginBind(@Field("push_name") String pushName, @Field("push_token") String pushToken);

        @POST("/push/user/bind")
        @FormUrlEncoded
        Observable<ResponseBody> postPushLoginBind(@Field("push_name") String pushName, @Field("push_token") String pushToken);

        @POST("/user/invite/use")
        @FormUrlEncoded
        Observable<ResponseBody> postUseInviteCode(@Field("code") String code);

        /**
         * count is the query key for the page size here and in the other paged list calls.
         */
        @GET("/user/friend/list")
        Observable<ResponseBody> getFriendList(@Query("page") int page, @Query("count") int pageSize);

        @GET("/user/friend/online_count")
        Observable<ResponseBody> getFriendOnlineCount();

        @GET("/user/follow/list")
        Observable<ResponseBody> getFlollowList(@Query("page") int page, @Query("count") int pageSize);

        @GET("/user/{user_id}/followed/list")
        Observable<ResponseBody> getFlollowedList(@Path("user_id") long userId,
                               @Query("page") int page,
                               @Query("count") int pageSize);

        @POST("/user/signin")
        @FormUrlEncoded
        Observable<ResponseBody> postThirdLogin(@Field("token") String token,
                             @Field("sns") String snsId,
                             @Field("openid") String openId,
                             @Field("expires") long expiresIn);

        @POST("/user/signin/v1")
        @FormUrlEncoded
        Observable<ResponseBody> postThirdLoginNew(@Field("token") String token,
                                @Field("sns") String snsId,
                                @Field("openid") String openId,
                                @Field("expires") long expiresIn);

        @POST("/phone/signin")
        @FormUrlEncoded
        Observable<ResponseBody> postPhoneLogin(@Field("pn") String phone,
                             @Field("cn") String areaCode,
                             @Field("ic") String msgVerifyCode
        );

        @POST("/user/logout")
        Observable<ResponseBody> postLogout();

        @POST("/group/invite")
        @FormUrlEncoded
        Observable<ResponseBody> postGroupInvite(@Field("userids") String useridslist, @Field("group_id") int gid);

        @GET("/phone/sms")
        Observable<ResponseBody> getPhoneSms(@Query("pn") String phone, @Query("cn") String areaCode);

        @GET("/phone/cn")
        Observable<ResponseBody> getPhoneCn();

        @POST("/user/modify")
        @FormUrlEncoded
        Observable<ResponseBody> postUserModify(@Field("name") String name,
                             @Field("birth") String birthday,
                             @Field("gender") String gender,
                             @Field("intro") String signature);

        @GET("/user/upload/token")
        Observable<ResponseBody> getUploadToken();

        @POST("/user/third/bind")
        @FormUrlEncoded
        Observable<ResponseBody> postUserThirdBind(@Field("token") String token,
                                @Field("sns") String sns,
                                @Field("openid") String openId,
                                @Field("expires") long expireAt);

        @POST("/user/new_test")
        @FormUrlEncoded
        Observable<ResponseBody> postAnswerPoint(@Field("point") int point);

        @GET("/user/sign_info")
        Observable<ResponseBody> getUserSignInfo();

        @POST("/user/sign")
        Observable<ResponseBody> postUserSign();

        Observable<ResponseBody> getAnswerQuestion();
    }
}
