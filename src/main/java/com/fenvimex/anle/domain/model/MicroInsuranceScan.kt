package com.fenvimex.anle.domain.model

import java.util.Date

/**
 * All fields have defaults, so a no-argument constructor exists; timestamp defaults to creation
 * time.
 */
data class MicroInsuranceScan(
    val scanId: String = "",
    val userId: String = "",
    val userMobile: String = "",
    val amount: Double = 0.0,
    val couponCode: String = "", // The coupon scanned by the user
    val timestamp: Date = Date(),
    val poolAmountAtScan: Double = 0.0, // Pool amount at the time of scanning
    val percentage: Double = 0.0
)
