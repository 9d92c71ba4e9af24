/*
 * Adapts an item-based span function to the lazy grid's index-based span callback, calling span as
 * an extension on the given scope.
 */
package app.iso.gk.sync

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanSelector(
	private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
	private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
		return scope.span(items[index])
	}

}
