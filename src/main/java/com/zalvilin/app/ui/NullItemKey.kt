/*
 * Key function that ignores its argument and always returns null.
 */
package com.zalvilin.app.ui

private object NullItemKey : (Any) -> kotlin.Any? {
  override fun invoke(p1: Any): kotlin.Any? = null
}
