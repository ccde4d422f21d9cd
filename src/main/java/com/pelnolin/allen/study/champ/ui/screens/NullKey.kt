/*
 * Key function that returns null for any item it is given.
 */
package com.pelnolin.allen.study.champ.ui.screens

class NullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
