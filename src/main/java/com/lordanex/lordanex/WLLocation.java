package com.lordanex.lordanex;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked point with the device state sent beside it; serialize() gives the form that
 * /navdata/push takes.
 */
public class WLLocation {
    final Location loc;
    final byte sats;
    final byte battery;
    final boolean invis;
    /** Row id in DBHelper's store, -1 until stored. */
    long id = -1;

    public WLLocation(Location loc, byte sats, byte battery, boolean invis) {
        this.loc = loc;
        this.sats = sats;
        this.battery = battery;
        this.invis = invis;
    }

    /**
     * Time is in seconds, as NativeFunctions.onPointReceived takes it.
     */
    public JSONObject serialize() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("time", loc.getTime() / 1000);
        jo.put("latitude", loc.getLatitude());
        jo.put("longitude", loc.getLongitude());
        jo.put("altitude", loc.getAltitude());
        jo.put("accuracy", loc.getAccuracy());
        jo.put("sats", sats);
        jo.put("battery", battery);
        jo.put("invis", invis);
        return jo;
    }
}
