/*
 * Turns counts into short display strings. A count of at least 10000 is divided by 10000 and gets
 * the single unit suffix; smaller counts are returned as plain digits. format0 rounds to one
 * decimal, while format1 truncates to two or one decimals.
 */
package qsbk.app.werewolf.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CountFormatter {
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");
    private static final String[] THREDHOLD_DESCRIPTION = {"万"};
    private static final double[] THREDHOLD = {10000d};

    public static String format0(long count) {
        String countStr = count + "";
        int length = THREDHOLD.length;
        for (int i = 0; i < length; i++) {
            // With only one threshold, i is always the last index, so the count is compared as it
            // is and no half-percent nudge is applied.
            double amount = i == length - 1 ? count : count + THREDHOLD[i] / 200;
            if (amount >= THREDHOLD[i]) {
                // DecimalFormat "0.0" rounds half-even, so 12345 becomes 1.2345, which is shown as
                // "1.2" plus the suffix.
                amount /= THREDHOLD[i];
                countStr = DECIMAL_FORMAT.format(amount) + THREDHOLD_DESCRIPTION[i];
                break;
            }
        }
        return countStr;
    }

    public static String format1(long count) {
        String countStr = count + "";
        int length = THREDHOLD.length;
        for (int i = 0; i < length; i++) {
            if (count >= THREDHOLD[i]) {
                double amount = count / THREDHOLD[i];
                // Building the BigDecimal from the string form keeps the printed digits and avoids
                // binary-fraction noise.
                BigDecimal decimal = new BigDecimal(String.valueOf(amount));
                // Under ten units, two decimals are kept, and above that one; both truncate, so
                // 19999 gives 1.99 and 123456 gives 12.3.
                if (amount < 10)
                    countStr = decimal.setScale(2, BigDecimal.ROUND_DOWN) + THREDHOLD_DESCRIPTION[i];
                else countStr = decimal.setScale(1, BigDecimal.ROUND_DOWN) + THREDHOLD_DESCRIPTION[i];
                break;
            }
        }
        return countStr;
    }
}
