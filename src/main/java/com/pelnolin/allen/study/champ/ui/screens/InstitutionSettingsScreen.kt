/*
 * Lists the view model's institutions as cards, each with a colored dot, a name and a delete
 * button, and opens one shared name-and-color dialog for adding or editing. The back arrow does
 * not pop a back stack. It switches the view model's selected tab to settings. Two pieces of local
 * state drive the dialog: the institution being edited, whose presence shows the dialog, and a
 * mode that picks the title and whether saving adds or updates. Delete calls the view model at
 * once, with no dialog.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import com.pelnolin.allen.study.champ.model.Institution
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.ScPaperSoft

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InstitutionSettingsScreen(viewModel: AppViewModel) {
    // Null means no dialog is shown. A non-null value both opens the dialog and supplies its
    // starting label and color.
    var editingInstitution by remember { mutableStateOf<Institution?>(null) }
    // Both click handlers set the mode before setting the institution, so the dialog gets the
    // matching title and save action on the same recomposition.
    var dialogMode by remember { mutableStateOf(InstitutionDialogMode.ADD) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("机构设置") },
                navigationIcon = {
                    IconButton(onClick = { viewModel.selectedTab = MainTab.SETTINGS }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = {
                        dialogMode = InstitutionDialogMode.ADD
                        editingInstitution = Institution(label = "", colorHex = "#3A7BD5")
                    }) {
                        Icon(Icons.Filled.Add, contentDescription = "新增机构")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ScPaperSoft)
            )
        },
        containerColor = ScPaperSoft
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text("点击机构卡片进行编辑", color = ScInk)
            }
            // Keying rows by id keeps each row's identity as items are deleted or reordered. Lazy
            // list keys must be unique, so two institutions sharing an id would fail here.
            items(viewModel.institutions, key = { it.id }) { institution ->
                Card(
                    modifier = Modifier.clickable {
                        // Passes the listed institution itself, so the dialog opens with its
                        // current label and color, and a save targets its id.
                        dialogMode = InstitutionDialogMode.EDIT
                        editingInstitution = institution
                    },
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Invalid hex values fall back to gray
                        val color = runCatching {
                            // parseColor accepts forms such as "#3A7BD5" or "#FF3A7BD5". A value
                            // without the leading '#', such as "3A7BD5", throws and ends up gray.
                            Color(android.graphics.Color.parseColor(institution.colorHex))
                        }.getOrDefault(Color.Gray)
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .background(color, CircleShape)
                        )
                        // weight(1f) takes the width left after the dot, which pushes the delete
                        // button to the row's right edge.
                        Text(
                            institution.label,
                            modifier = Modifier
                                .padding(start = 16.dp)
                                .weight(1f),
                            color = ScInk,
                            fontWeight = FontWeight.Medium
                        )
                        // Passes only the id. What removal does to the list is decided by the view
                        // model.
                        IconButton(onClick = { viewModel.deleteInstitution(institution.id) }) {
                            Icon(Icons.Filled.Delete, contentDescription = "删除")
                        }
                    }
                }
            }
        }

        // The dialog exists in composition only while an institution is set. Its dismiss lambda
        // clears that state without saving.
        editingInstitution?.let { institution ->
            NameColorDialog(
                if (dialogMode == InstitutionDialogMode.ADD) "新增机构" else "编辑机构",
                institution.label,
                institution.colorHex,
                { editingInstitution = null }
            ) { label, color ->
                if (dialogMode == InstitutionDialogMode.ADD) {
                    viewModel.addInstitution(label, color)
                } else {
                    // Uses the id captured from the card that was tapped, while the label and
                    // color come from the dialog.
                    viewModel.updateInstitution(institution.id, label, color)
                }
                // Clearing the state after either save path removes the dialog on the next
                // recomposition.
                editingInstitution = null
            }
        }
    }
}
