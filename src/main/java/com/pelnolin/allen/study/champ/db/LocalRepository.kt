/*
 * Keeps tasks, per-day completions, the single user-state row, daily quotes, subjects,
 * institutions and wishes in the local database, and converts between stored entity rows and the
 * app's model types through the mapping functions below. Task, wish and user-state writes carry a
 * sync status, "pending" by default, and deleting a task or wish also writes a tombstone.
 * loadPendingSyncBatch gathers those pending rows and tombstones for upload, and
 * markSyncSucceeded, given that same batch after the push, clears what it carried. Completions
 * live in their own table, one row per task and date; the task row keeps only a single completed
 * date.
 */
package com.pelnolin.allen.study.champ.db

import android.content.Context
import com.pelnolin.allen.study.champ.db.entity.CategoryEntity
import com.pelnolin.allen.study.champ.db.entity.CompletionEntity
import com.pelnolin.allen.study.champ.db.entity.DailyQuoteEntity
import com.pelnolin.allen.study.champ.db.entity.SyncTombstoneEntity
import com.pelnolin.allen.study.champ.db.entity.TaskEntity
import com.pelnolin.allen.study.champ.db.entity.UserStateEntity
import com.pelnolin.allen.study.champ.db.entity.WishEntity
import com.pelnolin.allen.study.champ.model.DailyQuote
import com.pelnolin.allen.study.champ.model.Institution
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.Subject
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.model.Wish
import com.pelnolin.allen.study.champ.sync.LocalSyncStore
import com.pelnolin.allen.study.champ.sync.PendingSyncBatch
import com.pelnolin.allen.study.champ.sync.SyncTaskPayload
import com.pelnolin.allen.study.champ.sync.SyncUserStatePayload
import com.pelnolin.allen.study.champ.sync.SyncWishPayload
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime

/**
 * Implements LocalSyncStore on top of one AppDatabase; the context is used only to obtain the
 * shared instance when no database is passed in.
 */
