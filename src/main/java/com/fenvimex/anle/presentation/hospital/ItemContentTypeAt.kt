/*
 * Turns a per-item content-type function into an index lookup over a fixed list.
 */
package com.fenvimex.anle.presentation.hospital

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
