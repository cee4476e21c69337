/*
 * Receives decoded position fixes, status messages and satellite counts.
 */
package com.dravalio.speedlogic.connections;

interface ConnectionListener
{
 void onLocationChanged(float speed, double latitude, double longitude, String debugString);

 void onStatusChanged(String status);

 void onSatellitesChanged(int sats);
}