class LocalRepository(
    context: Context,
    private val db: AppDatabase = AppDatabase.getInstance(context)
) : LocalSyncStore {

    /**
     * The DAOs are taken once from the same database, so the transaction in markSyncSucceeded
     * covers all of them.
     */
    private val taskDao = db.taskDao()
    private val userStateDao = db.userStateDao()
    private val categoryDao = db.categoryDao()
    private val completionDao = db.completionDao()
    private val wishDao = db.wishDao()
    private val dailyQuoteDao = db.dailyQuoteDao()
    private val syncTombstoneDao = db.syncTombstoneDao()

    fun loadTasks(): List<StudyTask> = taskDao.getAll().map { it.toStudyTask() }

    /**
     * All tasks get the same status. The default "pending" queues every row for the next
     * loadPendingSyncBatch.
     */
    fun saveTasks(tasks: List<StudyTask>, syncStatus: String = "pending") {
        taskDao.upsertAll(tasks.map { it.toEntity(syncStatus) })
    }

    fun saveTask(task: StudyTask, syncStatus: String = "pending") {
        taskDao.upsert(task.toEntity(syncStatus))
    }

    /**
     * Completion is written twice: as a row for that date in the completions table and as the
     * task's completedDate. Unchecking deletes only that date's row but clears completedDate
     * entirely. Either way the task becomes pending, so its changed completion dates are uploaded.
     */
    fun setTaskCompleted(id: String, date: LocalDate, completed: Boolean) {
        val dateString = date.toString()
        if (completed) {
            completionDao.insert(CompletionEntity(taskId = id, date = dateString))
            taskDao.setCompletedDate(id, dateString)
        } else {
            completionDao.delete(id, dateString)
            taskDao.setCompletedDate(id, null)
        }
        // 标记为待同步，等待下次同步上传完成状态
        taskDao.setSyncStatus(id, "pending")
    }

    /**
     * Completions go before the task row. The tombstone of type "task" is what makes
     * loadPendingSyncBatch report this id as deleted.
     */
    fun deleteTask(id: String) {
        completionDao.deleteAllForTask(id)
        taskDao.deleteById(id)
        syncTombstoneDao.upsert(SyncTombstoneEntity("task:$id", "task", id))
    }

    /**
     * Only task rows are removed. Completions stay, and no tombstones are written, so these
     * deletes never appear in a sync batch.
     */
    fun deleteAllTasks() {
        taskDao.deleteAll()
    }

    /**
     * Matches on the date's ISO string (yyyy-MM-dd), the same form setTaskCompleted stores.
     */
    fun loadCompletionsForDate(date: LocalDate): Set<String> =
        completionDao.getCompletedTaskIds(date.toString()).toSet()

    /**
     * Groups every completion by date string. For example, rows (a, d1), (b, d1), (a, d2) give
     * {d1: {a, b}, d2: {a}}.
     */
    fun loadAllCompletions(): Map<String, Set<String>> =
        completionDao.getAll()
            .groupBy({ it.date }, { it.taskId })
            .mapValues { it.value.toSet() }

    /**
     * The DAO returns one count per stored type name between the two ISO date strings. A name that
     * is no longer a TaskType constant makes valueOf throw; runCatching turns that into null, and
     * mapNotNull drops the row instead of failing the whole load.
     */
    fun loadTaskTypeCompletionCounts(startDate: LocalDate, endDate: LocalDate): Map<TaskType, Int> =
        completionDao.getTaskTypeCountsBetween(
            startDate.toString(),
            endDate.toString()
        ).mapNotNull { row ->
            val taskType = runCatching { TaskType.valueOf(row.type) }.getOrNull()
            taskType?.let { it to row.count }
        }.toMap()

    fun loadUserState(): UserStateEntity? = userStateDao.get()

    /**
     * Replaces the whole row. Every plain argument overwrites, so a null token or avatarUrl clears
     * the stored one. Quote fields fall back one by one to the stored values, so passing no
     * dailyQuote keeps the current quote. A null syncStatus keeps the stored status, or gives
     * "pending" when no row exists yet.
     */
    fun saveUserState(
        token: String?,
        userName: String,
        userRole: String,
        avatarIdx: Int,
        points: Int,
        streak: Int,
        lastCheckIn: LocalDate?,
        avatarUrl: String? = null,
        totalPoints: Int = 0,
        dailyQuote: DailyQuote? = null,
        syncStatus: String? = null
    ) {
        // Read before the save so the quote fields and sync status above have something to fall
        // back to.
        val existing = userStateDao.get()
        userStateDao.save(
            UserStateEntity(
            token = token,
            userName = userName,
            userRole = userRole,
            avatarIdx = avatarIdx,
            points = points,
            streak = streak,
            lastCheckIn = lastCheckIn?.toString(),
            avatarUrl = avatarUrl,
            totalPoints = totalPoints,
            quoteDate = dailyQuote?.date?.toString() ?: existing?.quoteDate,
            quoteTitle = dailyQuote?.title ?: existing?.quoteTitle,
            quoteContent = dailyQuote?.content ?: existing?.quoteContent,
            quotePinyin = dailyQuote?.pinyin ?: existing?.quotePinyin,
            quoteSentiment = dailyQuote?.sentiment ?: existing?.quoteSentiment,
            quoteCharacterBreakdown = dailyQuote?.characterBreakdown ?: existing?.quoteCharacterBreakdown,
            quoteExplanation = dailyQuote?.explanation ?: existing?.quoteExplanation,
            quoteExample = dailyQuote?.example ?: existing?.quoteExample,
            quoteSource = dailyQuote?.source ?: existing?.quoteSource,
            quoteDetail = dailyQuote?.detail ?: existing?.quoteDetail,
            quoteImageUrl = dailyQuote?.imageUrl ?: existing?.quoteImageUrl,
            quoteSourceModel = dailyQuote?.sourceModel ?: existing?.quoteSourceModel,
            syncStatus = syncStatus ?: existing?.syncStatus ?: "pending"
        )
        )
    }

    fun clearUserState() {
        userStateDao.clear()
    }

    fun loadDailyQuote(date: LocalDate): DailyQuote? = dailyQuoteDao.getByDate(date.toString())?.toModel()

    fun saveDailyQuote(quote: DailyQuote) {
        dailyQuoteDao.upsert(quote.toEntity())
    }

    /**
     * Subjects and institutions share the category table and are told apart only by the type
     * string.
     */
    fun loadSubjects(): List<Subject> = categoryDao.getAllByType("subject").map { it.toSubjectModel() }

    fun saveSubjects(subjects: List<Subject>) {
        categoryDao.upsertAll(subjects.map { it.toSubjectEntity() })
    }

    /**
     * Deletes by id alone, with no check on the type, so an institution id given here is removed
     * as well.
     */
    fun deleteSubject(id: String) {
        categoryDao.deleteById(id)
    }

    fun loadInstitutions(): List<Institution> = categoryDao.getAllByType("institution").map { it.toInstitutionModel() }

    fun saveInstitutions(institutions: List<Institution>) {
        categoryDao.upsertAll(institutions.map { it.toInstitutionEntity() })
    }

    fun deleteInstitution(id: String) {
        categoryDao.deleteById(id)
    }

    fun loadWishes(): List<Wish> = wishDao.getAll().map { it.toModel() }

    /**
     * List position becomes sortOrder, so [x, y] stores x at 0 and y at 1. Wishes missing from the
     * list are left in place, not deleted.
     */
    fun saveWishes(wishes: List<Wish>, syncStatus: String = "pending") {
        wishDao.upsertAll(wishes.mapIndexed { index, wish -> wish.toEntity(index, syncStatus) })
    }

    /**
     * Unlike saveWishes, the caller supplies the sort position.
     */
    fun saveWish(wish: Wish, sortOrder: Int, syncStatus: String = "pending") {
        wishDao.upsert(wish.toEntity(sortOrder, syncStatus))
    }

    /**
     * Like deleteTask, a tombstone of type "wish" carries the delete into the next batch.
     */
    fun deleteWish(id: String) {
        wishDao.deleteById(id)
        syncTombstoneDao.upsert(SyncTombstoneEntity("wish:$id", "wish", id))
    }

    /**
     * Builds the upload batch from what is stored now. With no user-state row the flag is still
     * true, because null is never "synced". Each task carries all its completion dates in sorted
     * order, and the deleted ids come from tombstones only: a soft-deleted row is not sent as an
     * upsert, since marking it synced would bring it back.
     */
    override fun loadPendingSyncBatch(): PendingSyncBatch {
        val userState = userStateDao.get()
        // Completions are grouped by task once, so each pending task's dates come from a map
        // lookup instead of a query per task.
        val completionsByTaskId = completionDao.getAll().groupBy({ it.taskId }, { it.date })

        return PendingSyncBatch(
            userStateDirty = userState?.syncStatus != "synced",
            userState = userState?.toSyncPayload(),
            tasks = taskDao.getPendingSync().filter { it.syncStatus != "deleted" }.map { task ->
                task.toSyncPayload(completionsByTaskId[task.id].orEmpty().sorted())
            },
            deletedTaskIds = syncTombstoneDao.getByType("task").map { it.entityId },
            wishes = wishDao.getPendingSync().filter { it.syncStatus != "deleted" }.map { it.toSyncPayload() },
            deletedWishIds = syncTombstoneDao.getByType("wish").map { it.entityId }
        )
    }

    /**
     * Clears only what the given batch carried, and of that only what is still stored as it was
     * sent: a row written again while the push was under way stays pending, so the next push
     * carries it. Tombstones are removed only after a successful sync, so failed deletes are sent
     * again next time.
     */
    override fun markSyncSucceeded(batch: PendingSyncBatch) {
        // One transaction, so no write lands between the comparison and the mark.
        db.runInTransaction {
            // Rebuilds the batch from the rows as they are now. A pushed item counts as unchanged
            // only if it equals (==) the rebuilt one. A task's payload includes its completion
            // dates, so toggling a completion during the push leaves that task pending.
            val stored = loadPendingSyncBatch()
            // When the pushed batch did not carry a dirty user state, nothing about it was
            // uploaded, so it is not marked.
            if (batch.userStateDirty && stored.userState == batch.userState) {
                userStateDao.markSynced()
            }
            val tasks = batch.tasks.filter { it in stored.tasks }
            if (tasks.isNotEmpty()) {
                taskDao.markSynced(tasks.map { it.id })
            }
            val wishes = batch.wishes.filter { it in stored.wishes }
            if (wishes.isNotEmpty()) {
                wishDao.markSynced(wishes.map { it.id })
            }
            // Only the ids carried in the batch are removed. Tombstones written during the push
            // stay for the next one.
            if (batch.deletedTaskIds.isNotEmpty()) {
                syncTombstoneDao.deleteByTypeAndIds("task", batch.deletedTaskIds)
            }
            if (batch.deletedWishIds.isNotEmpty()) {
                syncTombstoneDao.deleteByTypeAndIds("wish", batch.deletedWishIds)
            }
        }
    }
}

