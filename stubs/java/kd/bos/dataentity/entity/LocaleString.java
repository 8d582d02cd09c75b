package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's multi-language text.
 */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(Map<String, String> texts) {
        super(texts);
    }

    /** A text in the current language. */
    public LocaleString(String text) {
        put(RequestContext.get().getLang(), text);
    }

    /** The text in the current language, or the first text there is. */
    public String getLocaleValue() {
        String text = get(RequestContext.get().getLang());
        if (text == null) {
            text = values().stream().filter(value -> value != null && !value.isEmpty()).findFirst().orElse(null);
        }
        return text;
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
