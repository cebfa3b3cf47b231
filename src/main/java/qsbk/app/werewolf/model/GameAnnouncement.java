/*
 * Announcement model that renders its text as a spannable and converts itself into a HomeGameItem
 * for the home list.
 */
package qsbk.app.werewolf.model;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

public class GameAnnouncement {
    public String title;
    public String content;
    public String desc;
    public String id;
    public String url;

    public int count;

    /**
     * True when id equals "z" in either case; id must be non-null here.
     */
    public boolean isUnkownVersion(){
        return id.equalsIgnoreCase("z");
    }

    public SpannableStringBuilder getText(){
        return getText(true);
    }

    /**
     * Builds "content\ndesc", or just desc when addContent is false. When url is set, it appends "
     * 查看更多" and colors that tail green. For example, desc "abc" with a url gives "abc 查看更多"
     * (length 8), so the span covers 3 to 8.
     */
    public SpannableStringBuilder getText(boolean addContent){
        String t;
        if(addContent){
            t = content + "\n" + desc;
        }else {
            t = desc;
        }
        SpannableStringBuilder spannableString;
        if(!TextUtils.isEmpty(url)){
            t = t + " " + "查看更多";
            spannableString = new SpannableStringBuilder(t);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#43C867")), t.length() - " 查看更多".length(), t.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }else {
            spannableString = new SpannableStringBuilder(t);
        }

        return spannableString;
    }

    /**
     * The "C-" prefix marks the item code as coming from an announcement; for example, id "7"
     * gives code "C-7".
     */
    public HomeGameItem convert(){
        HomeGameItem item = new HomeGameItem();
        item.code = "C-"+id;
        item.desc = desc;
        item.content = content;
        return item;
    }

}
