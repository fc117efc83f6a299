/*
 * Holds two shared, insertion-ordered raw maps, of service models and timer works, reachable by
 * public field or getter.
 */
package com.privibex.utils;

import java.util.LinkedHashMap;
import java.util.Map;

abstract public class MapRegistry {
    public static final Map serviceModels = new LinkedHashMap();
    public static final Map timerWorks = new LinkedHashMap();

    public static final Map getServiceModels() {
        return serviceModels;
    }

    public static final Map getTimerWorks() {
        return timerWorks;
    }
}
