/*
 * Turns a per-item key function into an index lookup over a fixed list.
 */
package com.fenvimex.anle.presentation.hospital

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
