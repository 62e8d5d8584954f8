package com.fenvimex.anle.data.repository

import android.util.Log
import com.fenvimex.anle.domain.model.MicroInsuranceScan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

private suspend fun MicroInsuranceRepositoryImpl.observeCommunityScans(
    limit: Int,
    scope: ProducerScope<List<MicroInsuranceScan>>
) {
    Log.d("MicroInsuranceRepo", "Starting observation of community scans, limit: $limit")

    // The load for the newest snapshot; it runs in the flow's scope, so it ends with the flow
    var load: Job? = null

    // Listen to all users who have documents in the Logs collection
    val userListenerSubscription = firestore.collection("Logs")
        .addSnapshotListener { usersSnapshot, error ->
            if (error != null) {
                Log.e("MicroInsuranceRepo", "Error observing users collection: ${error.message}", error)
                // Closing with the error ends the flow for collectors with that exception.
                scope.close(error)
                return@addSnapshotListener
            }

            if (usersSnapshot != null) {
                // The listener callback cannot suspend, so the load runs in a new coroutine. It
                // first cancels and waits out the previous load, so an older list never follows a
                // newer one.
                val previous = load
                load = scope.launch(Dispatchers.IO) {
                    previous?.cancelAndJoin()
                    loadCommunityScans(usersSnapshot, limit, scope)
                }
            }
        }

    // This suspends until the collector stops; the listener must be removed then.
    scope.awaitClose {
        Log.d("MicroInsuranceRepo", "Stopping observation of community scans")
        userListenerSubscription.remove()
    }
}
