package com.fenvimex.anle.presentation.microinsurance

/**
 * Provider that returns null for any LazyColumn item
 */
private object NullKeyProvider : (Any?) -> Any? {
    /**
     * Every item gets a null key, so LazyColumn falls back to keying items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
