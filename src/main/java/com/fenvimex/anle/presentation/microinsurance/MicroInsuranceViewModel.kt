package com.fenvimex.anle.presentation.microinsurance

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvimex.anle.domain.model.MicroInsuranceScan
import com.fenvimex.anle.domain.repository.MicroInsuranceRepository
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Holds the micro-insurance screen state: the pool amount and multiplier, the user's and the
 * community's scans with client-side pagination, and the projected claim derived from the most
 * recent scan's percentage.
 */
@HiltViewModel
class MicroInsuranceViewModel @Inject constructor(
    private val repository: MicroInsuranceRepository,
    private val firestore: FirebaseFirestore // Used to read the pool multiplier configuration
) : ViewModel() {
    
    // UI state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // Controls whether scanning is enabled
    private val _isScanningEnabled = MutableStateFlow(true)
    val isScanningEnabled: StateFlow<Boolean> = _isScanningEnabled.asStateFlow()
    
    // Whether a QR code is currently being processed, separate from isLoading
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()
    
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    // Pool data
    private val _poolAmount = MutableStateFlow(250000.0)
    /**
     * This is the starting pool until getPoolAmount or observePoolAmount delivers a value. It
     * feeds claim calculations in the meantime.
     */
    val poolAmount: StateFlow<Double> = _poolAmount.asStateFlow()
    
    // Cache for scans - keeps ALL scans
    private val _allPersonalScans = MutableStateFlow<List<MicroInsuranceScan>>(emptyList())
    private val _allCommunityScans = MutableStateFlow<List<MicroInsuranceScan>>(emptyList())
    
    // Page size
    private val _pageSize = MutableStateFlow(5)
    /**
     * This is the number of items added to the visible list on each "load more".
     */
    val pageSize: StateFlow<Int> = _pageSize.asStateFlow()
    
    // Pagination state
    private val _personalScansPage = MutableStateFlow(1)
    val personalScansPage: StateFlow<Int> = _personalScansPage.asStateFlow()
    
    private val _communityScansPage = MutableStateFlow(1)
    val communityScansPage: StateFlow<Int> = _communityScansPage.asStateFlow()
    
    // Display lists - only what's shown on screen
    private val _personalScans = MutableStateFlow<List<MicroInsuranceScan>>(emptyList())
    val personalScans: StateFlow<List<MicroInsuranceScan>> = _personalScans.asStateFlow()
    
    private val _communityScans = MutableStateFlow<List<MicroInsuranceScan>>(emptyList())
    val communityScans: StateFlow<List<MicroInsuranceScan>> = _communityScans.asStateFlow()
    
    // Pagination UI state
    private val _hasMorePersonalScans = MutableStateFlow(false)
    val hasMorePersonalScans: StateFlow<Boolean> = _hasMorePersonalScans.asStateFlow()
    
    private val _hasMoreCommunityScans = MutableStateFlow(false)
    val hasMoreCommunityScans: StateFlow<Boolean> = _hasMoreCommunityScans.asStateFlow()
    
    // These flags prevent multiple rapid triggers of load more
    private val _isLoadingMorePersonalScans = MutableStateFlow(false)
    val isLoadingMorePersonalScans: StateFlow<Boolean> = _isLoadingMorePersonalScans.asStateFlow()
    
    private val _isLoadingMoreCommunityScans = MutableStateFlow(false)
    val isLoadingMoreCommunityScans: StateFlow<Boolean> = _isLoadingMoreCommunityScans.asStateFlow()
    
    // User contribution percentage
    private val _userTotalPercentage = MutableStateFlow(0.0)
    val userTotalPercentage: StateFlow<Double> = _userTotalPercentage.asStateFlow()
    
    // Percentage of the most recent scan, used for claim calculations
    private val _lastScanPercentage = MutableStateFlow(0.0)
    val lastScanPercentage: StateFlow<Double> = _lastScanPercentage.asStateFlow()
    
    // Pool multiplier - fetched from MicroInsurance/Number document
    private val _poolMultiplier = MutableStateFlow(20.0) // Default value of 20x
    val poolMultiplier: StateFlow<Double> = _poolMultiplier.asStateFlow()
    
    // Scan result
    private val _scanResult = MutableStateFlow<MicroInsuranceScan?>(null)
    val scanResult: StateFlow<MicroInsuranceScan?> = _scanResult.asStateFlow()
    
    
    // Projected claim amount
    private val _projectedClaimAmount = MutableStateFlow(0.0)
    val projectedClaimAmount: StateFlow<Double> = _projectedClaimAmount.asStateFlow()
    
    private val _isIndexMissing = MutableStateFlow(false)
    val isIndexMissing: StateFlow<Boolean> = _isIndexMissing.asStateFlow()
    
    private val _userId = MutableStateFlow<String?>(null)
    val userId: StateFlow<String?> = _userId.asStateFlow()
    
    private val _userMobile = MutableStateFlow<String?>(null)
    val userMobile: StateFlow<String?> = _userMobile.asStateFlow()
    
    // Average percentage per scan
    private val _userAvgPercentagePerScan = MutableStateFlow(0.0)
    val userAvgPercentagePerScan: StateFlow<Double> = _userAvgPercentagePerScan.asStateFlow()
    
    // T&C Text
    private val _tcText = MutableStateFlow("T&C Apply: The 20× offer is an introductory offer only.")
    val tcText: StateFlow<String> = _tcText.asStateFlow()
    
    fun initialize(userId: String, userMobile: String) {
        _userId.value = userId
        _userMobile.value = userMobile
        Log.d("MicroInsuranceViewModel", "Initialized with userId: $userId, mobile: $userMobile")
        
        // Always enable scanning when user data is provided
        _isScanningEnabled.value = true
        
        _isLoading.value = true
        resetPaginationState()
        
        // Each launch below runs concurrently, and their completion order is not fixed. Every path
        // that changes the multiplier, the pool, the scans or the stake calls
        // updateAllClaimCalculations, so the projected claim ends up matching whichever of them
        // finishes last.
        viewModelScope.launch {
            try {
                // First try to get the multiplier from the MicroInsurance/Number document
                val multiplierDoc = firestore.collection("MicroInsurance")
                    .document("Number")
                    .get()
                    .await()
                
                // A missing document, a missing field or a failed fetch only writes to the log,
                // never to error. Claims keep using the current multiplier, and the claim is
                // recalculated once the fetch completes.
                if (multiplierDoc.exists() && multiplierDoc.contains("Poolper")) {
                    try {
                        // A null here means the field exists but holds no number. The string
                        // fallback below then finds nothing either, so the multiplier keeps its
                        // current value.
                        val multiplier = multiplierDoc.getDouble("Poolper")
                        if (multiplier != null) {
                            _poolMultiplier.value = multiplier
                            Log.d("MicroInsuranceViewModel", "Fetched pool multiplier from Firestore as Double: $multiplier")
                        } else {
                            // Try fallback to string if getDouble failed
                            val multiplierStr = multiplierDoc.getString("Poolper")
                            if (!multiplierStr.isNullOrEmpty()) {
                                try {
                                    val multiplierValue = multiplierStr.toDouble()
                                    _poolMultiplier.value = multiplierValue
                                    Log.d("MicroInsuranceViewModel", "Fetched pool multiplier from Firestore as String and converted to Double: $multiplierValue")
                                } catch (e: NumberFormatException) {
                                    Log.e("MicroInsuranceViewModel", "Error converting multiplier string to double: ${e.message}", e)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // DocumentSnapshot.getDouble throws when "Poolper" holds a non-numeric
                        // value such as a string, so this branch reads the field again as a
                        // string. If the string fails to parse, the multiplier keeps its current
                        // value, which is 20.0 unless it was set earlier.
                        Log.e("MicroInsuranceViewModel", "Error getting multiplier as Double, trying as String: ${e.message}", e)
                        // Try fallback to string
                        val multiplierStr = multiplierDoc.getString("Poolper")
                        if (!multiplierStr.isNullOrEmpty()) {
                            try {
                                val multiplierValue = multiplierStr.toDouble()
                                _poolMultiplier.value = multiplierValue
                                Log.d("MicroInsuranceViewModel", "Fetched pool multiplier from Firestore as String: $multiplierValue")
                            } catch (e: NumberFormatException) {
                                Log.e("MicroInsuranceViewModel", "Error converting multiplier string to double: ${e.message}", e)
                            }
                        }
                    }
                } else {
                    Log.d("MicroInsuranceViewModel", "Using default pool multiplier: ${_poolMultiplier.value}")
                }
                updateAllClaimCalculations()
            } catch (e: Exception) {
                Log.e("MicroInsuranceViewModel", "Error fetching pool multiplier: ${e.message}", e)
            }
        }
        
        // Try to get initial pool amount directly first
        viewModelScope.launch {
            repository.getPoolAmount()
                .onSuccess { 
                    // The first value read here and later values from observePoolAmount both
                    // update the same state. Each one recalculates the claim, because the stake
                    // may already be known.
                    _poolAmount.value = it
                    // If percentage is already set, update the claim now that we have pool amount
                    updateAllClaimCalculations()
                }
                .onFailure { 
                    _error.value = "Error loading pool amount: ${it.message}"
                }
        }
        
        // Then observe for all pool amount changes
        viewModelScope.launch {
            // A failure in the flow is reported once, and this collector then stops receiving pool
            // updates.
            repository.observePoolAmount()
                .catch { e -> _error.value = "Error observing pool: ${e.message}" }
                .collect { amount -> 
                    _poolAmount.value = amount
                    // Force update all claim calculations
                    updateAllClaimCalculations()
                    
                    // Log the updated value for debugging
                    if (_lastScanPercentage.value > 0) {
                        val currentClaimAmount = calculateClaimForPool(amount)
                        Log.d("MicroInsuranceViewModel", "Current claim updated due to pool change: ₹$currentClaimAmount (for pool: $amount)")
                    }
                }
        }
        
        // Fetch initial personal scans
        viewModelScope.launch {
            repository.getUserScans(userId)
                .onSuccess { scans -> 
                    // Store all scans
                    _allPersonalScans.value = scans
                    _isIndexMissing.value = false
                    
                    // Update visible page
                    updatePersonalScanPagination()
                    
                    // Calculate user's total percentage
                    val total = scans.sumOf { it.percentage }
                    // userTotalPercentage is also written by the getUserTotalPercentage call
                    // further down. Whichever of the two finishes last sets the value that
                    // remains.
                    _userTotalPercentage.value = total
                    
                    // If there are any scans, get the most recent one
                    if (scans.isNotEmpty()) {
                        // Find the scan with the latest timestamp
                        val latestScan = scans.maxByOrNull { it.timestamp }
                        
                        // maxByOrNull returns the first scan among any that share the latest
                        // timestamp. Only this scan's percentage drives the claim; the total does
                        // not.
                        latestScan?.let {
                            // Set last scan percentage from the most recent scan
                            _lastScanPercentage.value = it.percentage
                            Log.d("MicroInsuranceViewModel", "Set last scan percentage: ${it.percentage}% from scan ${it.scanId}")
                            
                            // Calculate current claim amount for logging
                            val currentClaimAmount = calculateClaimForPool(_poolAmount.value)
                            Log.d("MicroInsuranceViewModel", "Updated current claim amount: ₹$currentClaimAmount (for pool: ${_poolAmount.value})")
                        }
                    }
                    
                    // Calculate average percentage per scan
                    if (scans.isNotEmpty()) {
                        // The empty check avoids dividing 0.0 by zero, which for Double would
                        // store NaN instead of throwing.
                        _userAvgPercentagePerScan.value = total / scans.size
                    } else {
                        _userAvgPercentagePerScan.value = 0.0
                    }
                    
                    // Update all claim calculations now that we have the scan data
                    updateAllClaimCalculations()
                }
                .onFailure { 
                    _error.value = "Error loading your scans: ${it.message}"
                    // Check if error is related to missing index
                    if (it.message?.contains("index") == true) {
                        // The flag is set only when the failure message contains the lowercase
                        // substring "index". A later successful load clears it again.
                        _isIndexMissing.value = true
                    }
                }
        }
        
        // Fetch initial community scans
        viewModelScope.launch {
            repository.getRecentCommunityScans()
                .onSuccess { 
                    // Store all scans
                    _allCommunityScans.value = it
                    
                    // Update visible page
                    updateCommunityScanPagination()
                }
                .onFailure { _error.value = "Error loading community scans: ${it.message}" }
        }
        
        // Observe for new scans from community
        viewModelScope.launch {
            // A failure stops this collector. The community list then keeps whatever was last
            // loaded.
            repository.observeRecentCommunityScans()
                .catch { e -> _error.value = "Error observing community scans: ${e.message}" }
                .collect { scans ->
                    // Store all scans
                    _allCommunityScans.value = scans
                    
                    // Update visible page
                    updateCommunityScanPagination()
                }
        }
        
        // Fetch user contribution percentage
        viewModelScope.launch {
            repository.getUserTotalPercentage(userId)
                .onSuccess { 
                    // This can overwrite the sum computed from getUserScans, or be overwritten by
                    // it, depending on which call completes last.
                    _userTotalPercentage.value = it
                    updateAllClaimCalculations()
                }
                .onFailure { _error.value = "Error calculating your savings: ${it.message}" }
            // isLoading is cleared only when this call finishes, whether it succeeded or failed.
            // The other loads started above do not touch isLoading.
            _isLoading.value = false
        }
    }
    
    // Reset pagination state when initializing or refreshing
    private fun resetPaginationState() {
        // Only the page counters and flags are reset here. The displayed lists are rebuilt when
        // the scan loads below call the pagination updates.
        _personalScansPage.value = 1
        _communityScansPage.value = 1
        _hasMorePersonalScans.value = false
        _hasMoreCommunityScans.value = false
        
        // Reset loading state just in case
        _isLoadingMorePersonalScans.value = false
        _isLoadingMoreCommunityScans.value = false
    }
    
    // Update personal scan pagination
    private fun updatePersonalScanPagination() {
        val allScans = _allPersonalScans.value
        val currentPage = _personalScansPage.value
        val pageSize = _pageSize.value
        
        // Calculate slice of items to show
        val startIndex = 0  // Always start from beginning since we're loading cumulative
        // Pages are cumulative: page n shows the first n × pageSize items. Example: with 12 scans
        // and a page size of 5, page 2 shows 10 items with more available, and page 3 shows all 12
        // with none left. An empty list yields an empty sublist and no "has more".
        val endIndex = minOf(currentPage * pageSize, allScans.size)
        
        // Get current page of items
        _personalScans.value = allScans.subList(startIndex, endIndex)
        
        // Update UI state for pagination
        _hasMorePersonalScans.value = endIndex < allScans.size
        
        Log.d("MicroInsuranceViewModel", "Updated personal scans pagination: Page $currentPage, Size ${_personalScans.value.size}, Has more: ${_hasMorePersonalScans.value}")
    }
    
    // Update community scan pagination
    private fun updateCommunityScanPagination() {
        val allScans = _allCommunityScans.value
        val currentPage = _communityScansPage.value
        val pageSize = _pageSize.value
        
        // Calculate slice of items to show
        val startIndex = 0  // Always start from beginning since we're loading cumulative
        // This uses the same cumulative slicing as the personal scans. The community scans observer
        // in initialize replaces the full list, and each replacement is re-sliced at the current
        // page instead of starting again from page 1.
        val endIndex = minOf(currentPage * pageSize, allScans.size)
        
        // Get current page of items
        _communityScans.value = allScans.subList(startIndex, endIndex)
        
        // Update UI state for pagination
        _hasMoreCommunityScans.value = endIndex < allScans.size
        
        Log.d("MicroInsuranceViewModel", "Updated community scans pagination: Page $currentPage, Size ${_communityScans.value.size}, Has more: ${_hasMoreCommunityScans.value}")
    }
    
    // Load more personal scans
    fun loadMorePersonalScans() {
        // Once the last page is shown, hasMore is false, so the page number never grows past what
        // the list can fill.
        if (!_isLoadingMorePersonalScans.value && _hasMorePersonalScans.value) {
            _isLoadingMorePersonalScans.value = true
            
            // Increment page
            _personalScansPage.value += 1
            
            // Update UI
            updatePersonalScanPagination()
            
            // Reset loading state
            _isLoadingMorePersonalScans.value = false
        }
    }
    
    // Load more community scans
    fun loadMoreCommunityScans() {
        if (!_isLoadingMoreCommunityScans.value && _hasMoreCommunityScans.value) {
            _isLoadingMoreCommunityScans.value = true
            
            // Increment page
            _communityScansPage.value += 1
            
            // Update UI
            updateCommunityScanPagination()
            
            // Reset loading state
            _isLoadingMoreCommunityScans.value = false
        }
    }
    
    // Stores user data and enables scanning
    fun prepareForScanning(userId: String, userMobile: String) {
        _userId.value = userId
        _userMobile.value = userMobile
        _isScanningEnabled.value = true
        Log.d("MicroInsuranceViewModel", "Prepared for scanning with userId: $userId, mobile: $userMobile")
    }
    
    // Checks whether user data is available for scanning
    fun isUserDataAvailable(): Boolean {
        val currentUserId = _userId.value
        val currentMobile = _userMobile.value
        // An empty string counts as missing, the same as null.
        val hasUserId = !currentUserId.isNullOrEmpty()
        val hasUserMobile = !currentMobile.isNullOrEmpty()
        
        Log.d("MicroInsuranceViewModel", "User data available check: userId=${hasUserId}(${currentUserId}), userMobile=${hasUserMobile}(${currentMobile})")
        
        return hasUserId && hasUserMobile
    }
    
    // Processes a scanned QR code for the current user
    fun processQrCode(qrCode: String) {
        Log.d("MicroInsuranceViewModel", "Processing QR code: ${qrCode.take(30)}...")
        
        // The user checks run before the busy check, so a rejected call leaves isProcessing and
        // any earlier scanResult untouched.
        val currentUserId = _userId.value
        val currentMobile = _userMobile.value
        
        // Validate required user data
        if (currentUserId.isNullOrEmpty()) {
            _error.value = "User ID is missing. Please restart the app."
            return
        }
        
        if (currentMobile.isNullOrEmpty()) {
            _error.value = "User mobile number is missing. Please restart the app."
            return
        }
        
        // Set processing state
        if (_isProcessing.value) {
            _error.value = "Already processing a QR code. Please wait."
            return
        }
        // The flag is set before the coroutine starts, so a second call made before the first one
        // finishes is rejected. Both the success path and the exception path reset the flag on the
        // main thread.
        _isProcessing.value = true
        _scanResult.value = null
        _error.value = null
        
        // Log the special QR format; the code itself is passed on unchanged
        if (qrCode.startsWith("@http://") && qrCode.contains("qr-partner.example/?")) {
            Log.d("MicroInsuranceViewModel", "Found special QR format with @http:// prefix, extracting...")
        }
        
        // Use IO dispatcher for network operations
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("MicroInsuranceViewModel", "Calling repository.processScanCode with QR: ${qrCode.take(30)}...")
                
                // Make the API call on IO thread
                val result = repository.processScanCode(qrCode, currentUserId, currentMobile)
                
                // Update UI on main thread
                withContext(Dispatchers.Main) {
                    // An exception thrown inside this block is caught by the outer catch, which
                    // still resets isProcessing.
                    result.onSuccess { scan ->
                        Log.d("MicroInsuranceViewModel", "Scan successful! ScanId: ${scan.scanId}")
                        
                        // Prepend the new scan to the cached list
                        val updatedScans = listOf(scan) + _allPersonalScans.value
                        // The new scan is put in front of the cached list, which the shown page is
                        // sliced from again, and added to the running total locally, with no
                        // reload from the repository.
                        _allPersonalScans.value = updatedScans
                        updatePersonalScanPagination()
                        
                        // Update user's total percentage
                        _userTotalPercentage.value += scan.percentage
                        
                        // Update last scan percentage for claim calculation
                        _lastScanPercentage.value = scan.percentage
                        
                        // Update claim calculations only, without additional API calls
                        updateAllClaimCalculations()
                        _scanResult.value = scan
                    }.onFailure { e ->
                        Log.e("MicroInsuranceViewModel", "Error processing QR code: ${e.message}", e)
                        _error.value = e.message ?: "Unknown error processing QR code"
                    }
                    
                    // Always reset processing state on the main thread when done
                    _isProcessing.value = false
                }
            } catch (e: Exception) {
                // Handle any exceptions
                withContext(Dispatchers.Main) {
                    Log.e("MicroInsuranceViewModel", "Exception during QR processing: ${e.message}", e)
                    _error.value = "Error: ${e.message ?: "Unknown error"}"
                    _isProcessing.value = false
                }
            }
        }
    }
    
    fun clearError() {
        _error.value = null
    }
    
    fun clearScanResult() {
        _scanResult.value = null
    }
    
    fun processScannedQrCode(qrCode: String) {
        processQrCode(qrCode)
    }
    
    fun setProcessing(isProcessing: Boolean) {
        _isProcessing.value = isProcessing
    }
    
    // Enable scanning - should be called when entering the scanning screen
    fun enableScanning() {
        _isScanningEnabled.value = true
    }
    
    // Disable scanning - should be called when leaving the scanning screen
    fun disableScanning() {
        _isScanningEnabled.value = false
    }
    
    // Update projected claim amount when percentage changes
    private fun updateProjectedClaimAmount() {
        val currentPoolAmount = _poolAmount.value
        val userStakePercentage = _lastScanPercentage.value
        val multiplier = _poolMultiplier.value
        
        // Round the percentage to 5 decimal places, as displayed in the UI
        val formattedPercentage = String.format("%.5f", userStakePercentage).replace(",", ".")
        // The stake is first rounded to five decimals through String.format, which uses the
        // default locale; in locales whose decimal separator is a comma the text reads "0,00012",
        // so the comma is replaced before parsing. If parsing still fails, the unrounded stake is
        // used. Example: a stake of 0.000123456 formats as "0.00012", and with the default pool of
        // 250000 and multiplier 20 the claim is 0.00012 × 250000 × 20 = 600.0.
        val displayedPercentage = formattedPercentage.toDoubleOrNull() ?: userStakePercentage
        
        // Debug log raw values before calculation
        Log.d("MicroInsuranceViewModel", "Raw calculation values - Stake: $userStakePercentage%, Formatted: $displayedPercentage%, Pool: ₹$currentPoolAmount, Multiplier: $multiplier")
        
        // Use displayedPercentage for more consistent results with what's shown in the UI
        val projectedAmount = (displayedPercentage * currentPoolAmount) * multiplier
        
        Log.d("MicroInsuranceViewModel", "Raw calculated amount = $projectedAmount")
        
        // If stake percentage is greater than 0, ensure minimum claim of ₹1
        val finalAmount = if (displayedPercentage > 0) {
            // The ₹1 floor applies only when the rounded stake is above zero. Example: stake
            // 0.00002, pool 1000, multiplier 20 gives 0.4, which is raised to 1.0. A stake below
            // 0.000005 rounds to 0.00000, so it gets no floor and the claim stays 0.0.
            if (projectedAmount < 1.0) 1.0 else projectedAmount
        } else {
            projectedAmount
        }
        
        // Set the final value directly without any additional processing
        _projectedClaimAmount.value = finalAmount
        
        // Log both calculation methods for comparison
        val exactCalculation = (userStakePercentage * currentPoolAmount) * multiplier
        Log.d("MicroInsuranceViewModel", "Calculation with exact percentage ($userStakePercentage%): ₹$exactCalculation")
        Log.d("MicroInsuranceViewModel", "Calculation with displayed percentage ($displayedPercentage%): ₹$projectedAmount")
        
        // Log the calculation details for debugging
        Log.d("MicroInsuranceViewModel", "Updated claim amount: ₹${_projectedClaimAmount.value} (Last Scan Stake: ${displayedPercentage}% × Pool: ₹$currentPoolAmount × Multiplier: $multiplier)")
    }
    
    // Claim amount for a given pool, using the percentage rounded to 5 decimal places
    fun calculateClaimForPool(targetPoolAmount: Double): Double {
        // This uses the same five-decimal rounding as updateProjectedClaimAmount, but it applies
        // no ₹1 floor, so for very small stakes its result can be lower than projectedClaimAmount.
        // It reads the current lastScanPercentage and poolMultiplier, so the result depends on
        // which of the initialize loads have already finished.
        val userStakePercentage = _lastScanPercentage.value
        
        // Round percentage to 5 decimal places - consistent with other calculations
        val formattedPercentage = String.format("%.5f", userStakePercentage).replace(",", ".")
            .toDoubleOrNull() ?: userStakePercentage
            
        val multiplier = _poolMultiplier.value
        
        // Use the rounded percentage for calculation
        val claimAmount = (formattedPercentage * targetPoolAmount) * multiplier
        
        // Log the calculation for debugging
        Log.d("MicroInsuranceViewModel", "Calculated claim for pool ₹$targetPoolAmount: ₹$claimAmount (Last Scan Stake: ${formattedPercentage}% × Pool × Multiplier: $multiplier)")
        
        // The result is not rounded beyond the stake's five decimals, so callers format it for
        // display themselves.
        return claimAmount
    }
    
    // Set error message
    fun setError(message: String) {
        _error.value = message
    }
    
    // Call this whenever we need to update claim calculations without network requests
    private fun updateAllClaimCalculations() {
        // Update projected claim amount
        updateProjectedClaimAmount()
        
        // Update the current claim amount display
        val currentPoolAmount = _poolAmount.value
        if (_lastScanPercentage.value > 0) {
            val currentClaimAmount = calculateClaimForPool(currentPoolAmount)
            Log.d("MicroInsuranceViewModel", "Force updated current claim amount: ₹$currentClaimAmount (for pool: $currentPoolAmount)")
        }
    }
    
    // Get valid coupon codes
    suspend fun getValidCouponCodes(): Result<Set<String>> {
        // Set loading state
        _isLoading.value = true
        
        // Filled in by the coroutine below, which is awaited before returning
        var result: Result<Set<String>> = Result.success(emptySet())
        
        viewModelScope.launch {
            try {
                // Get valid coupon codes from repository
                val codesResult = repository.getValidCouponCodes()
                
                // Update result
                result = codesResult
                
                // Update loading state
                _isLoading.value = false
                
                // Log success or failure
                if (codesResult.isSuccess) {
                    val codes = codesResult.getOrNull()
                    Log.d("MicroInsuranceViewModel", "Fetched ${codes?.size ?: 0} valid coupon codes")
                } else {
                    val error = codesResult.exceptionOrNull()
                    Log.e("MicroInsuranceViewModel", "Error fetching valid coupon codes: ${error?.message}", error)
                }
            } catch (e: Exception) {
                _isLoading.value = false
                Log.e("MicroInsuranceViewModel", "Exception fetching valid coupon codes: ${e.message}", e)
                result = Result.failure(e)
            }
        }.join()
        
        // Return the result the coroutine filled in
        return result
    }
    
    // Preloads valid QR codes in the background
    fun preloadValidQRCodes() {
        // Only preload if user is available
        val currentUserId = _userId.value
        // Nothing is preloaded until a non-empty user id has been set through initialize or
        // prepareForScanning.
        if (currentUserId.isNullOrEmpty()) return
        
        // Preload in background
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = repository.getValidCouponCodes()
                // getOrThrow is reached only after isSuccess, so it cannot throw here.
                if (result.isSuccess) {
                    Log.d("MicroInsuranceViewModel", "Successfully preloaded ${result.getOrThrow().size} valid QR codes for fast validation")
                } else {
                    Log.e("MicroInsuranceViewModel", "Failed to preload valid QR codes: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                // Only log the error; it is not shown to the user
                Log.e("MicroInsuranceViewModel", "Error preloading valid QR codes: ${e.message}")
            }
        }
    }
}
