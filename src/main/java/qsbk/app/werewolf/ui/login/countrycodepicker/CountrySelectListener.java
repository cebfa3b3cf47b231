package qsbk.app.werewolf.ui.login.countrycodepicker;

public interface CountrySelectListener {
    /**
     * name is the country's display name, code its ISO region code, dialCode the calling code
     * without "+".
     */
    void onSelectCountry(String name, String code, String dialCode);
}
