/*
 * Holds an event's name, source and parameter map as passed in. toString renders them as "name
 * (source) {params}", the text AnalyticsManager writes to its log.
 */
package com.talrator.mysdk.api.analytics;

import java.util.Map;

public class AnalyticsEvent {
    private final String name;
    private final String source;
    private final Map<String, Object> params;

    public AnalyticsEvent(String name, String source, Map<String, Object> params) {
        this.name = name;
        this.source = source;
        this.params = params;
    }

    @Override
    public String toString() {
        return name + " (" + source + ") " + params;
    }
}
