package com.fenvimex.anle.presentation.hospital

// Default content type: every item gets a null content type.
object NullContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so all items share one type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
