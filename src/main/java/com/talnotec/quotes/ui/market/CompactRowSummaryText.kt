package com.talnotec.quotes.ui.market

import com.talnotec.quotes.data.ListRow

/**
 * Format compact row summary: title, plus subtitle when it is not blank
 */
internal class CompactRowSummaryText : Function1<ListRow, CharSequence> {
    /**
     * A blank subtitle (empty or whitespace only) yields just the title, with no trailing space.
     */
    override fun invoke(row: ListRow): CharSequence {
        return if (row.subtitle.isBlank()) row.title else "${row.title} ${row.subtitle}"
    }
}