// ---- Task ----

internal fun TaskEntity.toStudyTask(): StudyTask = StudyTask(
    id = id,
    type = TaskType.valueOf(type),
    title = title,
    subject = subject,
    est = est,
    completedToday = completedDate != null,
    deadline = deadline?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
    startTime = startTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() },
    endTime = endTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() },
    streak = streak.takeIf { it > 0 },
    freq = freq?.let { runCatching { TaskFreq.valueOf(it) }.getOrNull() },
    dow = dow?.split(",")?.mapNotNull { s -> runCatching { DayOfWeek.valueOf(s) }.getOrNull() }?.toSet()?.takeIf { it.isNotEmpty() },
    institution = institution,
    periodStart = periodStart?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
    periodEnd = periodEnd?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
)

/**
 * Inverse of toStudyTask. completedToday becomes the device's current date, so a completed task is
 * stamped with the day it is saved. A null streak is stored as 0 and read back as null through
 * takeIf. dow {MONDAY, FRIDAY} is stored as "MONDAY,FRIDAY", and an empty set is stored as null.
 */
internal fun StudyTask.toEntity(syncStatus: String = SYNC_PENDING): TaskEntity = TaskEntity(
    id = id,
    type = type.name,
    title = title,
    subject = subject,
    est = est,
    completedDate = if (completedToday) LocalDate.now().toString() else null,
    deadline = deadline?.toString(),
    startTime = startTime?.toString(),
    endTime = endTime?.toString(),
    streak = streak ?: 0,
    freq = freq?.name,
    dow = dow?.joinToString(",") { it.name }?.takeIf { it.isNotEmpty() },
    institution = institution,
    periodStart = periodStart?.toString(),
    periodEnd = periodEnd?.toString(),
    syncStatus = syncStatus,
)

