/*
 * Keeps a local SQLite copy of market symbols, filled from pushed JSON messages, and reads it back
 * as a lookup table. applyPush routes a message by its type to one of two paths. A full replace
 * clears the symbols table and reinserts every listed group. A delta upserts and deletes rows per
 * group. Each path runs in one transaction and also writes sync bookkeeping (seq, hash, count,
 * timestamps, source) into a key/value metadata table, which readMetadata turns back into
 * SyncMetadata. All database access goes through one cached SQLiteOpenHelper from helper, so
 * callers may pass any Context.
 */
package com.talnotec.quotes.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object MarketSymbolRepository {
    /**
     * Snapshot of the metadata table; a key that is missing or does not parse reads as its zero or
     * empty default, so a fresh database yields all defaults.
     */
    data class SyncMetadata(
        val seq: Long = 0L,
        val hash: String = "",
        val count: Int = 0,
        val updatedAt: String = "",
        val lastFullTime: Long = 0L,
        val lastDeltaTime: Long = 0L,
        val lastApplyTime: Long = 0L,
        val source: String = ""
    )

    /**
     * Read and set only inside the synchronized helper function.
     */
    private var openHelper: Helper? = null

    /** One helper, and so one connection, serves the application's calls; SQLiteOpenHelper is thread safe. */
    @Synchronized
    private fun helper(context: Context): Helper {
        val appContext = context.applicationContext
        // The cached helper is reused only when it was built with this same application context
        // object; otherwise a new one replaces it.
        return openHelper?.takeIf { it.context === appContext } ?: Helper(appContext).also { openHelper = it }
    }

    fun hasAny(context: Context): Boolean {
        val reader = helper(context).readableDatabase
        // Answers true once one row exists, without counting the table.
        reader.rawQuery("SELECT 1 FROM $TABLE_SYMBOLS LIMIT 1", emptyArray()).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    /**
     * Matches the lowercased type, so "Full" or "DELTA" also work; any other or missing type
     * writes nothing and returns false. True means rows were actually written or deleted, not
     * merely that the message was accepted.
     */
    fun applyPush(context: Context, root: JSONObject): Boolean {
        return when (root.optString("type").lowercase(Locale.ROOT)) {
            "full", "snapshot" -> replaceAll(context, root)
            "delta" -> applyDelta(
                context = context,
                root = root,
                add = root.optJSONObject("add"),
                remove = root.optJSONObject("remove")
            )
            else -> false
        }
    }

    /**
     * Keys are the bare digits of each normalized code, and each list holds the distinct code/name
     * pairs sharing those digits. Rows arrive in group then code order, so keys and entries keep
     * that first-seen order.
     */
    fun loadStandardCodeTable(context: Context): LinkedHashMap<String, MutableList<StandardSecurityCode.TableEntry>> {
        val next = LinkedHashMap<String, MutableList<StandardSecurityCode.TableEntry>>()
        helper(context).readableDatabase.query(
            TABLE_SYMBOLS,
            arrayOf("dm", "mc", "jys", "py", "jp"),
            null,
            null,
            null,
            null,
            "symbol_group ASC, dm ASC"
        ).use { cursor ->
            val dmIndex = cursor.getColumnIndexOrThrow("dm")
            val mcIndex = cursor.getColumnIndexOrThrow("mc")
            val jysIndex = cursor.getColumnIndexOrThrow("jys")
            val pyIndex = cursor.getColumnIndexOrThrow("py")
            val jpIndex = cursor.getColumnIndexOrThrow("jp")
            while (cursor.moveToNext()) {
                val code = cursor.getString(dmIndex).orEmpty()
                val name = cursor.getString(mcIndex).orEmpty()
                val market = cursor.getString(jysIndex).orEmpty()
                // Rows the normalizer rejects with null are left out.
                val standardCode = StandardSecurityCode.normalizeForReference(code, market) ?: continue
                val bareCode = StandardSecurityCode.bareDigits(standardCode)
                if (bareCode.isBlank()) continue
                // getOrPut creates the list even for a duplicate; takeUnless then yields null, so
                // a code and name listed in two groups is added once per key.
                next.getOrPut(bareCode) { mutableListOf() }
                    .takeUnless { items ->
                        items.any { it.code == standardCode && it.name == name }
                    }
                    ?.add(
                        StandardSecurityCode.TableEntry(
                            code = standardCode,
                            name = name,
                            pinyin = cursor.getString(pyIndex).orEmpty(),
                            shortName = cursor.getString(jpIndex).orEmpty()
                        )
                    )
            }
        }
        return next
    }

    fun readMetadata(context: Context): SyncMetadata {
        return readMetadata(helper(context).readableDatabase)
    }

    private fun replaceAll(context: Context, root: JSONObject): Boolean {
        // A full message without a data object changes neither symbols nor metadata.
        val data = root.optJSONObject("data") ?: return false
        val writer = helper(context).writableDatabase
        val now = System.currentTimeMillis()
        val snapshotHash = root.optString("hash").trim()
        val expectedCount = root.optInt("count", 0)
        val oldMeta = readMetadata(writer)
        val currentCount = countSymbols(writer)
        // Skips the rebuild when stored and incoming hashes match and either no positive count is
        // given or the row count equals it. Example: hash h1 stored, h1 arriving with count 5000
        // and 5000 rows present skips; with 4999 rows it rebuilds. Metadata is still rewritten, so
        // last_full_time advances.
        if (snapshotHash.isNotBlank() && oldMeta.hash == snapshotHash && (expectedCount <= 0 || currentCount == expectedCount)) {
            writeMetadata(
                writer,
                root,
                type = "full",
                appliedAt = now,
                source = "ws_full_unchanged",
                count = currentCount
            )
            Log.i(TAG, "symbol full skipped hash=$snapshotHash count=$currentCount")
            return false
        }
        var count = 0
        // Delete and reinsert share one transaction, so a failure leaves the previous rows instead
        // of an empty table.
        writer.beginTransaction()
        try {
            writer.delete(TABLE_SYMBOLS, null, null)
            for (group in groupNames) {
                count += upsertArray(writer, group, data.optJSONArray(group), now)
            }
            writeMetadata(
                writer,
                root,
                type = "full",
                appliedAt = now,
                source = "ws_full",
                count = count
            )
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        Log.i(TAG, "symbol full applied count=$count seq=${root.optLong("seq")} hash=${root.optString("hash")}")
        // A snapshot whose groups are all empty or absent still clears the table, yet returns
        // false.
        return count > 0
    }

    private fun applyDelta(context: Context, root: JSONObject, add: JSONObject?, remove: JSONObject?): Boolean {
        val writer = helper(context).writableDatabase
        val now = System.currentTimeMillis()
        var changed = 0
        writer.beginTransaction()
        try {
            for (group in groupNames) {
                // Adds run before removes within a group, so a code listed in both ends up
                // deleted.
                changed += upsertArray(writer, group, add?.optJSONArray(group), now)
                val removeArray = remove?.optJSONArray(group) ?: continue
                for (i in 0 until removeArray.length()) {
                    val code = removeArray.optString(i).trim()
                    if (code.isNotBlank()) {
                        // changed sums upserted items and deleted rows; removing an absent code
                        // adds 0.
                        changed += writer.delete(
                            TABLE_SYMBOLS,
                            "symbol_group=? AND dm=?",
                            arrayOf(group, code)
                        )
                    }
                }
            }
            // Prefers the message's positive count; otherwise the real row count after the changes
            // above.
            val expectedCount = root.optInt("count", 0).takeIf { it > 0 } ?: countSymbols(writer)
            writeMetadata(
                writer,
                root,
                type = "delta",
                appliedAt = now,
                source = "ws_delta",
                count = expectedCount
            )
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        Log.i(TAG, "symbol delta applied changed=$changed seq=${root.optLong("seq")} hash=${root.optString("hash")}")
        return changed > 0
    }

    private fun readMetadata(db: SQLiteDatabase): SyncMetadata {
        val values = mutableMapOf<String, String>()
        db.query(TABLE_METADATA, arrayOf("meta_key", "meta_value"), null, null, null, null, null).use { cursor ->
            val keyIndex = cursor.getColumnIndexOrThrow("meta_key")
            val valueIndex = cursor.getColumnIndexOrThrow("meta_value")
            while (cursor.moveToNext()) {
                values[cursor.getString(keyIndex).orEmpty()] = cursor.getString(valueIndex).orEmpty()
            }
        }
        return SyncMetadata(
            seq = values["seq"]?.toLongOrNull() ?: 0L,
            hash = values["hash"].orEmpty(),
            count = values["count"]?.toIntOrNull() ?: 0,
            updatedAt = values["updated_at"].orEmpty(),
            lastFullTime = values["last_full_time"]?.toLongOrNull() ?: 0L,
            lastDeltaTime = values["last_delta_time"]?.toLongOrNull() ?: 0L,
            lastApplyTime = values["last_apply_time"]?.toLongOrNull() ?: 0L,
            source = values["source"].orEmpty()
        )
    }

    private fun writeMetadata(
        db: SQLiteDatabase,
        root: JSONObject,
        type: String,
        appliedAt: Long,
        source: String,
        count: Int
    ) {
        val oldMeta = readMetadata(db)
        // The fallback applies when the key is missing, so a message without seq or hash keeps the
        // stored ones.
        putMetadata(db, "seq", root.optLong("seq", oldMeta.seq).toString())
        putMetadata(db, "hash", root.optString("hash", oldMeta.hash).trim())
        // A positive count in the message wins over the caller's figure; zero, negative or missing
        // uses the caller's count.
        putMetadata(db, "count", root.optInt("count", 0).takeIf { it > 0 }?.toString() ?: count.toString())
        putMetadata(db, "updated_at", root.optString("updated_at", oldMeta.updatedAt).trim())
        putMetadata(db, "last_apply_time", appliedAt.toString())
        putMetadata(db, "source", source)
        // Stored, but readMetadata does not map it into SyncMetadata.
        putMetadata(db, "last_type", type)
        // Only the timestamp of the applied type is set to now; the other one is written back from
        // the old row when positive.
        when (type) {
            "full" -> {
                putMetadata(db, "last_full_time", appliedAt.toString())
                if (oldMeta.lastDeltaTime > 0L) putMetadata(db, "last_delta_time", oldMeta.lastDeltaTime.toString())
            }
            "delta" -> {
                putMetadata(db, "last_delta_time", appliedAt.toString())
                if (oldMeta.lastFullTime > 0L) putMetadata(db, "last_full_time", oldMeta.lastFullTime.toString())
            }
            else -> Unit
        }
    }

    private fun putMetadata(db: SQLiteDatabase, key: String, value: String) {
        val cv = ContentValues().apply {
            put("meta_key", key)
            put("meta_value", value)
        }
        // CONFLICT_REPLACE on the meta_key primary key makes this an upsert.
        db.insertWithOnConflict(
            TABLE_METADATA,
            null,
            cv,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    private fun countSymbols(db: SQLiteDatabase): Int {
        db.rawQuery("SELECT COUNT(*) FROM $TABLE_SYMBOLS", emptyArray()).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    private fun upsertArray(db: SQLiteDatabase, group: String, arr: JSONArray?, now: Long): Int {
        // A group absent from the message contributes nothing.
        if (arr == null) return 0
        var count = 0
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // Each field accepts three spellings, taking the first that is non-blank after
            // trimming; items without a code are skipped.
            val code = firstNonBlank(item.optString("dm"), item.optString("Dm"), item.optString("code"))
            if (code.isBlank()) continue
            val cv = ContentValues().apply {
                put("symbol_group", group)
                put("dm", code)
                put("mc", firstNonBlank(item.optString("mc"), item.optString("Mc"), item.optString("name")))
                put("jys", firstNonBlank(item.optString("jys"), item.optString("Jys"), item.optString("market")))
                put("py", firstNonBlank(item.optString("py"), item.optString("Py"), item.optString("pinyin")))
                put("jp", firstNonBlank(item.optString("jp"), item.optString("Jp"), item.optString("short")))
                put("updated_at", now)
            }
            // Replacing on the (symbol_group, dm) key overwrites the whole row, so a field missing
            // from an update becomes empty rather than keeping its old value.
            db.insertWithOnConflict(
                TABLE_SYMBOLS,
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            // Counts every accepted item, so a code repeated within one array counts twice though
            // one row remains.
            count += 1
        }
        return count
    }

    /**
     * Returns the first value that is non-blank after trimming, in trimmed form, or an empty
     * string when none is.
     */
    private fun firstNonBlank(vararg values: String): String {
        for (value in values) {
            val trimmed = value.trim()
            if (trimmed.isNotBlank()) return trimmed
        }
        return ""
    }

    /**
     * Uses the application context so the helper holds no Activity; [helper] keeps one for the
     * application.
     */
    private class Helper(val context: Context) : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            createTables(db)
        }

        /**
         * Every statement uses IF NOT EXISTS, so an upgrade only adds missing tables and indexes;
         * existing tables keep their columns and rows.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            createTables(db)
        }

        private fun createTables(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS symbols (
                    symbol_group TEXT NOT NULL,
                    dm TEXT NOT NULL,
                    mc TEXT NOT NULL,
                    jys TEXT NOT NULL,
                    py TEXT NOT NULL DEFAULT '',
                    jp TEXT NOT NULL DEFAULT '',
                    updated_at INTEGER NOT NULL,
                    PRIMARY KEY(symbol_group, dm)
                )
                """.trimIndent()
            )
            // The primary key leads with symbol_group, so lookups by code or name alone need these
            // separate indexes.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_symbols_dm ON symbols(dm)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_symbols_mc ON symbols(mc)")
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS metadata (
                    meta_key TEXT PRIMARY KEY,
                    meta_value TEXT NOT NULL
                )
                """.trimIndent()
            )
        }
    }

    private const val DB_NAME = "market_symbols.db"
    private const val DB_VERSION = 2
    private const val TABLE_SYMBOLS = "symbols"
    private const val TABLE_METADATA = "metadata"
    private const val TAG = "MarketSymbolRepository"
    /**
     * Fixed order in which groups are read from data, add and remove; keys outside this list are
     * ignored.
     */
    private val groupNames = listOf(
        "stockHS",
        "stockKC",
        "stockHK",
        "indexHS",
        "indexBJ",
        "fundAll",
        "fundETF"
    )
}
