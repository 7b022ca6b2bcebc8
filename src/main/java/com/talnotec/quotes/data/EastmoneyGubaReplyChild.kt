/*
 * Immutable value for one child reply; every field, including the time, is a String.
 */
package com.talnotec.quotes.data

data class EastmoneyGubaReplyChild(
    val replyId: String,
    val publishTime: String,
    val ipAddress: String,
    val content: String,
    val userNickname: String,
)
