/*
 * One quiz question, with its selectable options, correct answers, the user's answers, a hint and
 * a single-choice flag.
 */
package qsbk.app.werewolf.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Question implements Serializable {
    public int number;
    public String question;
    public Map<String, String> selections;
    public List<String> answer;
    public List<String> user_answer;
    public String answer_tip;
    public boolean single;
}
