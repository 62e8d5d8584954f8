/*
 * Lists the three states a micro-insurance scan can report: processing, success, error.
 */
package com.fenvimex.anle.presentation.microinsurance

enum class ScanResultStatus {
    PROCESSING,
    SUCCESS,
    ERROR
}
