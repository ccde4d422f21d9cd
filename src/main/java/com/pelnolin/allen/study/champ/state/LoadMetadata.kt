/*
 * Fills the subjects and institutions lists from local storage. When either table comes back
 * empty, it seeds that table with default entries and saves them. Database reads and writes run on
 * the IO dispatcher. Each list is changed only inside a Main-dispatcher block.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.Institution
import com.pelnolin.allen.study.champ.model.Subject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.loadMetadata(): Boolean = withContext(Dispatchers.IO) {
    val dbSubjects = localRepo.loadSubjects()
    if (dbSubjects.isNotEmpty()) {
        // Clearing before adding replaces the list's contents, so a repeated call does not
        // duplicate entries.
        withContext(Dispatchers.Main) { subjects.clear(); subjects.addAll(dbSubjects) }
    } else {
        // Nothing stored yet: seed and persist the default subjects
        val defaultSubjects = listOf(
            Subject(key = "math", label = "数学", colorHex = "#DE845A"),
            Subject(key = "chinese", label = "语文", colorHex = "#E85870"),
            Subject(key = "english", label = "英语", colorHex = "#8EC5A8"),
            Subject(key = "history", label = "历史", colorHex = "#F5C842"),
            Subject(key = "science", label = "理综", colorHex = "#7C4DFF")
        )
        // The defaults are saved before they are shown, so the next call finds stored subjects and
        // skips seeding.
        localRepo.saveSubjects(defaultSubjects)
        withContext(Dispatchers.Main) { subjects.clear(); subjects.addAll(defaultSubjects) }
    }
    val dbInst = localRepo.loadInstitutions()
    if (dbInst.isNotEmpty()) {
        withContext(Dispatchers.Main) { institutions.clear(); institutions.addAll(dbInst) }
    } else {
        // Nothing stored yet: seed and persist the default institutions
        val defaultInst = listOf(
            Institution(label = "学而思", colorHex = "#86B1EB"),
            Institution(label = "新东方", colorHex = "#E85870"),
            Institution(label = "乐读", colorHex = "#8EC5A8")
        )
        // Institutions are seeded the same way, independently of whether subjects were seeded.
        localRepo.saveInstitutions(defaultInst)
        withContext(Dispatchers.Main) { institutions.clear(); institutions.addAll(defaultInst) }
    }
}
