/*
 * Displays a title and body taken from the launching intent's "title" and "content" string extras.
 * Either one falls back to fixed placeholder text when it is missing.
 */
package com.talnotec.quotes.ui.common

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R

class CommonTextActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_text)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val titleTv = findViewById<TextView>(R.id.title)
        val contentTv = findViewById<TextView>(R.id.content)

        val title = intent.getStringExtra("title") ?: "详情"
        val content = intent.getStringExtra("content") ?: "暂无内容"

        // The same title appears both in the toolbar and in the title view.
        toolbar.title = title
        // Navigation goes through the back dispatcher, so any registered back callbacks handle it
        // just as they would the system back key.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        titleTv.text = title
        contentTv.text = content
    }
}
