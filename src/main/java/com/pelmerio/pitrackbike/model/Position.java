package com.pelmerio.pitrackbike.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * One GPS position of a tracker, from the server's reply or from the tracker's debug
 * characteristic. systemTimestamp is in seconds.
 */
public class Position implements Serializable {

    private Date date;
    private float latitude;
    private float longitude;
    private long systemTimestamp;
    private int speed;
    private boolean is3DFix;
    private float hdop;

    public Position(Date date, float latitude, float longitude, long systemTimestamp, int speed, boolean is3DFix, float hdop) {
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.systemTimestamp = systemTimestamp;
        this.speed = speed;
        this.is3DFix = is3DFix;
        this.hdop = hdop;
    }

    /**
     * A position of the server's reply: "date" in seconds, "latitude", "longitude", "speed", and
     * the optional "hdop" and "fix_3d" ("1" for a 3D fix).
     */
    public Position(JSONObject jsonObject) throws JSONException {
        this(new Date(jsonObject.getLong("date") * 1000), (float) jsonObject.getDouble("latitude"), (float) jsonObject.getDouble("longitude"),
                jsonObject.getLong("date"), jsonObject.getInt("speed"), jsonObject.optString("fix_3d").equals("1"), (float) jsonObject.optDouble("hdop", 0));
    }

    public Date getDate() {
        return date;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public long getSystemTimestamp() {
        return systemTimestamp;
    }

    public int getSpeed() {
        return speed;
    }

    public boolean is3DFix() {
        return is3DFix;
    }

    public float getHdop() {
        return hdop;
    }
}
