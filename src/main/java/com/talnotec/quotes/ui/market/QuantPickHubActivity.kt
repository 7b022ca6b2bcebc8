/*
 * Acts as a VIP-gated redirect: when access is granted it opens the result screen in desktop_quant
 * mode with its title, then finishes so this screen does not stay on the back stack.
 */
package com.talnotec.quotes.ui.market

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.talnotec.quotes.ui.profile.VipAccess

class QuantPickHubActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!VipAccess.ensureVip(this, "量化选股")) {
            finish()
            return
        }

        startActivity(
            Intent(this, QuantPickResultActivity::class.java)
                .putExtra("extra_mode", "desktop_quant")
                .putExtra("extra_title", "量化选股")
        )
        finish()
    }
}
