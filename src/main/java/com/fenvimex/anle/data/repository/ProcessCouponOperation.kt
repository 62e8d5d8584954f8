/*
 * Delegates the coupon operation to moveCouponToUsedCollection, passing every argument through
 * unchanged.
 */
package com.fenvimex.anle.data.repository

internal suspend fun MicroInsuranceRepositoryImpl.processCouponOperation(
    extractedCoupon: String,
    couponLocation: String,
    couponAmount: Double,
    userId: String
) {
    moveCouponToUsedCollection(extractedCoupon, couponLocation, couponAmount, userId)
}
