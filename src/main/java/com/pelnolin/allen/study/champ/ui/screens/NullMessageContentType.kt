package com.pelnolin.allen.study.champ.ui.screens

/**
 * Default content type function: every item maps to null.
 */
internal object NullMessageContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
