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
 * Account, social, login and profile requests. Each method hands the matching UserService call to
 * observe(), so every one gets the same threading.
 */
public class AccountApi extends BaseApi {
    private UserService mService;

    /**
     * Package-private, so only classes in this package construct it; ApiManager.getAccountLoader()
     * creates the instance and caches it.
     */
    AccountApi() {
        mService = ApiClient.getInstance().create(UserService.class);
    }

    public w<ae> getUserInfo(long userId) {
        return observe(mService.getuserInfo(userId));
    }

    public w<ae> getUserBalance() {
        return observe(mService.getBalance());
    }

    public w<ae> getUserAnswerQuestion() {
        return observe(mService.getAnswerQuestion());
    }

    public w<ae> getUserPrestream() {
        return observe(mService.getUserPrestream());
    }

    public w<ae> getUserWhenEnter() {
        return observe(mService.getUserWhenEnter());
    }

    public w<ae> getUserRankData() {
        return observe(mService.getUserRankData());
    }

    public w<ae> getUserSig() {
        return observe(mService.getUserSig());
    }

    public w<ae> getUserInroom() {
        return observe(mService.getUserInroom());
    }

    /**
     * page and pageSize go to the service under the keys page and count.
     */
    public w<ae> getFriendList(int page, int pageSize) {
        return observe(mService.getFriendList(page, pageSize));
    }

    public w<ae> getFriendOnlineCount() {
        return observe(mService.getFriendOnlineCount());
    }

    /**
     * Same paging keys as getFriendList; the service method name getFlollowList is kept as it
     * stands.
     */
    public w<ae> getFollowList(int page, int pageSize) {
        return observe(mService.getFlollowList(page, pageSize));
    }

    public w<ae> getInviteCode() {
        return observe(mService.getInviteCode());
    }

    public w<ae> postInviteCode(String code) {
        return observe(mService.postUseInviteCode(code));
    }

    /**
     * type is sent under the key type to /user/invite/reward.
     */
    public w<ae> postAward(int type) {
        return observe(mService.postAward(type));
    }

    /**
     * userid fills the {user_id} segment of /user/{user_id}/followed/list; page and pageSize go
     * under page and count.
     */
    public w<ae> getFollowedList(long userid, int page, int pageSize) {
        return observe(mService.getFlollowedList(userid, page, pageSize));
    }

    /**
     * Posts to /push/user/bind, while postPushNoLoginBind posts to /push/bind. Both send appid
     * under push_name and pushToken under push_token.
     */
    public w<ae> postPushLoginBind(String appid, String pushToken) {
        return observe(mService.postPushLoginBind(appid, pushToken));
    }

    /**
     * Same keys as postPushLoginBind, sent to /push/bind.
     */
    public w<ae> postPushNoLoginBind(String appid, String pushToken) {
        return observe(mService.postPushNoLoginBind(appid, pushToken));
    }

    public w<ae> postUserFollow(long userId) {
        return observe(mService.postUserFollow(userId));
    }

    public w<ae> postUserUnfollow(long userId) {
        return observe(mService.postUserUnfollow(userId));
    }

    /**
     * 第三方帐户登录
     */
    public w<ae> postThirdLogin(String token, String snsId, String openId, long expiresIn) {
        return observe(mService.postThirdLogin(token, snsId, openId, expiresIn));
    }

    /**
     * Sends the same keys as postThirdLogin (token, sns, openid, expires) but to /user/signin/v1.
     */
    public w<ae> postThirdLoginNew(String token, String snsId, String openId, long expiresIn) {
        return observe(mService.postThirdLoginNew(token, snsId, openId, expiresIn));
    }

    /**
     * phoneNumber, areaCode and msgCode go under pn, cn and ic. snsToken goes under the key nonce.
     */
    public w<ae> postPhoneBind(String phoneNumber, String areaCode, String msgCode, String snsToken) {
        return observe(mService.postPhoneBind(phoneNumber, areaCode, msgCode, snsToken));
    }

    /**
     * Uses the same pn, cn and ic keys as postPhoneBind, without nonce, and posts to
     * /phone/signin.
     */
    public w<ae> postPhoneLogin(String phoneNumber, String areaCode, String msgCode) {
        return observe(mService.postPhoneLogin(phoneNumber, areaCode, msgCode));
    }

    public w<ae> postLogout() {
        return observe(mService.postLogout());
    }

    /**
     * The whole user id list goes in one string under userids, so the caller builds the list
     * format. roomId is sent as group_id.
     */
    public w<ae> postGroupInvite(String userIdListString, int roomId) {
        return observe(mService.postGroupInvite(userIdListString, roomId));
    }

    /**
     * phoneNumber and areaCode go under the keys pn and cn.
     */
    public w<ae> getPhoneSms(String phoneNumber, String areaCode) {
        return observe(mService.getPhoneSms(phoneNumber, areaCode));
    }

    public w<ae> getPhoneCn() {
        return observe(mService.getPhoneCn());
    }

    /**
     * birthday goes under birth and description under intro; name and gender keep their names.
     */
    public w<ae> postUserModify(String name, String birthday, String gender, String description) {
        return observe(mService.postUserModify(name, birthday, gender, description));
    }

    public w<ae> getUploadToken() {
        return observe(mService.getUploadToken());
    }

