/*
 * Builds the bottom navigation bar from a fixed list that pairs each main tab with an icon. The
 * same list feeds bottomBarTabs, so the tabs that show the bar and the items drawn here stay in
 * step. NavBarContent marks an item selected by comparing it with the tab held in AppViewModel. On
 * a click it first clears the caller-owned add menu, quick input and recording state, then writes
 * the new tab back to the view model.
 */
package com.pelnolin.allen.study.champ.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.services.VoiceRecorder
import com.pelnolin.allen.study.champ.state.AppViewModel

/**
 * Pairs a tab with its icon; the item's label comes from the tab itself, not from this class.
 */
private data class BottomItem(
    val tab: MainTab,
    val icon: ImageVector,
)

/**
 * Order here is the left-to-right order of the items after the leading spacer, and adding an entry
 * also adds its tab to bottomBarTabs.
 */
private val bottomItems = listOf(
    BottomItem(MainTab.TASKS, Icons.Default.Checklist),
    BottomItem(MainTab.CALENDAR, Icons.Default.CalendarMonth),
    BottomItem(MainTab.AGENT, Icons.Default.SmartToy),
    BottomItem(MainTab.PROFILE, Icons.Default.Person),
)

/** The main tabs: the bottom bar shows on these alone. */
internal val bottomBarTabs: List<MainTab> = bottomItems.map { it.tab }

/**
 * The bar's items after a first slot that the add button covers. Switching tabs closes the add
 * menu and the quick input and drops a recording in progress.
 */
@Composable
internal fun RowScope.NavBarContent(
    viewModel: AppViewModel,
    voiceRecorder: VoiceRecorder,
    showAddMenu: MutableState<Boolean>,
    showQuickTextInput: MutableState<Boolean>,
    recordingMode: MutableState<Boolean>,
    recordingElapsedSeconds: MutableLongState,
) {
    // Weight 1f gives the leading empty slot a share of the row's width, which the add button sits
    // over.
    Spacer(Modifier.weight(1f))
    bottomItems.forEach { item ->
        NavigationBarItem(
            selected = viewModel.selectedTab == item.tab,
            onClick = {
                showAddMenu.value = false
                showQuickTextInput.value = false
                if (recordingMode.value) {
                    // The recorder is cancelled rather than stopped, so the take in progress is
                    // dropped. The counter goes back to 0L so a later recording does not start
                    // from the old time.
                    voiceRecorder.cancel()
                    recordingMode.value = false
                    recordingElapsedSeconds.longValue = 0L
                }
                viewModel.selectedTab = item.tab
            },
            icon = { Icon(item.icon, contentDescription = null) },
            label = { Text(item.tab.label) },
        )
    }
}