// ---- Wish ----

private fun WishEntity.toModel(): Wish = Wish(
    id = id,
    name = name,
    cost = cost,
    status = status,
)

/**
 * Wishes converted without a position get sortOrder 0.
 */
internal fun Wish.toEntity(sortOrder: Int = 0, syncStatus: String = SYNC_PENDING): WishEntity = WishEntity(
    id = id,
    name = name,
    cost = cost,
    status = status,
    sortOrder = sortOrder,
    syncStatus = syncStatus,
)

// ---- Sync payloads ----

private fun UserStateEntity.toSyncPayload() = SyncUserStatePayload(
    points = points,
    totalPoints = totalPoints,
    streak = streak,
    lastCheckIn = lastCheckIn,
)

/**
 * sortOrder is sent too, so the server receives the order the list was saved in.
 */
private fun WishEntity.toSyncPayload() = SyncWishPayload(
    id = id,
    name = name,
    cost = cost,
    status = status,
    sortOrder = sortOrder,
)

/**
 * The type and freq names are lowercased for the payload, while dow stays the comma-joined enum
 * names. completionDates are sent as the caller passes them, which loadPendingSyncBatch sorts.
 */
internal fun TaskEntity.toSyncPayload(completionDates: List<String>) = SyncTaskPayload(
    id = id,
    type = type.lowercase(),
    title = title,
    subject = subject,
    est = est,
    deadline = deadline,
    startTime = startTime,
    endTime = endTime,
    streak = streak,
    freq = freq?.lowercase(),
    dow = dow,
    institution = institution,
    periodStart = periodStart,
    periodEnd = periodEnd,
    completionDates = completionDates,
)

