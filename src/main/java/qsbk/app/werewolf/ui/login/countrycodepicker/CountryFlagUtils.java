package qsbk.app.werewolf.ui.login.countrycodepicker;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the flag drawable of a calling code: the first region of the picker's list with that
 * code, as the drawable "flag_" + region in lower case. Results are cached until clear().
 */
public class CountryFlagUtils {
    private static final Map<String, Integer> sCache = new HashMap<>();

    /**
     * Returns -1 when the code is unknown or the app has no flag for it.
     */
    public static int getCountryDrawableId(Context context, String dialCode) {
        Integer cached = sCache.get(dialCode);
        if (cached != null) {
            return cached;
        }
        int id = -1;
        for (String entry : CountryPicker.COUNTRIES) {
            if (CountryPicker.getDialCode(entry).equals(dialCode)) {
                int found = context.getResources().getIdentifier("flag_" + CountryPicker.getRegion(entry).toLowerCase(Locale.US), "drawable", context.getPackageName());
                id = found != 0 ? found : -1;
                break;
            }
        }
        sCache.put(dialCode, id);
        return id;
    }

    public static void clear() {
        sCache.clear();
    }
}
