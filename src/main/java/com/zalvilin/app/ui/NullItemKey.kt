/*
 * Key function that ignores its argument and always returns null.
 */
package com.zalvilin.app.ui

private object NullItemKey : (Any) -> Any? {
  override fun invoke(item: Any): Any? = null
}
