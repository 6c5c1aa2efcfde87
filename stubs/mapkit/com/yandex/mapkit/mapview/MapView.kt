/*
 * Stand-in for Yandex MapKit's MapView, which no registry here serves: a plain view that draws no map,
 * with only the members this app calls. The app's map area, its lifecycle wiring and its camera
 * listener run against it.
 */
package com.yandex.mapkit.mapview

import android.content.Context
import android.widget.FrameLayout
import com.yandex.mapkit.map.Map

class MapView(context: Context) : FrameLayout(context) {
    val map: Map = Map()

    var started: Boolean = false
        private set

    fun onStart() {
        started = true
    }

    fun onStop() {
        started = false
    }
}
