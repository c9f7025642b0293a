/*
 * Turns an index into a content type by applying contentType to that element of items.
 */
package com.zalvilin.app.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> kotlin.Any?,
    private val items: List<Any>,
) : (Int) -> kotlin.Any? {
  override fun invoke(p1: Int): kotlin.Any? = contentType(items[p1])
}
