package com.pelnolin.allen.study.champ.ui.screens

class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {

    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
