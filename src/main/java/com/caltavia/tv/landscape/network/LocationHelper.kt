/*
 * Resolves the device position as a latitude and longitude pair by trying three sources in turn
 * and stopping at the first that yields coordinates. The sources are a fixed mock point for
 * emulator builds, the last known fix from the fused location client, and a public IP geolocation
 * endpoint. Each step returns null instead of throwing, so getCurrentLocation falls through to the
 * next source. Its result is null only when all three fail.
 */
package com.caltavia.tv.landscape.network

import android.content.Context
import android.location.Location
import android.os.Build
import android.util.Log
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import kotlin.coroutines.resume

object LocationHelper {

    private const val TAG = "LocationHelper"

    /**
     * Attempts to get current location (lat/lng) in the following order:
     * 1️⃣ Emulator / Mock Location fallback (Lagos, Nigeria)
     * 2️⃣ GMS FusedLocationProvider (real device GPS)
     * 3️⃣ IP-based fallback lookup (network-only fallback)
     * 4️⃣ Returns null if all methods fail
     */
    suspend fun getCurrentLocation(context: Context): Pair<Double, Double>? {
        // 🧭 1️⃣ Emulator Check — Use mock location (Lagos, Nigeria)
        val mockLocation = getEmulatorLocation(context)
        // A non-null mock skips every other source, so a matching build never queries GPS or the
        // network.
        if (mockLocation != null) {
            Log.d(TAG, "📍 Using emulator/mock location: ${mockLocation.latitude}, ${mockLocation.longitude}")
            return Pair(mockLocation.latitude, mockLocation.longitude)
        }

        // 🛰 2️⃣ Try actual device GPS
        val location = suspendCancellableCoroutine<Location?> { cont ->
            try {
                // This bridges the callback-based Task into the coroutine. Each path (a fix, a
                // null fix, a failure listener or a thrown exception) resumes with a Location or
                // null, so the caller always moves on to the next step.
                val fusedClient = LocationServices.getFusedLocationProviderClient(context)
                // lastLocation returns a cached fix without asking for a new one, so it can be
                // null even when permission is granted.
                fusedClient.lastLocation
                    .addOnSuccessListener { loc ->
                        if (loc != null) {
                            Log.d(TAG, "📍 Got GPS location: ${loc.latitude}, ${loc.longitude}")
                            cont.resume(loc)
                        } else {
                            Log.w(TAG, "⚠️ GPS location is null — falling back to IP lookup")
                            cont.resume(null)
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.e(TAG, "❌ Failed to get GPS location: ${e.message}")
                        cont.resume(null)
                    }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Exception during GPS lookup: ${e.message}")
                cont.resume(null)
            }
        }

        if (location != null) {
            return Pair(location.latitude, location.longitude)
        }

        // 🌐 3️⃣ IP-based fallback (no lat/lng available from device)
        return getIpBasedLocation()
    }

    /**
     * Provides a synthetic emulator location (Lagos, Nigeria) if emulator detected.
     */
    private fun getEmulatorLocation(context: Context): Location? {
        // Any fingerprint containing either substring counts as an emulator; all other builds get
        // null here.
        val isEmulator = Build.FINGERPRINT.contains("generic") ||
                         Build.FINGERPRINT.contains("emulator")
        if (isEmulator) {
            Log.w(TAG, "🧭 Using mock location for emulator (Lagos, NG)")
            return Location("mock").apply {
                latitude = 6.5244   // Lagos, Nigeria
                longitude = 3.3792
            }
        }
        return null
    }

    /**
     * Fallback IP-based location lookup (approximate only).
     */
    private suspend fun getIpBasedLocation(): Pair<Double, Double>? {
        return try {
            // The blocking connection and read run on the IO dispatcher, each bounded to five
            // seconds.
            withContext(Dispatchers.IO) {
                val url = URL("https://ipapi.co/json/")
                val conn = url.openConnection()
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val text = conn.getInputStream().bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                // NaN marks a missing or non-numeric field, and both fields are required: a
                // response with latitude but no longitude yields null.
                val lat = json.optDouble("latitude", Double.NaN)
                val lon = json.optDouble("longitude", Double.NaN)
                if (!lat.isNaN() && !lon.isNaN()) {
                    Log.d(TAG, "🌍 Got IP-based location: $lat, $lon")
                    Pair(lat, lon)
                } else {
                    Log.w(TAG, "⚠️ IP-based location lookup failed (missing coordinates).")
                    null
                }
            }
        } catch (e: Exception) {
            // Timeouts, HTTP errors and malformed JSON all end here as null, which then becomes
            // the final result of getCurrentLocation.
            Log.e(TAG, "🌐 IP-based location error: ${e.message}")
            null
        }
    }
}
