/*
 * Holds one push notice as parsed from a frame and stored: its id and number, text and display
 * fields, delivery flags, and local read and ack state.
 */
package com.talnotec.quotes.data

data class PushNotificationItem(
    val noticeId: Long,
    val noticeNo: String,
    val type: String,
    val bizType: String,
    val title: String,
    val content: String,
    val contentFormat: String,
    val level: String,
    val targetMode: String,
    val channelScope: String,
    val status: String,
    val createdAt: String,
    val sentAt: String,
    val expiresAt: String,
    val needAck: Boolean,
    val needPopup: Boolean,
    val needTts: Boolean,
    val isAcked: Boolean,
    val isRead: Boolean,
)
