/*
 * Immutable value for one reply that embeds its child replies as EastmoneyGubaReplyChild entries.
 */
package com.talnotec.quotes.data

/**
 * childReplyCount is stored separately, so it need not match childReplies.size.
 */
data class EastmoneyGubaReplyItem(
    val replyId: String,
    val replyCount: Int,
    val childReplyCount: Int,
    val publishTime: String,
    val ipAddress: String,
    val content: String,
    val likeCount: Int,
    val isAuthor: Boolean,
    val userNickname: String,
    val childReplies: List<EastmoneyGubaReplyChild>,
)
