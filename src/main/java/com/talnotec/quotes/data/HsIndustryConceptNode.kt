package com.talnotec.quotes.data

/**
 * type1, type2 and level are plain integers, and parentCode links a node to its parent; order
 * orders siblings.
 */
data class HsIndustryConceptNode(
    val code: String,
    val name: String,
    val type1: Int,
    val type2: Int,
    val level: Int,
    val parentCode: String,
    val parentName: String,
    val isLeaf: Boolean,
    val order: Int
)
