/*
 * Builds one community feed from every user's scans subcollection and offers it to a producer
 * channel. It fetches each listed user's newest scans in turn, merges them, keeps the overall
 * newest `limit`, and sends the list once; errors other than cancellation are only logged.
 */
package com.fenvimex.anle.data.repository

import android.util.Log
import com.fenvimex.anle.domain.model.MicroInsuranceScan
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.tasks.await

internal suspend fun MicroInsuranceRepositoryImpl.loadCommunityScans(
    usersSnapshot: QuerySnapshot,
    limit: Int,
    scope: ProducerScope<List<MicroInsuranceScan>>
) {
    try {
        val allScans = mutableListOf<MicroInsuranceScan>()

        // Process each user's scans
        for (userDoc in usersSnapshot.documents) {
            val userId = userDoc.id
            // Queries run one after another, each capped at `limit`; with limit 10 and three
            // users, up to 30 scans are merged before ten are kept.
            val userScansSnapshot = firestore.collection("Logs")
                .document(userId)
                .collection("scans")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(limit.toLong())
                .get()
                .await()

            for (doc in userScansSnapshot.documents) {
                doc.toObject(MicroInsuranceScan::class.java)?.let { allScans.add(it) }
            }
        }

        // Sort all scans by timestamp and take only the most recent ones
        val recentScans = allScans.sortedByDescending { it.timestamp }.take(limit)
        Log.d("MicroInsuranceRepo", "Community scans updated from subcollections, count: ${recentScans.size}")
        scope.trySend(recentScans)

    } catch (e: CancellationException) {
        // Rethrown so a load cancelled by a newer snapshot stops instead of being logged as a
        // failure.
        throw e
    } catch (e: Exception) {
        Log.e("MicroInsuranceRepo", "Error fetching community scans from subcollections: ${e.message}", e)
    }
}
