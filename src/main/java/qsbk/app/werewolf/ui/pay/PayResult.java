/*
 * Splits the raw string on ";" and keeps the value inside key={...} for each known key; any part
 * it does not recognise is ignored.
 */
package qsbk.app.werewolf.ui.pay;

import android.text.TextUtils;

/**
 * Alipay's result string, "resultStatus={9000};memo={...};result={...}", split into its three
 * values. A missing part reads as null.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = getValue(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = getValue(part, "result");
            } else if (part.startsWith("memo")) {
                memo = getValue(part, "memo");
            }
        }
    }

    private String getValue(String content, String key) {
        String prefix = key + "={";
        // lastIndexOf keeps braces inside the value, so "memo={ok}" gives "ok"; a missing prefix
        // or closing brace gives null.
        int end = content.lastIndexOf("}");
        return content.startsWith(prefix) && end >= prefix.length() ? content.substring(prefix.length(), end) : null;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Unset values print as "null".
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
