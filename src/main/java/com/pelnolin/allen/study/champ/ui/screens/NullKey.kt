package com.pelnolin.allen.study.champ.ui.screens

class NullKey : Function1<Any, Any?> {
    /**
     * Every item gets a null key, whatever the item is.
     */
    override fun invoke(p1: Any): Any? = null
}
