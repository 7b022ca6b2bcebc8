/*
 * Joins a row's title and subtitle with one space, even when the subtitle is blank.
 */
package com.talnotec.quotes.ui.market

import com.talnotec.quotes.data.ListRow

internal class MaAccessibilityLabel : Function1<ListRow, CharSequence> { override fun invoke(it: ListRow): CharSequence { return it.title + " " + it.subtitle } }
