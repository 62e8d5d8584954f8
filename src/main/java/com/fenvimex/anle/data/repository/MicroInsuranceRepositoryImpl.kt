package com.fenvimex.anle.data.repository

/**
 * File-private, so the helper in ProcessScanCodeOperations cannot use it.
 */
private const val TAG = "MicroInsuranceRepo"
