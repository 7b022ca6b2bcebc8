/*
 * Ends an expired login session and sends the user to LoginActivity. Both overloads read the saved
 * phone before clearing the session, so the login form can be prefilled with it. They also ask the
 * login screen to open the main screen on success. The intent flags clear the current task before
 * the login screen opens. Each overload returns true once navigation has started.
 */
package com.talnotec.quotes.ui.profile

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.talnotec.quotes.data.LoginStore

object SessionNavigator {
    fun forceReLogin(activity: AppCompatActivity): Boolean {
        val phone = LoginStore.getPhone(activity)
        LoginStore.clearSession(activity)
        Toast.makeText(activity, "登录状态已失效，请重新登录", Toast.LENGTH_LONG).show()
        activity.startActivity(
            Intent(activity, LoginActivity::class.java)
                .putExtra("prefill_phone", phone)
                .putExtra("launch_main_on_success", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        // Only the activity overload finishes its caller.
        activity.finish()
        return true
    }

    fun forceReLogin(fragment: Fragment): Boolean {
        // A fragment without a context returns false, and nothing is cleared or started.
        val context = fragment.context ?: return false
        val phone = LoginStore.getPhone(context)
        LoginStore.clearSession(context)
        Toast.makeText(context, "登录状态已失效，请重新登录", Toast.LENGTH_LONG).show()
        fragment.startActivity(
            Intent(context, LoginActivity::class.java)
                .putExtra("prefill_phone", phone)
                .putExtra("launch_main_on_success", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        return true
    }
}
