package com.velbero.csj

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/*
 * Device state that the capture tests set through Robolectric's shadows.
 */

/** The active network, with or without the internet capability that the capture checks ask for. */
fun online(context: Context, internet: Boolean = true) {
    val connectivity = requireNotNull(context.getSystemService(ConnectivityManager::class.java))
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Grants the location permission and has GPS report a current fix at the given place. */
fun locateAt(context: Context, latitude: Double, longitude: Double) {
    shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
}
