/*
 * Immutable value holding one post's full text, timestamps as strings, and its read, comment, like
 * and forward counters.
 */
package com.talnotec.quotes.data

/**
 * Data class equality compares every field, so copies with different counters are unequal.
 */
data class EastmoneyGubaPostDetail(
    val postId: String,
    val postTitle: String,
    val postAbstract: String,
    val postContent: String,
    val publishTime: String,
    val lastTime: String,
    val readCount: Int,
    val commentCount: Int,
    val likeCount: Int,
    val forwardCount: Int,
    val stockName: String,
    val author: String,
    val ipAddress: String,
    val link: String,
)
