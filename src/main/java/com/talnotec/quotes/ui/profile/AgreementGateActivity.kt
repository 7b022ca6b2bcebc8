/*
 * Acts as an entry gate. It goes straight to MainActivity when the current agreement version has
 * already been accepted. Otherwise it shows the agreement and lets the user in only after the box
 * is checked, recording acceptance in AgreementStore first. The exit button closes the whole task.
 */
package com.talnotec.quotes.ui.profile

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.MainActivity
import com.talnotec.quotes.R

class AgreementGateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AgreementStore.hasAcceptedCurrent(this)) {
            openMain()
            // Returning before setContentView means no layout is inflated when the gate is
            // skipped.
            return
        }
        setContentView(R.layout.activity_agreement_gate)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val summary = findViewById<TextView>(R.id.summary)
        val content = findViewById<TextView>(R.id.agreement_content)
        val acceptCheck = findViewById<CheckBox>(R.id.accept_check)
        val enterBtn = findViewById<MaterialButton>(R.id.enter_btn)
        val exitBtn = findViewById<MaterialButton>(R.id.exit_btn)

        toolbar.title = "许可协议"
        summary.text = "首次使用前，请先阅读并同意《使用协议》。同意后方可进入软件。"
        content.text = AgreementTexts.userAgreement()

        // The button starts disabled and then simply mirrors the checkbox state.
        enterBtn.isEnabled = false
        acceptCheck.setOnCheckedChangeListener { _, checked ->
            enterBtn.isEnabled = checked
        }

        enterBtn.setOnClickListener {
            if (!acceptCheck.isChecked) {
                Toast.makeText(this, "请先勾选同意使用协议", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Acceptance is saved before MainActivity opens, so the next launch skips the gate.
            AgreementStore.acceptCurrent(this)
            openMain()
        }

        exitBtn.setOnClickListener {
            finishAffinity()
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        // Finishing removes the gate from the back stack, so pressing back in MainActivity does
        // not return here.
        finish()
    }
}
