package com.dalmeria.sdk.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A load's ids and its timeline: each mark ("start", "net_req_start", "net_req_end", "ad_filled",
 * "load_timeout") is an event with a value and a time; the latest event of a name counts.
 */
public final class AdLoadState {
    public static final int BANNER = 1;
    public static final int INTERSTITIAL = 2;
    public static final int REWARDED = 3;

    public final String requestId;
    public final String unitId;
    public final String placementId;
    public final int adType;
    public final Map<String, String> extras;
    /** Snapshots of this state, each linked to the state it was copied from. */
    public final Map<AdLoadState, AdLoadState> origins = new HashMap<>();
    public final List<Event> events = new ArrayList<>();

    public AdLoadState(String requestId, String unitId, String placementId, int adType, Map<String, String> extras) {
        this.requestId = requestId;
        this.unitId = unitId;
        this.placementId = placementId;
        this.adType = adType;
        this.extras = extras;
        mark("start", true);
    }

    public String getFormat() {
        switch (adType) {
            case BANNER: return "banner";
            case INTERSTITIAL: return "interstitial";
            case REWARDED: return "rewarded";
            default: return "unknown";
        }
    }

    public void mark(String name, boolean value) {
        synchronized (events) {
            events.add(new Event(name, value, System.currentTimeMillis()));
        }
    }

    public boolean isMarked(String name) {
        Event event = latest(name);
        return event != null && event.value;
    }

    /** When the mark was last set, 0 if never. */
    public long timeOf(String name) {
        Event event = latest(name);
        return event == null ? 0 : event.time;
    }

    /** Milliseconds from one mark to another, 0 unless both are set. */
    public long elapsed(String from, String to) {
        Event start = latest(from);
        Event end = latest(to);
        return start == null || end == null ? 0 : end.time - start.time;
    }

    private Event latest(String name) {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).name.equals(name)) return events.get(i);
            }
        }
        return null;
    }

    public static final class Event {
        public final String name;
        public final boolean value;
        public final long time;

        Event(String name, boolean value, long time) {
            this.name = name;
            this.value = value;
            this.time = time;
        }
    }
}
