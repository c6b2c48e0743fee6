// Stand-in for Google Analytics' hit builders: build the hit's parameter map.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder() {
            hit.put("&t", "screenview");
        }

        /** Takes the utm_ parameters from a URL, or from a bare query such as an install referrer. */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url.contains("?") ? url : "http://referrer/?" + url);
            // Only these five `utm_` keys are read here; the Google Analytics builder also takes
            // ad click ids such as `gclid`.
            String[][] keys = {{"utm_campaign", "&cn"}, {"utm_source", "&cs"}, {"utm_medium", "&cm"},
                    {"utm_term", "&ck"}, {"utm_content", "&cc"}};
            for (String[] key : keys) {
                String value = uri.getQueryParameter(key[0]);
                if (value != null)
                    hit.put(key[1], value);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
