/*
 * Holds two shared, insertion-ordered raw maps, named for conversations and messages, reachable by
 * public field or getter.
 */
package com.privibex.utils;

import java.util.LinkedHashMap;
import java.util.Map;

abstract public class MapRegistry {
    public static final Map conversationCache = new LinkedHashMap();
    public static final Map messageCache = new LinkedHashMap();

    public static final Map getConversationCache() {
        return conversationCache;
    }

    public static final Map getMessageCache() {
        return messageCache;
    }
}
