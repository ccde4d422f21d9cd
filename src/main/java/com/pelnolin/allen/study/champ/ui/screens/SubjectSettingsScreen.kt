/*
 * Shows a list of subjects, each with a color dot, its label and a delete button, plus a dialog
 * for adding or editing a subject's name and color. Two remembered values drive the dialog: a
 * non-null editingSubject shows it, and dialogMode decides whether confirming calls addSubject or
 * updateSubject on the view model. The add action seeds a blank Subject with a default color,
 * while tapping a card seeds the dialog with that subject. NameColorDialog keeps its own label and
 * color state and hands back the trimmed label and chosen hex only when the label is not blank.
 * The caller then clears editingSubject to close the dialog.
 */
package com.pelnolin.allen.study.champ.ui.screens

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.Subject
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.scInk
import com.pelnolin.allen.study.champ.ui.theme.scPaperSoft

/**
 * These are the swatches offered in the dialog; each is passed to parseColor with no fallback, so
 * every entry must be a parseable color string such as #RRGGBB.
 */
val settingColorOptions = listOf("#E8743C", "#E85870", "#3A9E72", "#F5C842", "#7C4DFF", "#3A7BD5")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubjectSettingsScreen(viewModel: AppViewModel) {
    // Null means no dialog is shown; a non-null value supplies the dialog's initial label and
    // color, and in EDIT mode its id is the one updated.
    var editingSubject by remember { mutableStateOf<Subject?>(null) }
    // Each click handler sets this together with editingSubject, so the dialog title and confirm
    // action match the way the dialog was opened.
    var dialogMode by remember { mutableStateOf(SettingDialogMode.ADD) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("科目设置") },
                navigationIcon = { IconButton(onClick = { viewModel.selectedTab = MainTab.SETTINGS }) { Icon(Icons.Filled.ArrowBack, null) } },
                actions = { IconButton(onClick = { dialogMode = SettingDialogMode.ADD; editingSubject = Subject(key = "", label = "", colorHex = "#3A7BD5") }) { Icon(Icons.Filled.Add, "新增科目") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = scPaperSoft),
            )
        },
        containerColor = scPaperSoft,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Spacer(Modifier.height(8.dp)) }
            // Keying items by id keeps each row's composition tied to its subject when subjects
            // are added or deleted.
            items(viewModel.subjects, key = { it.id }) { subject ->
                Card(
                    modifier = Modifier.clickable { dialogMode = SettingDialogMode.EDIT; editingSubject = subject },
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // runCatching turns a parseColor failure on an unparseable colorHex into a
                        // gray dot instead of an exception.
                        Box(modifier = Modifier.size(24.dp).background(runCatching { Color(AndroidColor.parseColor(subject.colorHex)) }.getOrDefault(Color.Gray), CircleShape))
                        // weight(1f) gives the label the leftover width, which keeps the delete
                        // button at the right edge.
                        Text(subject.label, modifier = Modifier.padding(start = 16.dp).weight(1f), color = scInk, fontWeight = FontWeight.Medium)
                        // Deletes at once with no confirmation; the IconButton consumes the tap,
                        // so the card's edit dialog does not open.
                        IconButton(onClick = { viewModel.deleteSubject(subject.id) }) {
                            Icon(Icons.Filled.Delete, "删除", tint = Color.Red)
                        }
                    }
                }
            }
        }

        // The lambda captures subject, so an EDIT confirm updates the id of the card that was
        // tapped.
        editingSubject?.let { subject ->
            NameColorDialog(
                title = if (dialogMode == SettingDialogMode.ADD) "新增科目" else "编辑科目",
                initialLabel = subject.label,
                initialColor = subject.colorHex,
                onDismiss = { editingSubject = null },
                onConfirm = { label, color ->
                    if (dialogMode == SettingDialogMode.ADD) viewModel.addSubject(label, color)
                    else viewModel.updateSubject(subject.id, label, color)
                    editingSubject = null
                },
            )
        }
    }
}

/**
 * Holds a name and one swatch color in local state and reports them only through onConfirm.
 */
@Composable
fun NameColorDialog(
    title: String, initialLabel: String, initialColor: String,
    onDismiss: () -> Unit, onConfirm: (String, String) -> Unit,
) {
    // Keying remember on the initial value resets the field whenever the dialog is given a
    // different initialLabel.
    var label by remember(initialLabel) { mutableStateOf(initialLabel) }
    // If initialColor is not one of the swatches, no overlay appears, yet that value is still
    // returned unless another swatch is tapped.
    var selectedColor by remember(initialColor) { mutableStateOf(initialColor) }
    // Confirm does nothing for a blank label, so "  " trims to "" and the dialog stays open, while
    // " Math " is passed on as "Math". The button text depends on whether the title starts with
    // "新增".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                TextField(value = label, onValueChange = { label = it }, placeholder = { Text("名称") }, modifier = Modifier.fillMaxWidth())
                Text("选择颜色", style = MaterialTheme.typography.bodySmall)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // clickable comes before padding, so the whole 32dp circle responds to taps
                    // while the selection overlay is inset by 2dp.
                    settingColorOptions.forEach { hex ->
                        Box(modifier = Modifier.size(32.dp).background(Color(AndroidColor.parseColor(hex)), CircleShape).clickable { selectedColor = hex }.padding(2.dp)) {
                            // Translucent overlay marks the selected swatch
                            if (selectedColor == hex) {
                                Box(modifier = Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.3f), CircleShape))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { if (label.trim().isNotBlank()) onConfirm(label.trim(), selectedColor) }) { Text(if (title.startsWith("新增")) "添加" else "保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
