/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.pelnolin.allen.study.champ.ui.screens

object NullTaskContentType : (Any) -> Any? {
    override fun invoke(value: Any): Any? {
        return null
    }
}
