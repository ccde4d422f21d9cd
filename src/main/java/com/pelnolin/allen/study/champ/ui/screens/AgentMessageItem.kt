/*
 * Renders the agent message at one list position by handing it to MessageBubble. Each
 * suggested-task callback forwards to the view model together with that message's id, so an action
 * is applied to the message it came from.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnolin.allen.study.champ.model.AgentMessage
import com.pelnolin.allen.study.champ.state.AppViewModel

@Composable
internal fun LazyItemScope.AgentMessageItem(
    items: List<AgentMessage>,
    index: Int,
    viewModel: AppViewModel,
) {
    // Indexing throws if index is outside items, so callers must pass a valid position.
    val message: AgentMessage = items[index]
    MessageBubble(
        viewModel = viewModel,
        message = message,
        onOpenSuggestions = { viewModel.openSuggestedTasks(message.id) },
        onToggleTask = { taskId -> viewModel.toggleSuggestedTask(message.id, taskId) },
        onConfirmTasks = { viewModel.confirmSuggestedTasks(message.id) },
        onCancelTasks = { viewModel.cancelSuggestedTasks(message.id) }
    )
}
