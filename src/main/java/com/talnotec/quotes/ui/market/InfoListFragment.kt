/*
 * Shows a fixed list of 20 sample rows whose text is built from a title passed in through the
 * fragment arguments. newInstance stores the title in a Bundle and onViewCreated reads it back
 * under the same key, so the fragment should be created through newInstance.
 */
package com.talnotec.quotes.ui.market

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ListRow
import com.talnotec.quotes.ui.common.SimpleRowAdapter

class InfoListFragment : Fragment(R.layout.fragment_market_board) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when no Bundle was set. A Bundle without the title gives an
        // empty string, so rows then start with a space and a number.
        val title = requireArguments().getString(ARG_TITLE).orEmpty()
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        // Rows are numbered from 1, so a title of X yields the rows "X 1" through "X 20", each
        // with the same subtitle.
        recycler.adapter = SimpleRowAdapter(
            MutableList(20) { index -> ListRow("$title ${index + 1}", "${title}列表项示例") }
        )
    }

    companion object {
        private const val ARG_TITLE = "arg_title"

        fun newInstance(title: String): InfoListFragment {
            return InfoListFragment().apply {
                arguments = Bundle().apply { putString(ARG_TITLE, title) }
            }
        }
    }
}
