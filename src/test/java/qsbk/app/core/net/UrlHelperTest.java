/*
 * Checks two kinds of signing and one full API call. convertParams must append a signature
 * computed over the sorted parameters. SignatureInterceptor's output is caught by a second
 * interceptor that answers in place of the network, then compared with a signature computed
 * locally by sign and md5. The last test signs in against the stub GameServer, sets server-side
 * user fields and reads them back through HttpRequestClient. get waits on the main looper for
 * onFinished.
 */
package qsbk.app.core.net;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.SignatureInterceptor;
import qsbk.app.werewolf.utils.ServerUrls;
import stubs.server.GameServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;

/** The signed socket URLs, the signed API requests and a server answer read into the app's model. */
public class UrlHelperTest extends AppTestBase {

    @Test
    public void socketUrlCarriesItsParamsAndTheirSignature() throws Exception {
        // The token holds a space, & and = to prove the value survives escaping unchanged.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", "7");
        params.put("token", "a b&c=d");
        params.put("room_id", "12");
        HttpUrl url = HttpUrl.parse(HttpRequestClient.convertParams("http://dev.game.example/join/12", params, 0, "wolverine"));
        assertEquals("a b&c=d", url.queryParameter("token"));
        // Names come out sorted, with sig appended last.
        assertEquals(Arrays.asList("room_id", "token", "user_id", "sig"), names(url));
        // The signed text is the sorted name+value pairs, unescaped, followed by the last argument
        // given to convertParams.
        assertEquals(md5("room_id12tokena b&c=duser_id7wolverine"), url.queryParameter("sig"));
    }

    @Test
    public void apiRequestsAreSignedOverBodyThenQueryPairs() throws Exception {
        final Request[] sent = new Request[1];
        // Added after SignatureInterceptor, so it records the request as signed and returns a 200
        // with "{}" without any network.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new SignatureInterceptor()).addInterceptor(chain -> {
            sent[0] = chain.request();
            return new Response.Builder().request(sent[0]).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, "{}")).build();
        }).build();
        // The query is b=2&a=1 with no body, so the body pairs are "" and sign puts a before b.
        client.newCall(new Request.Builder().url("http://dev.game.example/x?b=2&a=1").build()).execute();
        assertEquals("1", sent[0].url().queryParameter("a"));
        assertEquals(sign(sent[0].url(), ""), sent[0].url().queryParameter("sig"));

        // The form body is rewritten into JSON in its original order, z then c.
        client.newCall(new Request.Builder().url("http://dev.game.example/y")
                .post(new FormBody.Builder().add("z", "1").add("c", "2").build()).build()).execute();
        Buffer body = new Buffer();
        sent[0].body().writeTo(body);
        assertEquals("{\"z\":\"1\",\"c\":\"2\"}", body.readUtf8());
        // The body pairs are signed sorted by name, c2 then z1, before the query pairs.
        assertEquals(sign(sent[0].url(), "c2z1"), sent[0].url().queryParameter("sig"));
    }

    @Test
    public void userInfoAnswerReadsIntoTheModelAndErrorsReachOnFailed() {
        WUser me = signIn("13977000011");
        State.User server = GameServer.userById(me.id);
        // Set on the server's record so the answer can be checked field by field.
        server.gender = "f";
        server.cup = 37;
        server.wWin = 5;
        server.exp = 250;
        String url = ServerUrls.BASE_URL + "/user/" + me.id + "/info";
        Object[] answer = get(url, null);
        WUser user = JsonUtils.fromJson(((JSONObject) answer[0]).optJSONObject("user").toString(), WUser.class);
        // The test expects level 3 for exp 250, as computed by the server.
        assertEquals(Arrays.asList(me.id, server.name, "f", 37, 5, 3),
                Arrays.<Object>asList(user.id, user.name, user.gender, user.cup, user.w_win, user.level));

        // An unknown token must come back through onFailed with code -103 and the server's
        // message.
        answer = get(url, Collections.singletonMap("token", "unknown"));
        assertEquals(Arrays.<Object>asList(-103, "登录已失效，请重新登录"), Arrays.asList(answer[1], answer[2]));
    }

    /** {json} on success, {null, code, message} on failure. */
    private static Object[] get(String url, final Map<String, String> params) {
        // Slot 0 is filled on success, slots 1 and 2 on failure; the others stay null.
        final Object[] answer = new Object[3];
        // An array, so the anonymous callback can flip the flag.
        final boolean[] done = new boolean[1];
        HttpRequestClient.getInstance().get(url, new NetworkCallback() {
            @Override
            public Map<String, String> getParams() {
                return params;
            }

            @Override
            public void onSuccess(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onFailed(int code, String message) {
                answer[1] = code;
                answer[2] = message;
            }

            @Override
            public void onFinished() {
                done[0] = true;
            }
        }, "test", true);
        // Runs the main looper until onFinished has run, failing after 15 seconds.
        waitFor(url, () -> done[0]);
        return answer;
    }

    private static ArrayList<String> names(HttpUrl url) {
        ArrayList<String> names = new ArrayList<>();
        // Names in the order they appear in the URL, repeats included.
        for (int i = 0; i < url.querySize(); i++) names.add(url.queryParameterName(i));
        return names;
    }

    /** The signature computed here: body pairs, then the sorted query pairs but sig, then the secret. */
    private static String sign(HttpUrl url, String bodyPairs) throws Exception {
        // The TreeMap sorts by name; a repeated name keeps only the value queryParameter returns.
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String name : url.queryParameterNames()) if (!"sig".equals(name)) sorted.put(name, url.queryParameter(name));
        StringBuilder sb = new StringBuilder(bodyPairs);
        for (Map.Entry<String, String> e : sorted.entrySet()) sb.append(e.getKey()).append(e.getValue());
        // The secret goes after all pairs.
        return md5(sb + "YOUR_APP_SECRET");
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // %032x pads to 32 hex digits, so leading zero bytes stay; signum 1 keeps the number
        // positive.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
