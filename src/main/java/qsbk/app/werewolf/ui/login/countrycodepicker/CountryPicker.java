/*
 * Builds the dialog's view in code: a search box above a list, both fed from COUNTRIES, which is
 * turned into name, region and code triples each time the view is built. Each change to the text
 * refilters the triples into the shown list and rebuilds the adapter from it, so list positions
 * map straight back to shown. A click hands the tapped triple to the listener. The title comes
 * from newInstance's arguments.
 */
package qsbk.app.werewolf.ui.login.countrycodepicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog to pick the country of a phone number: a search box over the list of countries with
 * their calling codes. The tag given to show() is used as the search box's hint. Names are the
 * system's Chinese names of the regions.
 */
public class CountryPicker extends DialogFragment {
    /**
     * ISO region and calling code pairs.
     */
    static final String[] COUNTRIES = ("CN86 HK852 MO853 TW886 US1 CA1 GB44 JP81 KR82 SG65 MY60 TH66 VN84 PH63 ID62 "
            + "KH855 MM95 LA856 MN976 IN91 PK92 AU61 NZ64 DE49 FR33 IT39 ES34 NL31 SE46 CH41 RU7 TR90 "
            + "AE971 SA966 EG20 ZA27 NG234 BR55 MX52 AR54").split(" ");
    /**
     * Set through setListener and may stay null, in which case clicks do nothing.
     */
    private CountrySelectListener mListener;

    /**
     * The title goes into the arguments bundle, so it is still there when the system recreates the
     * fragment.
     */
    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountrySelectListener listener) {
        mListener = listener;
    }

    /**
     * Entries start with a two-letter region, so "HK852" gives "HK".
     */
    static String getRegion(String entry) {
        return entry.substring(0, 2);
    }

    /**
     * Everything after the region, so "HK852" gives "852"; US and CA both give "1".
     */
    static String getDialCode(String entry) {
        return entry.substring(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog.
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString("title"));
        }
        final List<String[]> all = new ArrayList<>();
        for (String entry : COUNTRIES) {
            // Each triple holds display name, region and code in that order; the filter, the click
            // listener and fill read them by these indexes.
            all.add(new String[]{new Locale("", getRegion(entry)).getDisplayCountry(Locale.CHINA), getRegion(entry), getDialCode(entry)});
        }
        final List<String[]> shown = new ArrayList<>(all);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        fill(adapter, shown);

        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(inflater.getContext());
        search.setHint(getTag());
        search.setSingleLine();
        root.addView(search);
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        root.addView(list);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty key is contained in every string, so clearing the box brings back all
                // countries.
                String key = s.toString().trim().toLowerCase(Locale.US);
                shown.clear();
                for (String[] country : all) {
                    // Name and region match regardless of case. Codes are stored without "+", so
                    // only digits match them: "85" keeps HK, MO, KH and LA.
                    if (country[0].toLowerCase(Locale.US).contains(key) || country[1].toLowerCase(Locale.US).contains(key) || country[2].contains(key)) {
                        shown.add(country);
                    }
                }
                fill(adapter, shown);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because fill built the adapter rows from shown in the same order.
                String[] country = shown.get(position);
                if (mListener != null) {
                    mListener.onSelectCountry(country[0], country[1], country[2]);
                }
            }
        });
        return root;
    }

    /**
     * Each row reads as the name, two spaces, then "+" and the code.
     */
    private static void fill(ArrayAdapter<String> adapter, List<String[]> countries) {
        adapter.clear();
        for (String[] country : countries) {
            adapter.add(country[0] + "  +" + country[2]);
        }
    }
}
