package com.pelnolin.allen.study.champ.ui.screens

class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {

    /**
     * p1 must be a valid index into items, or the lookup throws.
     */
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
