package com.talnotec.quotes.data

/**
 * 龙虎榜营业部排行的单条记录。
 */
data class LhbBranchRankItem(
    val statPeriod: String,
    val branchName: String,
    val buyCount1d: String,
    val avgChange1d: String,
    val upProb1d: String,
    val buyCount2d: String,
    val avgChange2d: String,
    val upProb2d: String,
    val buyCount3d: String,
    val avgChange3d: String,
    val upProb3d: String,
    val buyCount10d: String,
    val avgChange10d: String,
    val upProb10d: String,
    val snapshotAt: String,
)
