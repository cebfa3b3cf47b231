/*
 * Holds a text description paired with an integer image resource id.
 */
package qsbk.app.werewolf.ui.question;

public class QuestionInfo {
    public String desc;
    public int image_res_id;
}
