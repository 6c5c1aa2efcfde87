/*
 * Stand-in for Yandex MapKit's Map (see MapView): it keeps the camera listeners that the app adds and removes.
 */
package com.yandex.mapkit.map

class Map {
    val cameraListeners: MutableList<CameraListener> = mutableListOf()

    fun addCameraListener(listener: CameraListener) {
        cameraListeners += listener
    }

    fun removeCameraListener(listener: CameraListener) {
        cameraListeners -= listener
    }
}
