/*
 * Holds one chat message; its decision starts as pending by default.
 */
package com.pelnolin.allen.study.champ.model

import java.util.UUID

/**
 * selectedTaskIds defaults to every suggested task's id, so no suggestions give an empty set.
 */
data class AgentMessage(
    val id: String = UUID.randomUUID().toString(),
    val fromUser: Boolean,
    val text: String,
    val suggestedTasks: List<StudyTask> = emptyList(),
    val selectedTaskIds: Set<String> = suggestedTasks.map { it.id }.toSet(),
    val decision: AgentDecisionState = AgentDecisionState.PENDING,
)
