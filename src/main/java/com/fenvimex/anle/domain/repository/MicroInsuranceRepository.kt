package com.fenvimex.anle.domain.repository

import com.fenvimex.anle.domain.model.MicroInsuranceScan
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for micro insurance operations.
 */
interface MicroInsuranceRepository {

    /**
     * Process a scanned QR code for the given user
     */
    suspend fun processScanCode(qrCode: String, userId: String, userMobile: String): Result<MicroInsuranceScan>

    /**
     * Get user's total contribution percentage
     */
    suspend fun getUserTotalPercentage(userId: String): Result<Double>

    /**
     * Get user's scan history
     */
    suspend fun getUserScans(userId: String): Result<List<MicroInsuranceScan>>

    /**
     * Get current micro insurance pool amount (global)
     */
    suspend fun getPoolAmount(): Result<Double>

    /**
     * Get recent global community scans
     */
    suspend fun getRecentCommunityScans(limit: Int = 20): Result<List<MicroInsuranceScan>>

    /**
     * Get set of valid coupon codes.
     */
    suspend fun getValidCouponCodes(forceRefresh: Boolean = false): Result<Set<String>>

    /**
     * Real-time observation of micro insurance pool amount
     */
    fun observePoolAmount(): Flow<Double>

    /**
     * Real-time observation of recent global community scans
     */
    fun observeRecentCommunityScans(limit: Int = 20): Flow<List<MicroInsuranceScan>>
}
