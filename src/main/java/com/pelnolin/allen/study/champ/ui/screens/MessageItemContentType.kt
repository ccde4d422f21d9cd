/*
 * Turns a per-item content-type function into an index-based one by looking up items[index].
 */
package com.pelnolin.allen.study.champ.ui.screens

internal class MessageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
