/*
 * Turns a per-item key function into an index-based one by reading items[index].
 */
package com.pelnolin.allen.study.champ.ui.screens

private class MessageItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
