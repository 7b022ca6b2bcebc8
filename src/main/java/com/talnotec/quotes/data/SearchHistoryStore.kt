/*
 * Keeps a most-recent-first history of up to five searched stocks as a JSON array in private
 * shared preferences. save normalizes the stock through WatchInstrumentClassifier, places it
 * first, drops stored entries with the same canonical key, trims to the limit and writes the list
 * back. load parses the stored array leniently and skips bad entries.
 */
package com.talnotec.quotes.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object SearchHistoryStore {
  private const val PREF = "search_history_store"
  private const val KEY_ITEMS = "items"
  private const val MAX_ITEMS = 5

  fun load(context: Context): List<SearchStock> {
    val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    val raw = prefs.getString(KEY_ITEMS, "") ?: ""
    // Malformed JSON is caught by runCatching and yields an empty list, so corrupt history never
    // throws to callers.
    if (raw.isBlank()) return emptyList()
    return runCatching {
      val arr = JSONArray(raw)
      buildList {
        for (i in 0 until arr.length()) {
          val item = arr.optJSONObject(i) ?: continue
          val code = item.optString("code").trim()
          // Entries without a code are skipped, and a blank name falls back to the code.
          if (code.isBlank()) continue
          val name = item.optString("name").trim().ifBlank { code }
          val ex = item.optString("exchange").trim()
          add(SearchStock(code = code, name = name, exchange = ex))
        }
      }
    }.getOrElse { emptyList() }
  }

  fun save(context: Context, stock: SearchStock) {
    val normalized = normalizeStock(stock)
    if (normalized.code.isBlank()) return

    val target = canonicalKey(normalized)
    val result = ArrayList<SearchStock>()
    result += normalized
    // Re-saving a stock already third in the list moves it to the front without duplicating it,
    // because the old copy matches the key.
    for (old in load(context)) {
      if (canonicalKey(old) == target) continue
      result += old
    }
    // With five stored and a new stock in front, take drops the oldest entry.
    persist(context, result.take(MAX_ITEMS))
  }

  private fun persist(context: Context, items: List<SearchStock>) {
    val arr = JSONArray()
    for (item in items) {
      arr.put(
        JSONObject().apply {
          put("code", item.code)
          put("name", item.name)
          put("exchange", item.exchange)
        }
      )
    }
    context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_ITEMS, arr.toString())
      .apply()
  }

  private fun normalizeStock(stock: SearchStock): SearchStock {
    val quoteCode = WatchInstrumentClassifier.classify(stock.code, stock.name).code
    // Falls back to the trimmed raw code when the classifier returns a blank code.
    val code = quoteCode.ifBlank { stock.code.trim() }
    return SearchStock(
      code = code,
      name = stock.name.trim().ifBlank { code },
      exchange = stock.exchange.trim()
    )
  }

  private fun canonicalKey(stock: SearchStock): String {
    // The lowercase fallback makes "abc" and "ABC" collide, so they count as one entry.
    return WatchInstrumentClassifier.quoteKey(stock.code).ifBlank {
      stock.code.trim().lowercase(Locale.ROOT)
    }
  }
}
