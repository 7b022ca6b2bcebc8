/*
 * Turns a notice PDF link into plain text, and reuses a text file in the app cache when one exists
 * for that link. extractFromUrl initializes PDFBox once, normalizes the link and hashes it into
 * the cache file name. On a cache miss it downloads the bytes, strips text from the document and
 * caches the output only when it is not blank.
 */
package com.talnotec.quotes.ui.market

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.talnotec.quotes.data.ApiClient
import java.io.File
import java.security.MessageDigest

/**
 * 从公告 PDF 链接提取纯文本。
 */
object PdfTextExtractor {

    /**
     * Volatile, so that the unlocked first check in ensurePdfBoxInit sees a write made inside the
     * lock by another thread.
     */
    @Volatile
    private var initialized = false

    fun extractFromUrl(context: Context, url: String): String {
        val rawUrl = url.trim()
        if (rawUrl.isBlank()) return ""

        ensurePdfBoxInit(context)

        val safeUrl = normalizeUrl(rawUrl)
        val cacheFile = File(context.cacheDir, "notice_${md5(safeUrl)}.txt")
        if (cacheFile.exists()) {
            return cacheFile.readText(Charsets.UTF_8)
        }

        val bytes = downloadWithFallback(safeUrl)
        if (bytes.isEmpty()) return ""

        val extracted = PDDocument.load(bytes).use { document ->
            PDFTextStripper().getText(document)
        }.trim()

        // Blank text is not cached, so a later call for the same link downloads and parses again.
        if (extracted.isNotBlank()) {
            cacheFile.writeText(extracted, Charsets.UTF_8)
        }
        return extracted
    }

    private fun ensurePdfBoxInit(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (!initialized) {
                PDFBoxResourceLoader.init(context.applicationContext)
                initialized = true
            }
        }
    }

    private fun normalizeUrl(url: String): String {
        val u = url.trim()
        return if (u.startsWith("//")) "https:$u" else u
    }

    private fun downloadWithFallback(url: String): ByteArray {
        return try {
            ApiClient.downloadBinary(url)
        } catch (_: Exception) {
            if (url.startsWith("http://")) {
                val httpsUrl = "https://${url.removePrefix("http://")}"
                ApiClient.downloadBinary(httpsUrl)
            } else {
                ByteArray(0)
            }
        }
    }

    private fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
