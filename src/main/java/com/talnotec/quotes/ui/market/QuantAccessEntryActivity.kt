/*
 * Entry screen for the quant stock-picking features, shown only when VipAccess.ensureVip returns
 * true. It offers two paths, fixed picks and a manual screener, and each path can be opened from
 * both a card and a button.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.ui.profile.VipAccess

class QuantAccessEntryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before setContentView, so a refused user gets a finished activity with no
        // layout inflated.
        if (!VipAccess.ensureVip(this, "量化选股")) {
            finish()
            return
        }
        setContentView(R.layout.activity_quant_access_entry)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // There is one listener per destination, shared by its card and its button, so both start
        // the same screen.
        val openFixedPick = View.OnClickListener {
            startActivity(Intent(this, QuantFixedPickActivity::class.java))
        }
        val openManualScreener = View.OnClickListener {
            startActivity(Intent(this, QuantManualScreenerActivity::class.java))
        }

        findViewById<View>(R.id.fixed_entry_card).setOnClickListener(openFixedPick)
        findViewById<View>(R.id.fixed_entry_button).setOnClickListener(openFixedPick)
        findViewById<View>(R.id.manual_entry_card).setOnClickListener(openManualScreener)
        findViewById<View>(R.id.manual_entry_button).setOnClickListener(openManualScreener)
    }
}
