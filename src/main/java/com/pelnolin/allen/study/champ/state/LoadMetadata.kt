package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.Institution
import com.pelnolin.allen.study.champ.model.Subject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.loadMetadata(): Boolean = withContext(Dispatchers.IO) {
    val dbSubjects = localRepo.loadSubjects()
    if (dbSubjects.isNotEmpty()) {
        // Clearing before addAll makes a repeated call replace the list instead of appending
        // duplicates.
        withContext(Dispatchers.Main) { subjects.clear(); subjects.addAll(dbSubjects) }
    } else {
        // Nothing stored yet: seed and persist the default subjects
        val defaultSubjects = listOf(
            Subject(key = "math", name = "数学", color = "#DE845A"),
            Subject(key = "chinese", name = "语文", color = "#E85870"),
            Subject(key = "english", name = "英语", color = "#8EC5A8"),
            Subject(key = "history", name = "历史", color = "#F5C842"),
            Subject(key = "science", name = "理综", color = "#7C4DFF")
        )
        // Saved before display, so the next load finds stored subjects and skips this seeding.
        localRepo.saveSubjects(defaultSubjects)
        withContext(Dispatchers.Main) { subjects.clear(); subjects.addAll(defaultSubjects) }
    }
    // Institutions are checked separately, so one list may be seeded while the other is loaded.
    val dbInst = localRepo.loadInstitutions()
    if (dbInst.isNotEmpty()) {
        withContext(Dispatchers.Main) { institutions.clear(); institutions.addAll(dbInst) }
    } else {
        // Nothing stored yet: seed and persist the default institutions
        val defaultInst = listOf(
            Institution(name = "学而思", color = "#86B1EB"),
            Institution(name = "新东方", color = "#E85870"),
            Institution(name = "乐读", color = "#8EC5A8")
        )
        localRepo.saveInstitutions(defaultInst)
        withContext(Dispatchers.Main) { institutions.clear(); institutions.addAll(defaultInst) }
    }
}
