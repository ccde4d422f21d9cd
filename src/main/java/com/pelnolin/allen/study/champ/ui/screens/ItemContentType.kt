package com.pelnolin.allen.study.champ.ui.screens

class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {

    /**
     * Turns a list position into that item's content type; null results pass through.
     */
    override fun invoke(p1: Int): Any? =
        contentType.invoke(items[p1])
}
