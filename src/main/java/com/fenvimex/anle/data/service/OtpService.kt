package com.fenvimex.anle.data.service

/**
 * Makes a 6-digit code for a phone number, sends it by SMS and keeps it with its expiry until it
 * is verified or replaced by a resend.
 */
class OtpService {
    private class PendingOtp(val code: String, val expiresAt: Long)

    private val pending = mutableMapOf<String, PendingOtp>()

    /** Outcome of verify/resend: fold gives onFailure the message to show. */
    class OtpResult(private val error: String?) {
        fun <R> fold(onSuccess: () -> R, onFailure: (String) -> R): R =
            if (error == null) onSuccess() else onFailure(error)
    }

    /** Returns (success, message). */
    suspend fun sendOtp(phoneNumber: String): Pair<Boolean, String> {
        if (phoneNumber.isBlank()) return false to "Phone number is missing"
        val code = (100000..999999).random().toString()
        pending[phoneNumber] = PendingOtp(code, System.currentTimeMillis() + OTP_VALIDITY_MS)
        return if (SmsGateway.send(phoneNumber, "Your verification code is $code. It is valid for 5 minutes.")) {
            true to "OTP sent successfully"
        } else {
            pending.remove(phoneNumber)
            false to "Failed to send OTP. Please try again."
        }
    }

    suspend fun verifyOtp(phoneNumber: String, code: String): OtpResult {
        val otp = pending[phoneNumber] ?: return OtpResult("No OTP was sent to this number. Please resend.")
        return when {
            System.currentTimeMillis() > otp.expiresAt -> {
                pending.remove(phoneNumber)
                OtpResult("The OTP has expired. Please request a new one.")
            }
            otp.code != code -> OtpResult("The OTP you entered is incorrect. Please try again.")
            else -> {
                pending.remove(phoneNumber)
                OtpResult(null)
            }
        }
    }

    suspend fun resendOtp(phoneNumber: String): OtpResult {
        val (success, message) = sendOtp(phoneNumber)
        return OtpResult(if (success) null else message)
    }

    private companion object {
        const val OTP_VALIDITY_MS = 5 * 60 * 1000L
    }
}
