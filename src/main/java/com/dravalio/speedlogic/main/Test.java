/*
 * Simulates a moving position and a changing speed for testing. Each getSpeed call advances one
 * step, while getLat and getLon only read the result, so call getSpeed first in each cycle.
 */
package com.dravalio.speedlogic.main;

public class Test {
    private float lat, lon, DEFAULT_LAT, DEFAULT_LON;
    private int step;
    private float speed;
    public Test() {
        super();
        DEFAULT_LAT = 32.997753f;
        lat = DEFAULT_LAT;
        DEFAULT_LON = 35.997753f;
        lon = DEFAULT_LON;
        speed = 0;
        step = 0;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public float getSpeed() {
        // Steps 1 to 14 add 9.33 to speed and 5e-5 to each coordinate (10e-6 is 1e-5). For
        // example, 14 rises give a speed of 130.62 and lat of DEFAULT_LAT + 7e-4. Later steps
        // subtract 9.33 and 7e-5.
        step = step + 1;
        if (step < 15) {
            this.speed = (float) (this.speed + 9.33);
            this.lat = (float) (this.lat + 5 * 10e-6);
            this.lon = (float) (this.lon + 5 * 10e-6);
        } else {
            this.speed = (float) (this.speed - 9.33);
            this.lat = (float) (this.lat - 7 * 10e-6);
            this.lon = (float) (this.lon - 7 * 10e-6);
        }

        // Falling below the start point resets the position and step but not speed, so the next
        // cycle climbs from the speed it reached here.
        if ((this.lat < DEFAULT_LAT)||(this.lon < DEFAULT_LON)) {
            this.lat = DEFAULT_LAT;
            this.lon = DEFAULT_LON;
            this.step = 0;
        }

        return this.speed;
    }
}
