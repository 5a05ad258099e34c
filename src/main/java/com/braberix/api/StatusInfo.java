/*
 * Reads a card reader status out of a map of parsed response fields keyed by name; the static text
 * and flag helpers are shared with TransactionResult for its own fields.
 */
package com.braberix.api;

import java.util.Map;

/** A status report of the card reader during initialisation or a transaction. */
public final class StatusInfo {
    private final Map<String, ?> map;

    StatusInfo(Map<String, ?> map) {
        this.map = map;
    }

    public String getMessage() {
        return text(map, XmlTags.StatusMessage);
    }

    public String getStatus() {
        return text(map, XmlTags.StatusCode);
    }

    public boolean isCancelAllowed() {
        return flag(map, XmlTags.CancelAllowed);
    }

    @Override
    public String toString() {
        return "StatusInfo{message='" + getMessage() + "', status='" + getStatus() + "', cancelAllowed=" + isCancelAllowed() + '}';
    }

    static String text(Map<String, ?> map, Object key) {
        // The key is looked up by the XmlTags element name or by the ParsingRule name; a key of
        // any other type fails the cast with ClassCastException.
        Object value = map.get(key instanceof XmlTags ? ((XmlTags) key).getTag() : ((ParsingRule) key).getName());
        return value != null ? value.toString() : null;
    }

    static boolean flag(Map<String, ?> map, XmlTags tag) {
        String value = text(map, tag);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
