package qsbk.app.core.utils;

import android.text.InputFilter;
import android.text.Spanned;

/** Limits the text length and tells the user, with the given string, when input is cut. */
public class InputLengthFilter extends InputFilter.LengthFilter {
    private final int mTipResId;

    public InputLengthFilter(int max, int tipResId) {
        super(max);
        mTipResId = tipResId;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        if (result != null) {
            ToastUtil.Short(JsonUtils.getInstance().getAppContext().getString(mTipResId));
        }
        return result;
    }
}
