/*
 * Stores and reads user records in the Firestore "users" collection. Registration and ID lookups
 * address a document by its ID, while phone lookups, existence checks and password resets query
 * the "number" field. Phone input is trimmed and stripped of "+91" and spaces before each query,
 * so a stored number only matches in that bare form. Passwords are hashed with PasswordHasher
 * before every write. Errors are caught and logged, and the method returns false or null, which
 * looks the same as a missing record.
 */
package com.fenvimex.anle.data.repository

import android.util.Log
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.util.PasswordHasher
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

class UserRepository {
    /**
     * Both clients are the shared default instances, taken once when the repository is
     * constructed.
     */
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()

    // Validate phone number format
    fun validatePhoneNumber(phoneNumber: String): Boolean {
        // Remove spaces and +91
        val digitsOnly = phoneNumber.trim()
            .replace("+91", "")
            .replace(" ", "")

        // Check if it contains only digits and has correct length (10 digits)
        return digitsOnly.length == 10 && digitsOnly.all { it.isDigit() }
    }

    // Store user data
    suspend fun registerUser(user: User): Boolean {
        return try {
            // First ensure we have a valid ID
            if (user.id.isBlank()) {
                Log.e("USER_REGISTER", "User ID is blank")
                return false
            }

            Log.d("USER_REGISTER", "Registering user with data: $user")

            // Store user data in Firestore
            firestore.collection("users").document(user.id)
                .set(user.copy(password = PasswordHasher.hash(user.password)))
                .await()

            // Reached only after await completes the set, which replaces any existing document
            // with this ID. The stored copy holds the hashed password and the caller's user object
            // is left unchanged.
            Log.d("USER_REGISTER", "User registered successfully in Firestore")
            true
        } catch (e: Exception) {
            // This catch also takes CancellationException, which getUserById rethrows instead.
            Log.e("USER_REGISTER", "Error registering user: ${e.message}", e)
            false
        }
    }

    // Get user by phone number
    suspend fun getUserByPhone(phoneNumber: String): User? {
        return try {
            // Remove spaces and +91
            val normalizedPhone = phoneNumber.trim()
                .replace("+91", "")
                .replace(" ", "")

            Log.d("USER_DATA", "Looking for user with phone: $normalizedPhone")

            // Query directly to find user with this phone number
            try {
                // The match is exact on the normalized string. For example, "+91 98765 43210" is
                // queried as "9876543210", but "098765 43210" keeps its leading zero and has to be
                // stored that way to match.
                val querySnapshot = firestore.collection("users")
                    .whereEqualTo("number", normalizedPhone)
                    .get()
                    .await()

                if (!querySnapshot.isEmpty) {
                    // If several documents share the number, the first one returned is used, and
                    // the query sets no order.
                    val document = querySnapshot.documents.first()
                    val user = document.toObject(User::class.java)
                    Log.d("USER_DATA", "Found user: $user")
                    return user
                } else {
                    Log.d("USER_DATA", "No user found with phone number: $normalizedPhone")
                    return null
                }
            } catch (e: Exception) {
                Log.e("USER_DATA", "Error querying Firestore: ${e.message}", e)
                // Query or mapping failures end here as null, the same result as no match.
                null
            }
        } catch (e: Exception) {
            Log.e("USER_DATA", "Error getting user by phone: ${e.message}", e)
            null
        }
    }

    // Get current user data
    suspend fun getCurrentUser(): User? {
        // When no user is signed in, null is returned without reading Firestore.
        val userId = auth.currentUser?.uid ?: run {
            Log.d("USER_DATA", "No current user logged in")
            return null
        }

        return try {
            Log.d("USER_DATA", "Fetching user data for ID: $userId")
            // The document ID is the signed-in uid, so a user is found only if registerUser wrote
            // them with user.id equal to that uid.
            val userDoc = firestore.collection("users").document(userId)
                .get()
                .await()

            // toObject gives null when the document does not exist.
            val user = userDoc.toObject(User::class.java)
            Log.d("USER_DATA", "User data retrieved: $user")
            user
        } catch (e: Exception) {
            Log.e("USER_DATA", "Error getting current user: ${e.message}", e)
            null
        }
    }

    // Get user by ID
    suspend fun getUserById(userId: String): User? {
        return try {
            Log.d("USER_DATA", "Fetching user data for ID: $userId")
            val userDoc = firestore.collection("users").document(userId)
                .get()
                .await()

            val user = userDoc.toObject(User::class.java)
            Log.d("USER_DATA", "User data retrieved: $user")
            user
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into a
            // null result.
            throw e
        } catch (e: Exception) {
            Log.e("USER_DATA", "Error getting user by ID: ${e.message}", e)
            null
        }
    }

    // Check if user is logged in
    fun isUserLoggedIn(): Boolean {
        // This reads the locally cached auth state and makes no network call.
        val isLoggedIn = auth.currentUser != null
        Log.d("AUTH", "Is user logged in: $isLoggedIn")
        return isLoggedIn
    }

    // Check if phone number already exists
    suspend fun phoneNumberExists(phoneNumber: String): Boolean {
        return try {
            // Remove spaces and +91
            val normalizedPhone = phoneNumber.trim()
                .replace("+91", "")
                .replace(" ", "")

            Log.d("USER_DATA", "Checking if phone number exists: $normalizedPhone")

            // Check if phone number exists using direct query
            val query = firestore.collection("users")
                .whereEqualTo("number", normalizedPhone)
                .get()
                .await()

            // True when at least one document matches. A failed query falls to the catch and
            // returns false, which means the same as "number not taken".
            val exists = !query.isEmpty
            Log.d("USER_DATA", "Phone number exists: $exists")
            return exists
        } catch (e: Exception) {
            Log.e("USER_DATA", "Error checking phone number existence: ${e.message}", e)
            false
        }
    }

    // Reset password
    suspend fun updatePassword(phoneNumber: String, newPassword: String): Boolean {
        return try {
            // Normalize phone number
            val normalizedPhone = phoneNumber.trim()
                .replace("+91", "")
                .replace(" ", "")

            Log.d("USER_DATA", "Updating password for phone: $normalizedPhone")

            // Find user by phone number using direct query
            val query = firestore.collection("users")
                .whereEqualTo("number", normalizedPhone)
                .get()
                .await()

            // With no match, false is returned and nothing is written.
            if (query.isEmpty) {
                Log.e("USER_DATA", "User not found with phone number: $normalizedPhone")
                return false
            }

            // Get the document and update it
            val userDoc = query.documents.first()
            // update changes only the password field of the first matching document and fails if
            // that document is gone. A failure reaches the catch and returns false.
            firestore.collection("users").document(userDoc.id)
                .update("password", PasswordHasher.hash(newPassword))
                .await()

            Log.d("USER_DATA", "Password updated successfully")
            true
        } catch (e: Exception) {
            Log.e("USER_DATA", "Error updating password: ${e.message}", e)
            false
        }
    }

    // Sign out user
    fun signOut() {
        try {
            // Clears the local auth session, so isUserLoggedIn then reports false and
            // getCurrentUser returns null.
            auth.signOut()
            Log.d("AUTH", "User signed out")
        } catch (e: Exception) {
            Log.e("AUTH", "Error signing out: ${e.message}", e)
        }
    }
}
