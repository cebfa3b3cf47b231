/*
 * Runs a quiz of up to NEED_QUESTION questions from QuestionRepository, one question at a time,
 * each shown with a shuffled role picture. The user's A–D picks live only in the option views'
 * selected state. All taps go through one click listener. Option taps toggle selection, and
 * confirm copies the selection into the current question's user_answer and advances current. When
 * the index passes the last question, or the user gives up, a score is reported through
 * reportScoreToServer. An "after_answer_question" local broadcast then carries the incoming score
 * and the earned one, and the activity finishes.
 */
package qsbk.app.werewolf.ui.question;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.SimpleDialog;
import qsbk.app.werewolf.model.Question;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

public class QuestionAnswerActivity extends QuestionBaseActivity {
    /**
     * Number of questions asked of the repository and the number of progress segments; if fewer
     * come back, loadQuestion ends the quiz once the index passes the last one returned.
     */
    private static final int NEED_QUESTION = 5;

    /**
     * Per-question outcome codes used only inside calculateScore, where ALL_RIGHT earns 20 points,
     * PART_RIGHT 10 and WRONG 0.
     */
    private static final int ALL_RIGHT = 0;
    private static final int PART_RIGHT = 1;
    private static final int WRONG = 2;

    private Question currentQuestion;
    /**
     * Index into mQuestions of the question on screen; it starts at 0 and only grows, through
     * loadNext.
     */
    private int current;
    /**
     * Score read from the "score" extra (default 60); it is never changed here, only forwarded in
     * the result broadcast.
     */
    private int mScore;
    private ImageButton mClose;
    private ImageView mRoleImage;
    private TextView mRoleDesc;
    private QuestionProgressView mProgressView;
    private TextView mQuestion;

    private LinearLayout mChoiceALayout;
    private ImageView mChoiceACheck;
    private TextView mChoiceA;
    private LinearLayout mChoiceBLayout;
    private ImageView mChoiceBCheck;
    private TextView mChoiceB;
    private LinearLayout mChoiceCLayout;
    private ImageView mChoiceCCheck;
    private TextView mChoiceC;
    private LinearLayout mChoiceDLayout;
    private ImageView mChoiceDCheck;
    private TextView mChoiceD;

