/*
 * Turns a per-task content-type function into an index-based one by looking up the task in the
 * captured list.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.model.StudyTask

class TaskItemContentType(
    private val contentType: (StudyTask) -> Any?,
    private val items: List<StudyTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
