/*
 * Maps an index to key(items[index]); an out-of-range index throws IndexOutOfBoundsException.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

class ItemKeyLookup2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
