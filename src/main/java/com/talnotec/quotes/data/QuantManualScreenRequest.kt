package com.talnotec.quotes.data

/**
 * 手工筛选的条件参数。
 *
 * 说明：
 * - 字段都是可空对象，默认值均为 `null`。
 * - 语义上：`null` 表示没有给出这个条件。
 */
data class QuantManualScreenRequest(
    val poolType: String? = null,
    val excludeSt: Boolean? = null,
    val excludeRiskWarning: Boolean? = null,
    val excludeGem: Boolean? = null,
    val priceMin: Double? = null,
    val priceMax: Double? = null,
    val changePctMin: Double? = null,
    val changePctMax: Double? = null,
    val turnoverRateMin: Double? = null,
    val turnoverRateMax: Double? = null,
    val amountMin: Double? = null,
    val amountMax: Double? = null,
    val floatMarketValueMin: Double? = null,
    val floatMarketValueMax: Double? = null,
    val totalMarketValueMin: Double? = null,
    val totalMarketValueMax: Double? = null,
    val boardCountMin: Int? = null,
    val boardCountMax: Int? = null,
    val kdjJMax: Double? = null,
    val requirePriceAboveMa5: Boolean? = null,
    val requirePriceAboveMa10: Boolean? = null,
    val requirePriceAboveMa20: Boolean? = null,
    val requireMa5AboveMa10: Boolean? = null,
    val requireMa10AboveMa20: Boolean? = null,
    val requireMacdPositive: Boolean? = null,
    val requireMacdNonNegative: Boolean? = null,
    val sortBy: String? = null,
    val sortOrder: String? = null,
    val limit: Int? = null,
    val offset: Int? = null,
)
