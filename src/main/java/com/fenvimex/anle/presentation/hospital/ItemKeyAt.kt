package com.fenvimex.anle.presentation.hospital

/**
 * Maps a lazy-list index to the key of the item at that position.
 */
class ItemKeyAt<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
