/*
 * Stand-in for Yandex MapKit's CameraListener (see MapView): the stand-in map moves no camera, so it has no callback.
 */
package com.yandex.mapkit.map

interface CameraListener
