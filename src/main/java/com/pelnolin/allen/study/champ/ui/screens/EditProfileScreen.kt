/*
 * Edits the user's nickname and avatar inside the settings sub-screen scaffold. The picker result,
 * which can be a null URI when the user backs out, is handed to updateAvatarFromPicker in a
 * coroutine launched from this screen's scope. The nickname field starts from viewModel.userName.
 * Saving sends the trimmed nickname through updateProfile, then sets the selected tab back to
 * settings.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScInk3
import kotlinx.coroutines.launch

/** Nickname through updateProfile; tapping the avatar picks a photo for updateAvatar. */
@Composable
fun EditProfileScreen(viewModel: AppViewModel) {
    // This scope is cancelled when the screen leaves composition, which cancels an avatar update
    // still running.
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        scope.launch { updateAvatarFromPicker(viewModel, uri) }
    }
    // The remember has no key, so userName is read once. A later change while the screen is open
    // does not reach the field, and the draft is not kept across recreation.
    var nickname by remember { mutableStateOf(viewModel.userName) }

    SubScreenScaffold(viewModel, MainTab.EDIT_PROFILE, backTo = MainTab.SETTINGS, spacing = 16.dp, horizontalAlignment = Alignment.CenterHorizontally) {
        ProfileAvatar(
            viewModel = viewModel,
            size = 88.dp,
            modifier = Modifier.clickable {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
        )
        Text("点击头像更换", color = ScInk3, style = MaterialTheme.typography.bodySmall)
        TextField(
            value = nickname,
            onValueChange = { nickname = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("昵称") },
            singleLine = true,
        )
        Button(
            onClick = {
                if (nickname.isNotBlank()) {
                    // A blank nickname makes the button do nothing and keeps the screen open.
                    // Otherwise, " 小明 " is saved as "小明".
                    viewModel.updateProfile(nickname.trim())
                    viewModel.selectedTab = MainTab.SETTINGS
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("保存")
        }
    }
}
