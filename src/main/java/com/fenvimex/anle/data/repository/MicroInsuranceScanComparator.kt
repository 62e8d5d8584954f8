/*
 * Orders scans newest first by timestamp, because b is passed before a to compareValues.
 */
package com.fenvimex.anle.data.repository

import com.fenvimex.anle.domain.model.MicroInsuranceScan

private object MicroInsuranceScanComparator : Comparator<MicroInsuranceScan> {
    override fun compare(a: MicroInsuranceScan, b: MicroInsuranceScan): Int = compareValues(b.timestamp, a.timestamp)
}
