package qsbk.app.werewolf.widget.keyboard;

public interface KeyboardActionListener {
    /**
     * A digit key: oldText is the keyboard's text before the key, addString the key's digit.
     */
    void onNewText(String oldText, String addString);

    void afterTextChanged(String text);

    void onDelete();

    void onClear();
}
