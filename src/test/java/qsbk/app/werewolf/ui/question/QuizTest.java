/*
 * Checks the novice quiz end to end. Each test signs in a fresh phone number, sets that user's
 * stored quiz score to 55 and listens for the local "after_answer_question" broadcast. It then
 * opens QuestionGuideActivity and either declines or goes on to QuestionAnswerActivity. Each test
 * ends by checking three things: the score stored on GameServer, that the screen is finishing, and
 * the scores the broadcasts carried. close() undoes both the receiver registration and the open
 * screen, so each test starts with an empty broadcast list.
 */
package qsbk.app.werewolf.ui.question;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.Question;
import stubs.server.GameServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The novice quiz (guide, then 5 questions from assets/question.json) scores 20 a right
 * answer and posts the score to /user/new_test, where the server stores it; declining or giving
 * up posts 0. (Nothing in the app starts the guide, and nothing calls AccountApi.getUserAnswerQuestion.)
 */
public class QuizTest extends AppTestBase {
    /**
     * Indexed by answer letter minus 'A', so "C" maps to index 2 and choice_c_layout.
     */
    private static final int[] CHOICES = {R.id.choice_a_layout, R.id.choice_b_layout, R.id.choice_c_layout, R.id.choice_d_layout};
    /**
     * Filled by the receiver, one entry per broadcast; -1 stands for a broadcast without
     * "my_score". Each test expects exactly one entry.
     */
    private final List<Integer> scores = new ArrayList<>();
    private final BroadcastReceiver result = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scores.add(intent.getIntExtra("my_score", -1));
        }
    };
    /**
     * The screen under test, replaced by the answer screen once startAnswering() runs.
     */
    private Activity screen;

    @After
    public void close() {
        // The receiver is registered in openGuide(), so each test must unregister it or later
        // broadcasts would land in a stale list.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(result);
        if (screen != null) screen.finish();
    }

    /** Signs in with a stored score of 55 and opens the quiz guide. */
    private State.User openGuide(String phone) {
        State.User me = GameServer.userById(signIn(phone).id);
        // A starting value that neither expected outcome (0 or 80) equals, so the waits below only
        // pass once the server has written the new score.
        me.testPoint = 55;
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(result, new IntentFilter("after_answer_question"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionGuideActivity.class).putExtra("score", 60);
        screen = Robolectric.buildActivity(QuestionGuideActivity.class, intent).setup().get();
        assertTrue(screenText(screen).contains("先答几道题"));
        return me;
    }

    private void startAnswering() {
        screen.findViewById(R.id.question_selection_2).performClick();
        // Choosing the second guide option starts the answer screen, which becomes the screen the
        // later taps go to.
        screen = nextActivity(QuestionAnswerActivity.class);
    }

    @Test
    public void quizScoreIsStoredOnTheServer() {
        State.User me = openGuide("13962000031");
        startAnswering();
        List<Question> all = JsonUtils.fromJson(FileUtils.getStringFromAssetsFile("question.json"), new TypeToken<List<Question>>() {
        });
        for (int n = 0; n < 5; n++) {
            String shown = ((TextView) screen.findViewById(R.id.question)).getText().toString();
            Question q = null;
            // The shown question is matched to the asset entry whose text it starts with; if
            // several match, the last one in the file is kept.
            for (Question each : all) if (shown.startsWith(each.question)) q = each;
            List<String> answer = q.answer;
            if (n == 0) { // the first one answered wrong
                // Worked example: if the right answer is ["B"], removing it from A–D leaves [A, C,
                // D], and only "A" is kept, so exactly one wrong choice is tapped.
                answer = new ArrayList<>(Arrays.asList("A", "B", "C", "D"));
                answer.removeAll(q.answer);
                answer = answer.subList(0, 1);
            }
            // A question with several right letters gets a tap on each of them before confirm.
            for (String letter : answer) screen.findViewById(CHOICES[letter.charAt(0) - 'A']).performClick();
            assertEquals(n == 4 ? "完成" : "下一题", ((TextView) screen.findViewById(R.id.confirm)).getText().toString());
            screen.findViewById(R.id.confirm).performClick();
        }
        // One wrong answer and four right ones at 20 each make 80.
        waitFor("the score on the server", () -> me.testPoint == 80);
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(80), scores);
    }

    @Test
    public void anEmptyAnswerIsRefusedAndGivingUpScoresZero() {
        State.User me = openGuide("13962000032");
        startAnswering();
        String first = ((TextView) screen.findViewById(R.id.question)).getText().toString();
        // Confirming with nothing chosen must only show a toast and leave the same question on
        // screen.
        screen.findViewById(R.id.confirm).performClick();
        assertEquals("请答题", ShadowToast.getTextOfLatestToast());
        assertEquals(first, ((TextView) screen.findViewById(R.id.question)).getText().toString());

        // Closing asks in a dialog; btn_vote confirms giving up, which must store 0 and close the
        // screen.
        screen.findViewById(R.id.iv_close).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("每个账号只有一次答题机会，是否放弃答题？", ((TextView) ask.findViewById(R.id.tv_text)).getText().toString());
        ask.findViewById(R.id.btn_vote).performClick();
        waitFor("the zero score on the server", () -> me.testPoint == 0);
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(0), scores);
    }

    @Test
    public void decliningTheQuizScoresZero() {
        State.User me = openGuide("13962000033");
        // Declining on the guide skips the questions but still posts 0.
        screen.findViewById(R.id.question_selection_1).performClick();
        waitFor("the zero score on the server", () -> me.testPoint == 0);
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(0), scores);
    }
}
