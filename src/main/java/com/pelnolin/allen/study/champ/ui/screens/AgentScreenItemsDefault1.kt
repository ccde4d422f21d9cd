package com.pelnolin.allen.study.champ.ui.screens

/**
 * Default key function: every item maps to null.
 */
internal object AgentScreenItemsDefault1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
