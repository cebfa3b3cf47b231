package qsbk.app.core.utils;

/**
 * Older name of {@link JsonUtils}: its statics and getInstance() are JsonUtils' own.
 */
public class AppUtils extends JsonUtils {
    private AppUtils() {
    }
}
