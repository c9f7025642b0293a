/*
 * Turns an index into a key by applying key to that element of items.
 */
package com.zalvilin.app.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