// ---- Category <-> Subject / Institution ----

internal fun CategoryEntity.toSubjectModel(): Subject = Subject(
    id = id,
    key = subjectKeyForName(name),
    label = name,
    colorHex = color,
)

/**
 * The key is not stored. On load it is rebuilt from the label by subjectKeyForName, so renaming a
 * subject also changes its key.
 */
internal fun Subject.toSubjectEntity(): CategoryEntity = CategoryEntity(
    id = id,
    name = label,
    color = colorHex,
    type = CATEGORY_TYPE_SUBJECT,
)

/**
 * Institutions have no key; only id, label and colour round-trip through the category row.
 */
internal fun CategoryEntity.toInstitutionModel(): Institution = Institution(
    id = id,
    label = name,
    colorHex = color,
)

/**
 * Stored with the "institution" type, the same string loadInstitutions filters on.
 */
internal fun Institution.toInstitutionEntity(): CategoryEntity = CategoryEntity(
    id = id,
    name = label,
    color = colorHex,
    type = CATEGORY_TYPE_INSTITUTION,
)

/** Maps the built-in Chinese subject names to stable keys; any other name is lowercased. */
private fun subjectKeyForName(name: String): String = when (name) {
    "英语" -> "english"
    "理综" -> "science"
    "数学" -> "math"
    "语文" -> "chinese"
    "历史" -> "history"
    else -> name.lowercase()
}

// ---- Daily sentence ----

private fun DailyQuoteEntity.toModel(): DailyQuote = DailyQuote(
    date = LocalDate.parse(quoteDate),
    title = title,
    content = content,
    pinyin = pinyin,
    sentiment = sentiment,
    characterBreakdown = characterBreakdown,
    explanation = explanation,
    example = example,
    source = source,
    detail = detail,
    imageUrl = imageUrl,
    sourceModel = sourceModel,
)

/**
 * Stored under the date's ISO string, the value loadDailyQuote looks up and toModel parses back
 * with LocalDate.parse.
 */
internal fun DailyQuote.toEntity(): DailyQuoteEntity = DailyQuoteEntity(
    quoteDate = date.toString(),
    title = title,
    content = content,
    pinyin = pinyin,
    sentiment = sentiment,
    characterBreakdown = characterBreakdown,
    explanation = explanation,
    example = example,
    source = source,
    detail = detail,
    imageUrl = imageUrl,
    sourceModel = sourceModel,
)

/**
 * The mapping defaults use this value; LocalRepository writes the same "pending" as a literal.
 */
private const val SYNC_PENDING = "pending"
/**
 * Equals the literal loadPendingSyncBatch compares the user-state status against.
 */
private const val SYNCED = "synced"
/**
 * Equal to the tombstone type strings used in deleteTask and loadPendingSyncBatch.
 */
private const val ENTITY_TYPE_TASK = "task"
private const val ENTITY_TYPE_WISH = "wish"
/**
 * These must equal the strings loadSubjects and loadInstitutions filter on, or saved categories
 * would not be found again.
 */
private const val CATEGORY_TYPE_SUBJECT = "subject"
private const val CATEGORY_TYPE_INSTITUTION = "institution"
