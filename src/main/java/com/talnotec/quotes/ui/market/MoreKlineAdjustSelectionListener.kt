/*
 * When the frame spinner's selection changes, re-binds the adjust spinner, its label and the hint
 * view to the selected time frame.
 */
package com.talnotec.quotes.ui.market

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

/**
 * A position outside frames falls back to the activity's current time frame, and clearing the
 * selection does nothing.
 */
class MoreKlineAdjustSelectionListener internal constructor(private val frames: List<StockDetailActivity.TimeFrame>, private val activity: StockDetailActivity, private val adjustSpinner: Spinner, private val adjustLabel: TextView, private val hintView: TextView) : AdapterView.OnItemSelectedListener { override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { val frame = frames.getOrNull(position) ?: activity.currentTimeFrame; StockDetailActivity.bindAdjustOptions(activity, adjustSpinner, adjustLabel, hintView, frame) }; override fun onNothingSelected(parent: AdapterView<*>?) {} }
