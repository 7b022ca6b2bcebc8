/*
 * Immutable limit-up board statistics for one watched item; every field except label defaults to
 * empty, false or zero, so callers can set only what they know.
 */
package com.talnotec.quotes.data

data class WatchBoardStat(
    val label: String,
    val displayTag: String = "",
    val displayTagMain: String = "",
    val displayTagSub: String = "",
    val isLimitUpToday: Boolean = false,
    val isFirstBoardToday: Boolean = false,
    val latestLimitUp: Boolean = false,
    val lastTradeDate: String = "",
    val consecutiveBoards: Int = 0,
    val boardCount3d: Int = 0,
    val boardCount5d: Int = 0,
    val boardCount7d: Int = 0,
    val boardCount15d: Int = 0,
)
