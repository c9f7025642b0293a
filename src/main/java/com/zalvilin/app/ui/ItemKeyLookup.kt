/*
 * Turns an index into a key by applying key to that element of items.
 */
package com.zalvilin.app.ui

private class ItemKeyLookup(
    private val key: (Any?) -> kotlin.Any?,
    private val items: List<Any>,
) : (Int) -> kotlin.Any? {
  override fun invoke(p1: Int): kotlin.Any? = key(items[p1])
}
