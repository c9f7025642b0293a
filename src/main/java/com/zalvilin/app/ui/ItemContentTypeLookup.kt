/*
 * Turns an index into a content type by applying contentType to that element of items.
 */
package com.zalvilin.app.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
