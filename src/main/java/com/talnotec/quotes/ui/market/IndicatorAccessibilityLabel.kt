/*
 * Gives a row's title alone when its subtitle is blank, or else the title, a space and the
 * subtitle.
 */
package com.talnotec.quotes.ui.market

import com.talnotec.quotes.data.ListRow

internal class IndicatorAccessibilityLabel : Function1<ListRow, CharSequence> { override fun invoke(row: ListRow): CharSequence { return if (row.subtitle.isBlank()) row.title else "${row.title} ${row.subtitle}" } }