    /**
     * token goes under the key token, type under sns and openId under openid. expires is sent as a
     * long under expires.
     */
    public w<ae> postUserThirdBind(String token, String type, String openId, long expires) {
        return observe(mService.postUserThirdBind(token, type, openId, expires));
    }

    /**
     * userId fills the {user_id} segment of /user/{user_id}/history_new.
     */
    public w<ae> getHistory(long userId) {
        return observe(mService.getHistory(userId));
    }

    /**
     * roomId fills the {room_id} segment of /round/detail/{room_id}.
     */
    public w<ae> getHistoryDetail(long roomId) {
        return observe(mService.getHistoryDetail(roomId));
    }

    /**
     * The search text goes under the key name.
     */
    public w<ae> postSearchUser(String key) {
        return observe(mService.postSearchUser(key));
    }

    /**
     * point is sent under the key point to /user/new_test.
     */
    public w<ae> postAnswerPoint(int point) {
        return observe(mService.postAnswerPoint(point));
    }

    public w<ae> getUserSignInfo() {
        return observe(mService.getUserSignInfo());
    }

    public w<ae> postUserSign() {
        return observe(mService.postUserSign());
    }

    /**
     * Endpoint declarations. AccountApi gets the implementation from
     * ApiClient.getInstance().create().
     */
    interface UserService {
        @o("/user/invite/reward")
        @e
        w<ae> postAward(@c("type") int type);

        @f("/user/rank")
        w<ae> getUserRankData();

        @f("/user/invite/code")
        w<ae> getInviteCode();

        @o("/phone/bind")
        @e
        w<ae> postPhoneBind(@c("pn") String phone,
                            @c("cn") String areaCode,
                            @c("ic") String msgVerifyCode,
                            @c("nonce") String nonce
        );

        @o("/user/search")
        @e
        w<ae> postSearchUser(@c("name") String name);


        @f("/user/{user_id}/history_new")
        w<ae> getHistory(@s("user_id") long userId);

        @f("/round/detail/{room_id}")
        w<ae> getHistoryDetail(@s("room_id") long roomId);

        /**
         * The target user id is carried only in the path; no other keys are sent.
         */
        @o("/user/{user_id}/follow")
        w<ae> postUserFollow(@s("user_id") long id);

        /**
         * Like postUserFollow, the id travels only in the path.
         */
        @o("/user/{user_id}/unfollow")
        w<ae> postUserUnfollow(@s("user_id") long id);

        @f("/user/balance")
        w<ae> getBalance();

        @f("/user/sig")
        w<ae> getUserSig();

        @f("/user/inroom")
        w<ae> getUserInroom();

        @f("/user/prestream")
        w<ae> getUserPrestream();

        @f("/user/when_enter")
        w<ae> getUserWhenEnter();

        @f("/user/{user_id}/info")
        w<ae> getuserInfo(@s("user_id") long userId);

        @o("/push/bind")
        @e
        w<ae> postPushNoLoginBind(@c("push_name") String pushName, @c("push_token") String pushToken);

        @o("/push/user/bind")
        @e
        w<ae> postPushLoginBind(@c("push_name") String pushName, @c("push_token") String pushToken);

        @o("/user/invite/use")
        @e
        w<ae> postUseInviteCode(@c("code") String code);

        @f("/user/friend/list")
        w<ae> getFriendList(@t("page") int page, @t("count") int pageSize);

        @f("/user/friend/online_count")
        w<ae> getFriendOnlineCount();

        @f("/user/follow/list")
        w<ae> getFlollowList(@t("page") int page, @t("count") int pageSize);

        @f("/user/{user_id}/followed/list")
        w<ae> getFlollowedList(@s("user_id") long userId,
                               @t("page") int page,
                               @t("count") int pageSize);

        @o("/user/signin")
        @e
        w<ae> postThirdLogin(@c("token") String token,
                             @c("sns") String snsId,
                             @c("openid") String openId,
                             @c("expires") long expiresIn);

        @o("/user/signin/v1")
        @e
        w<ae> postThirdLoginNew(@c("token") String token,
                                @c("sns") String snsId,
                                @c("openid") String openId,
                                @c("expires") long expiresIn);

        @o("/phone/signin")
        @e
        w<ae> postPhoneLogin(@c("pn") String phone,
                             @c("cn") String areaCode,
                             @c("ic") String msgVerifyCode
        );

        @o("/user/logout")
        w<ae> postLogout();

        @o("/group/invite")
        @e
        w<ae> postGroupInvite(@c("userids") String useridslist, @c("group_id") int gid);

        @f("/phone/sms")
        w<ae> getPhoneSms(@t("pn") String phone, @t("cn") String areaCode);

        @f("/phone/cn")
        w<ae> getPhoneCn();

        @o("/user/modify")
        @e
        w<ae> postUserModify(@c("name") String name,
                             @c("birth") String birthday,
                             @c("gender") String gender,
                             @c("intro") String signature);

        @f("/user/upload/token")
        w<ae> getUploadToken();

        @o("/user/third/bind")
        @e
        w<ae> postUserThirdBind(@c("token") String type,
                                @c("sns") String snsToken,
                                @c("openid") String openId,
                                @c("expires") long expireAt);

        @o("/user/new_test")
        @e
        w<ae> postAnswerPoint(@c("point") int point);

        @f("/user/sign_info")
        w<ae> getUserSignInfo();

        @o("/user/sign")
        w<ae> postUserSign();

        w<ae> getAnswerQuestion();
    }
}
