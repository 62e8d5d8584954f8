/*
 * Orders scans newest first by passing b's timestamp before a's to compareValues.
 */
package com.fenvimex.anle.data.repository

import com.fenvimex.anle.domain.model.MicroInsuranceScan

class ScanTimestampDescendingComparator : Comparator<MicroInsuranceScan> {
    override fun compare(a: MicroInsuranceScan, b: MicroInsuranceScan) = compareValues(b.timestamp, a.timestamp)
}
