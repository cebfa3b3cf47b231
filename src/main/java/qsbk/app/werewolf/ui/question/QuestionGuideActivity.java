/*
 * Entry screen for the quiz: it keeps the incoming score extra, shows a tip formatted with the app
 * name, and offers two choices. The first reports a zero score and leaves through onBackPressed,
 * which broadcasts "after_answer_question" with my_score 0. The second opens
 * QuestionAnswerActivity with the same score and finishes this screen, so the result broadcast
 * then comes from that activity.
 */
package qsbk.app.werewolf.ui.question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.widget.SoundClickListener;

public class QuestionGuideActivity extends QuestionBaseActivity {
    private TextView mQuestionSelection1;
    private TextView mQuestionSelection2;
    private TextView mQuestionTip;
    private int mScore;

    /**
     * The opening transition is turned off only when the caller is an Activity, since
     * overridePendingTransition exists only there.
     */
    public static void launch(Context context, int score) {
        Intent intent = new Intent(context, QuestionGuideActivity.class);
        intent.putExtra("score", score);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_question_guide;
    }

    @Override
    protected void initView() {
        mQuestionSelection1 = (TextView) findViewById(R.id.question_selection_1);
        mQuestionSelection2 = (TextView) findViewById(R.id.question_selection_2);

        mQuestionTip = (TextView) findViewById(R.id.question_tip);

        mQuestionSelection1.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Declining reports zero first, then reuses onBackPressed so the zero-score
                // broadcast is sent exactly as on a hardware back press.
                reportScoreToServer(0);
                onBackPressed();
            }
        });

        mQuestionSelection2.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                toAnswerQuestion();
            }
        });
    }

    private void toAnswerQuestion() {
        Intent intent = new Intent(this, QuestionAnswerActivity.class);
        intent.putExtra("score", mScore);
        startActivity(intent);
        finish();
    }

    @Override
    protected void initData() {
        mScore = getIntent().getIntExtra("score", 60);

        mQuestionTip.setText(AppHelper.formatAppName(R.string.question_tip));
    }


    @Override
    public void onBackPressed() {
        // Every exit through back sends my_score 0 before the activity closes, so the receiver
        // always learns the quiz was not taken.
        Intent resultIntent = new Intent("after_answer_question");
        resultIntent.putExtra("score", mScore);
        resultIntent.putExtra("my_score", 0);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
        super.onBackPressed();
    }
}
