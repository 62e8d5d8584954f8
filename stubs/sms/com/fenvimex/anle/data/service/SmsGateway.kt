// Stand-in for an SMS gateway: no message leaves the device. Each message is recorded in memory
// (phone number and text), so a tester can read the code that OtpService sent.
package com.fenvimex.anle.data.service

object SmsGateway {
    data class Message(val phoneNumber: String, val text: String)

    val sentMessages: MutableList<Message> = java.util.Collections.synchronizedList(mutableListOf())

    /** Records the message and reports it as sent. */
    fun send(phoneNumber: String, text: String): Boolean {
        sentMessages.add(Message(phoneNumber, text))
        return true
    }
}
