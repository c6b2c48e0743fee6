// Stand-in for Google Analytics: makes trackers from the tracker settings in res/xml.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    /** Reads the tracking id, the string named ga_trackingId, from the settings' XML resource. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name")))
                    trackingId = parser.nextText();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad tracker settings", e);
        }
        return new Tracker(trackingId);
    }
}
