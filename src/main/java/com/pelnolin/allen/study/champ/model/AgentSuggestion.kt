/*
 * Pairs a reply text with added tasks, empty by default.
 */
package com.pelnolin.allen.study.champ.model

data class AgentSuggestion(
    val reply: String,
    val addedTasks: List<StudyTask> = emptyList(),
)
