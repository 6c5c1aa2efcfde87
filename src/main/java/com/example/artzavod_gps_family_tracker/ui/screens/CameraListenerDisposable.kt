/*
 * Lets a DisposableEffect unregister a MapKit camera listener: the effect returns this object, and
 * Compose calls dispose when the effect leaves composition or restarts.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.mapview.MapView

/**
 * Remove the camera listener on disposal.
 */
internal class CameraListenerDisposable(
    private val mapView: MapView,
    private val cameraListener: CameraListener,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.map.removeCameraListener(cameraListener)
    }
}
