/*
 * Function object that ignores its argument and returns null for every item.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

/** Значение по умолчанию для элементов списка: всегда null. */
object NoItemKey2 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
