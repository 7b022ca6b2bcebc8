package com.talnotec.quotes.data

data class MarketDetailData(
    val marketType: String,
    val realtime: Map<String, String>,
    val fiveLevel: Map<String, String> = emptyMap(),
    val extraRows: List<ListRow> = emptyList()
)
