/*
 * Index-based key adapter that returns the key of the task at that position in the captured list.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.model.StudyTask

class TaskItemKey(
    private val key: (StudyTask) -> Any,
    private val items: List<StudyTask>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
