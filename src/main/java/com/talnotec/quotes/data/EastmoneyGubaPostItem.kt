/*
 * Immutable summary of one post with counters but no body text; isArticle is a plain flag.
 */
package com.talnotec.quotes.data

data class EastmoneyGubaPostItem(
    val postId: String,      // 帖子ID
    val title: String,       // 帖子标题
    val author: String,      // 用户昵称
    val updateTime: String,  // 更新时间
    val readCount: Int,
    val replyCount: Int,
    val code: String,
    val gubaCode: String,
    val link: String,
    val isArticle: Boolean,
)
