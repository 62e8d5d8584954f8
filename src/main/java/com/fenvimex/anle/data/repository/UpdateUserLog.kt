/*
 * Writes a user's masked mobile and latest scan time to their Logs document, which the
 * community-scan listener watches.
 */
package com.fenvimex.anle.data.repository

import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.util.Date

internal suspend fun MicroInsuranceRepositoryImpl.updateUserLog(
    userId: String,
    userMobile: String
) {
    // Merge creates the document if absent and keeps fields not named here.
    firestore.collection("Logs")
        .document(userId)
        .set(
            mapOf(
                "userId" to userId,
                "userMobile" to maskMobileNumber(userMobile),
                "lastScanTime" to Timestamp(Date())
            ),
            SetOptions.merge()
        )
        .await()
}
