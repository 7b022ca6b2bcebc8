package com.talnotec.quotes.ui.market

import com.talnotec.quotes.data.ListRow

/**
 * Filter non-parameter rows
 */
internal class NonParameterRowFilter : Function1<ListRow, Boolean> { override fun invoke(it: ListRow): Boolean { return it.title != "\u53c2\u6570" } }