    private TextView mConfirm;
    private TextView mTitle;
    private List<Question> mQuestions;
    /**
     * Nine roles shuffled once per session; question i shows role i, so each of the first nine
     * questions gets a different random role.
     */
    private List<QuestionInfo> mRoleImages;
    private View.OnClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.iv_close:
                    showExitDialog();
                    break;
                case R.id.choice_a_layout:
                    doChoiceA();
                    break;
                case R.id.choice_b_layout:
                    doChoiceB();
                    break;
                case R.id.choice_c_layout:
                    doChoiceC();
                    break;
                case R.id.choice_d_layout:
                    doChoiceD();
                    break;
                case R.id.confirm:
                    // Confirm refuses to advance until an option is picked, so every question that
                    // reaches calculateScore has a non-empty user_answer.
                    if (getAnswer().isEmpty()) {
                        ToastUtils.show("请答题");
                    } else {
                        // This stored list is what calculateScore later compares with
                        // question.answer.
                        currentQuestion.user_answer = getAnswer();
                        loadNext();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static void launch(Context context) {
        context.startActivity(new Intent(context, QuestionAnswerActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_question_answer;
    }

    @Override
    protected void initView() {
        mClose = (ImageButton) findViewById(R.id.iv_close);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mRoleImage = (ImageView) findViewById(R.id.role_image);
        mRoleDesc = (TextView) findViewById(R.id.role_desc);
        mProgressView = (QuestionProgressView) findViewById(R.id.question_progress);
        mQuestion = (TextView) findViewById(R.id.question);
        mChoiceALayout = (LinearLayout) findViewById(R.id.choice_a_layout);
        mChoiceACheck = (ImageView) findViewById(R.id.choice_a_check);
        mChoiceA = (TextView) findViewById(R.id.choice_a);
        mChoiceBLayout = (LinearLayout) findViewById(R.id.choice_b_layout);
        mChoiceBCheck = (ImageView) findViewById(R.id.choice_b_check);
        mChoiceB = (TextView) findViewById(R.id.choice_b);
        mChoiceCLayout = (LinearLayout) findViewById(R.id.choice_c_layout);
        mChoiceCCheck = (ImageView) findViewById(R.id.choice_c_check);
        mChoiceC = (TextView) findViewById(R.id.choice_c);
        mChoiceDLayout = (LinearLayout) findViewById(R.id.choice_d_layout);
        mChoiceDCheck = (ImageView) findViewById(R.id.choice_d_check);
        mChoiceD = (TextView) findViewById(R.id.choice_d);
        mConfirm = (TextView) findViewById(R.id.confirm);

        mChoiceALayout.setOnClickListener(mListener);
        mChoiceBLayout.setOnClickListener(mListener);
        mChoiceCLayout.setOnClickListener(mListener);
        mChoiceDLayout.setOnClickListener(mListener);
        mClose.setOnClickListener(mListener);
        mConfirm.setOnClickListener(mListener);
    }

    @Override
    protected void initData() {
        String appName = AppHelper.getString(R.string.app_name);
        String title = "天天小课堂";
        // The first two characters of the app name become the title prefix only when the name has
        // at least three characters; otherwise the fixed fallback title stays.
        if (!appName.isEmpty() && appName.length() > 2) {
            title = appName.substring(0, 2) + "小课堂";
        }
        mTitle.setText(title);

        mScore = getIntent().getIntExtra("score", 60);
        mQuestions = new ArrayList<>();
        // With null or an empty list no question is loaded: option taps return early because
        // currentQuestion stays null, and confirm only shows the toast.
        List<Question> answerQuestions = QuestionRepository.getInstance().getNeedQuestions(NEED_QUESTION);

        initRoleImage();
        // The total is set before loadQuestion sets progress, so the clamp in setProgress uses the
        // quiz length.
        mProgressView.setTotal(NEED_QUESTION);
        if (answerQuestions != null && !answerQuestions.isEmpty()) {
            mQuestions.addAll(answerQuestions);
            loadQuestion(current);
        }
    }

    private void initRoleImage() {
        mRoleImages = new ArrayList<>();

        QuestionInfo role1 = new QuestionInfo();
        role1.desc = "村民";
        role1.image_res_id = R.drawable.ic_role_viliager;
        mRoleImages.add(role1);

        QuestionInfo role2 = new QuestionInfo();
        role2.desc = "黑商";
        role2.image_res_id = R.drawable.ic_role_black_markteer;
        mRoleImages.add(role2);

        QuestionInfo role3 = new QuestionInfo();
        role3.desc = "狼人";
        role3.image_res_id = R.drawable.ic_role_wolf;
        mRoleImages.add(role3);

        QuestionInfo role4 = new QuestionInfo();
        role4.desc = "猎人";
        role4.image_res_id = R.drawable.ic_role_hunter;
        mRoleImages.add(role4);

        QuestionInfo role5 = new QuestionInfo();
        role5.desc = "女巫";
        role5.image_res_id = R.drawable.ic_role_doctor;
        mRoleImages.add(role5);

        QuestionInfo role6 = new QuestionInfo();
        role6.desc = "胖子";
        role6.image_res_id = R.drawable.ic_role_fat;
        mRoleImages.add(role6);

        QuestionInfo role7 = new QuestionInfo();
        role7.desc = "丘比特";
        role7.image_res_id = R.drawable.ic_role_cupid;
        mRoleImages.add(role7);

        QuestionInfo role8 = new QuestionInfo();
        role8.desc = "守卫";
        role8.image_res_id = R.drawable.ic_role_guard;
        mRoleImages.add(role8);

        QuestionInfo role9 = new QuestionInfo();
        role9.desc = "预言家";
        role9.image_res_id = R.drawable.ic_role_seer;
        mRoleImages.add(role9);

        Collections.shuffle(mRoleImages);
    }


    /**
     * Pre-increment keeps current equal to the index being loaded.
     */
    private void loadNext() {
        loadQuestion(++current);
    }

    private void loadQuestion(int index) {
        // Progress is set before the end check, so on the final call with five questions index 5
        // asks for 6, which setProgress clamps to 5, leaving the bar full.
        mProgressView.setProgress((index + 1));
        // Passing the last question ends the quiz: the score is computed once from all stored
        // answers, reported, broadcast with the incoming score, and the activity finishes.
        if (mQuestions == null || mQuestions.size() <= index) {
            int myScore = calculateScore();
            reportScoreToServer(myScore);
            Intent resultIntent = new Intent("after_answer_question");
            resultIntent.putExtra("score", mScore);
            resultIntent.putExtra("my_score", myScore);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
            finish();
        } else {
            // The previous question's selection is cleared first, otherwise its options would
            // still show as picked under the new text.
            clearChoiceState();
            currentQuestion = mQuestions.get(index);
            // This guard keeps a list longer than the nine roles from indexing past mRoleImages;
            // such questions keep the role already shown.
            if (index < mRoleImages.size()) {
                QuestionInfo role = mRoleImages.get(index);
                mRoleDesc.setText(role.desc);
                mRoleImage.setImageResource(role.image_res_id);
            }
            setQuestion(currentQuestion.question, currentQuestion.single);
            mChoiceA.setText(currentQuestion.selections.get("A"));
            mChoiceB.setText(currentQuestion.selections.get("B"));
            mChoiceC.setText(currentQuestion.selections.get("C"));
            mChoiceD.setText(currentQuestion.selections.get("D"));
            // Only the last question's button gets the finishing label; the others get the
            // next-question label.
            mConfirm.setText(index == mQuestions.size() - 1 ? "完成" : "下一题");
        }
    }


    private void setQuestion(String question, boolean single) {
        String text = question + (single ? "（单选）" : "（多选）");
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The appended tag is four characters long and the span colours exactly the last four
        // characters, so changing the tag text means changing this offset too.
        builder.setSpan(new ForegroundColorSpan(0xFFF8902F), text.length() - 4, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        mQuestion.setText(builder);
    }


    private void clearChoiceState() {
        mChoiceALayout.setSelected(false);
        mChoiceACheck.setSelected(false);
        mChoiceBLayout.setSelected(false);
        mChoiceBCheck.setSelected(false);
        mChoiceCLayout.setSelected(false);
        mChoiceCCheck.setSelected(false);
        mChoiceDLayout.setSelected(false);
        mChoiceDCheck.setSelected(false);
    }

    private void showExitDialog() {
        // Confirming counts as giving up: zero is reported and broadcast as my_score, just like
        // finishing with no points; the negative button only closes the dialog and the quiz goes
        // on.
        new SimpleDialog(this) {
            @Override
            public void onPositiveActionClicked(SimpleDialog dialog) {
                super.onPositiveActionClicked(dialog);
                reportScoreToServer(0);
                Intent resultIntent = new Intent("after_answer_question");
                resultIntent.putExtra("score", mScore);
                resultIntent.putExtra("my_score", 0);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
                finish();
            }

            @Override
            public void onNegativeActionClicked(SimpleDialog dialog) {
                super.onNegativeActionClicked(dialog);
            }
        }.message("每个账号只有一次答题机会，是否放弃答题？")
                .positiveAction("是")
                .negativeAction("否")
                .show();
    }

    /**
     * Builds the selection from the layouts' selected flags in fixed A-to-D order, e.g. A and C
     * picked gives [A, C], and an empty list when nothing is picked.
     */
    private List<String> getAnswer() {
        List<String> answers = new ArrayList<>();
        if (mChoiceALayout.isSelected()) answers.add("A");
        if (mChoiceBLayout.isSelected()) answers.add("B");
        if (mChoiceCLayout.isSelected()) answers.add("C");
        if (mChoiceDLayout.isSelected()) answers.add("D");
        return answers;
    }

    /**
     * In single-choice mode all options are cleared before this one is toggled, so a tap always
     * leaves exactly this option selected, even if it was already selected; in multi-choice mode
     * the tap flips only this option. The same holds for B, C and D below, with the check image
     * mirroring its layout.
     */
    private void doChoiceA() {
        if (currentQuestion == null) return;
        if (currentQuestion.single) clearChoiceState();
        mChoiceALayout.setSelected(!mChoiceALayout.isSelected());
        mChoiceACheck.setSelected(mChoiceALayout.isSelected());
    }

    private void doChoiceB() {
        if (currentQuestion == null) return;
        if (currentQuestion.single) clearChoiceState();
        mChoiceBLayout.setSelected(!mChoiceBLayout.isSelected());
        mChoiceBCheck.setSelected(mChoiceBLayout.isSelected());
    }

    private void doChoiceC() {
        if (currentQuestion == null) return;
        if (currentQuestion.single) clearChoiceState();
        mChoiceCLayout.setSelected(!mChoiceCLayout.isSelected());
        mChoiceCCheck.setSelected(mChoiceCLayout.isSelected());
    }

    private void doChoiceD() {
        if (currentQuestion == null) return;
        if (currentQuestion.single) clearChoiceState();
        mChoiceDLayout.setSelected(!mChoiceDLayout.isSelected());
        mChoiceDCheck.setSelected(mChoiceDLayout.isSelected());
    }

    /**
     * Each question is scored on its own: any chosen letter missing from question.answer makes it
     * WRONG, otherwise fewer choices than correct letters makes it PART_RIGHT, otherwise
     * ALL_RIGHT. With answer [A, C]: [A, C] scores 20, [A] scores 10 and [A, B] scores 0; five
     * perfect answers total 100.
     */
    private int calculateScore() {
        int score = 0;
        for (Question question : mQuestions) {
            int result = 0;
            for (String answer : question.user_answer) {
                if (!question.answer.contains(answer)) {
                    result = WRONG;
                    break;
                }
            }
            if (result == ALL_RIGHT && question.user_answer.size() < question.answer.size()) {
                result = PART_RIGHT;
            }

            if (result == ALL_RIGHT) {
                score += 20;
            } else if (result == PART_RIGHT) {
                score += 10;
            } else if (result == WRONG) {
                score += 0;
            }
        }
        return score;
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

}
