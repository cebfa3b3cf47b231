/*
 * Passes dp straight to AppHelper.dp2Int and returns its result.
 */
package qsbk.app.werewolf.utils;

public class DisplayUtils {

    public static int dp2Int(int dp) {
        return AppHelper.dp2Int(dp);
    }
}
