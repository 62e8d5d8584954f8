/*
 * Records a coupon's code and amount, plus who used it and when; usedAt is nullable.
 */
package com.fenvimex.anle.domain.model

import java.util.Date

data class GeneratedCoupon(
    val couponCode: String = "",
    val amount: Double = 2.0,
    val isUsed: Boolean = false,
    val usedBy: String = "",
    val usedAt: Date? = null
)
