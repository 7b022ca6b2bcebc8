package com.talnotec.quotes.ui.market

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talnotec.quotes.R
import com.talnotec.quotes.ui.profile.signedInUser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.Accounts

/** A signed-in user the test grants VIP for a day. */
fun vipUser(): String = signedInUser().also { Accounts.grantMembership(it, "VIP年卡", System.currentTimeMillis() + 86_400_000L) }

/** Starts [type] with [extras] (an intent a caller built may be given instead). */
fun <T : Activity> open(type: Class<T>, intent: Intent? = null, vararg extras: Pair<String, String>): T {
    val start = intent ?: Intent(RuntimeEnvironment.getApplication(), type)
    extras.forEach { (key, value) -> start.putExtra(key, value) }
    return Robolectric.buildActivity(type, start).setup().get()
}

/** The rows of the screen's `recycler` as read out: the line, or "title subtitle". */
fun shownRows(activity: Activity): List<String> {
    val list = layOut(activity)
    return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.contentDescription.toString() }
}

/** Taps (or long-presses) the row at [position] of the screen's `recycler`. */
fun tapRow(activity: Activity, position: Int, long: Boolean = false) {
    val row = layOut(activity).findViewHolderForAdapterPosition(position)!!.itemView
    if (long) row.performLongClick() else row.performClick()
}

/** Lays the list out tall enough that every row has a view. */
private fun layOut(activity: Activity): RecyclerView {
    val list = activity.findViewById<RecyclerView>(R.id.recycler)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200_000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 200_000)
    return list
}

fun toolbarTitle(activity: Activity): String =
    activity.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar).title.toString()
