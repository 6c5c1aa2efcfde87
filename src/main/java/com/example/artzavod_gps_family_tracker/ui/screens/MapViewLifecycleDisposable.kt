/*
 * Undoes a map's lifecycle wiring when a DisposableEffect ends: dispose first detaches the
 * observer from the lifecycle, so no later event reaches the map, then stops the MapView.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.yandex.mapkit.mapview.MapView

/**
 * Remove the lifecycle observer and stop MapKit when the map leaves composition.
 */
internal class MapViewLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        mapView.onStop()
    }
}
