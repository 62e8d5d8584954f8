package com.fenvimex.anle.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Executes all three scan-code operations in parallel using coroutines
 * and waits for all of them to complete before returning.
 */
internal suspend fun CoroutineScope.processScanCodeOperations(
    repository: MicroInsuranceRepositoryImpl,
    couponAmount: Double,
    extractedCoupon: String,
    couponLocation: String,
    userId: String,
    userMobile: String
) {
    // Launch all operations in parallel and wait for all to complete
    val operations = listOf(
        async(Dispatchers.IO) {
            // No block uses another's result, so they may finish in any order.
            repository.updatePoolAmount(couponAmount)
        },
        async(Dispatchers.IO) {
            repository.processCouponOperation(extractedCoupon, couponLocation, couponAmount, userId)
        },
        async(Dispatchers.IO) {
            // A failure rethrows at its await; later blocks are not awaited here but keep running.
            repository.updateUserLog(userId, userMobile)
        }
    )
    
    // Wait for all operations to complete (or fail)
    operations.forEach { it.await() }
}
