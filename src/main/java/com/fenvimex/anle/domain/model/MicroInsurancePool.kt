package com.fenvimex.anle.domain.model

/**
 * The global pool document MicroInsurance/pool; a missing document starts at 250000.
 */
data class MicroInsurancePool(
    val totalAmount: Double = 250000.0
)
