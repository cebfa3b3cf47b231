/*
 * Reads a list of Question objects from the bundled assets file question.json and hands out either
 * all of them or a random subset, through one process-wide instance. The parsed list is kept
 * behind a soft reference, so it is reused until the garbage collector clears it. After that, the
 * next call reads and parses the file again. getNeedQuestions always goes through
 * getSupportedQuestions, which never returns null.
 */
package qsbk.app.werewolf.ui.question;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.model.Question;

public class QuestionRepository {

    private static QuestionRepository mInstance;
    /**
     * Set only after a non-empty parse; a cleared reference yields null and forces a reload.
     */
    private SoftReference<List<Question>> mCacheQuestions;

    private QuestionRepository() {

    }

    public static synchronized QuestionRepository getInstance() {
        if (mInstance == null) {
            mInstance = new QuestionRepository();
        }
        return mInstance;
    }

    private List<Question> getSupportedQuestions() {
        List<Question> results = null;
        if (mCacheQuestions != null) {
            results = mCacheQuestions.get();
        }
        if (results == null) {
            String content = FileUtils.getStringFromAssetsFile("question.json");
            // On an empty read, requests a collection and reads once more; a second empty result
            // still goes to parsing.
            if (TextUtils.isEmpty(content)) {
                Runtime.getRuntime().gc();
                content = FileUtils.getStringFromAssetsFile("question.json");
            }
            results = JsonUtils.fromJson(content, new TypeToken<List<Question>>() {
            });
            // Empty or failed parses are not cached, so the next call retries the file.
            if (results != null && results.size() > 0) {
                mCacheQuestions = new SoftReference<>(results);
            }
        }
        if (results == null) {
            return new ArrayList<>();
        } else {
            return results;
        }
    }


    public List<Question> getNeedQuestions(int needCount) {
        List<Question> needQuestion = new ArrayList<>();
        final List<Question> supportedQuestions = getSupportedQuestions();
        // When needCount is at least the list size, every question is returned in its current
        // order without shuffling.
        if (needCount >= supportedQuestions.size()) {
            needQuestion.addAll(supportedQuestions);
        } else {
            // Shuffles the cached list itself, so its order persists into later calls.
            Collections.shuffle(supportedQuestions, new Random(SystemClock.currentThreadTimeMillis()));
            // Takes the last needCount items, e.g. size 10 and needCount 3 gives subList(7, 10).
            needQuestion.addAll(supportedQuestions.subList(supportedQuestions.size() - needCount, supportedQuestions.size()));
        }
        return needQuestion;
    }

}
