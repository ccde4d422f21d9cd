package com.pelnolin.allen.study.champ.db

import android.content.Context
import com.pelnolin.allen.study.champ.db.entity.CompletionEntity
import com.pelnolin.allen.study.champ.db.entity.SyncTombstoneEntity
import com.pelnolin.allen.study.champ.db.entity.UserStateEntity
import com.pelnolin.allen.study.champ.model.DailyQuote
import com.pelnolin.allen.study.champ.model.Institution
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.Subject
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.model.Wish
import com.pelnolin.allen.study.champ.sync.LocalSyncStore
import com.pelnolin.allen.study.champ.sync.PendingSyncBatch
import java.time.LocalDate

class LocalRepository(
    context: Context,
    db: AppDatabase = AppDatabase.getInstance(context)
) : LocalSyncStore {

    private val taskDao = db.taskDao()
    private val userStateDao = db.userStateDao()
    private val categoryDao = db.categoryDao()
    private val completionDao = db.completionDao()
    private val wishDao = db.wishDao()
    private val dailyQuoteDao = db.dailyQuoteDao()
    private val syncTombstoneDao = db.syncTombstoneDao()

    fun loadTasks(): List<StudyTask> = taskDao.getAll().map { it.toStudyTask() }

    fun saveTasks(tasks: List<StudyTask>, syncStatus: String = "pending") {
        taskDao.upsertAll(tasks.map { it.toEntity(syncStatus) })
    }

    fun saveTask(task: StudyTask, syncStatus: String = "pending") {
        taskDao.upsert(task.toEntity(syncStatus))
    }

    /**
     * Completion is kept in two places, the per-date completion table and the task's
     * completedDate. Unchecking clears completedDate whatever date it held.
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

    fun deleteTask(id: String) {
        // Completion rows are removed along with the task, so loadPendingSyncBatch no longer finds
        // dates for it.
        completionDao.deleteAllForTask(id)
        taskDao.deleteById(id)
        // The key is prefixed with the type so that a task and a wish with the same id get
        // separate tombstones. Because this is an upsert, deleting twice leaves one row.
        syncTombstoneDao.upsert(SyncTombstoneEntity("task:$id", "task", id))
    }

    fun deleteAllTasks() {
        taskDao.deleteAll()
    }

    fun loadCompletionsForDate(date: LocalDate): Set<String> =
        completionDao.getCompletedTaskIds(date.toString()).toSet()

    fun loadAllCompletions(): Map<String, Set<String>> =
        completionDao.getAll()
            .groupBy({ it.date }, { it.taskId })
            .mapValues { it.value.toSet() }

    /**
     * Rows whose type is not a TaskType name are dropped instead of failing the whole call.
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
        // The existing row is read first so that a null dailyQuote, or a null field inside it,
        // keeps the stored quote value. A null syncStatus keeps the stored status, or "pending"
        // when there is no row yet.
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

    fun loadSubjects(): List<Subject> = categoryDao.getAllByType("subject").map { it.toSubjectModel() }

    fun saveSubjects(subjects: List<Subject>) {
        categoryDao.upsertAll(subjects.map { it.toSubjectEntity() })
    }

    /**
     * Subjects and institutions share one table, so this deletes by id whatever the type. No
     * tombstone is written.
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

    fun saveWishes(wishes: List<Wish>, syncStatus: String = "pending") {
        // The sort order comes from list position, so index 0 is stored as the first wish.
        wishDao.upsertAll(wishes.mapIndexed { index, wish -> wish.toEntity(index, syncStatus) })
    }

    fun saveWish(wish: Wish, sortOrder: Int, syncStatus: String = "pending") {
        wishDao.upsert(wish.toEntity(sortOrder, syncStatus))
    }

    fun deleteWish(id: String) {
        wishDao.deleteById(id)
        syncTombstoneDao.upsert(SyncTombstoneEntity("wish:$id", "wish", id))
    }

    /**
     * Builds the upload batch from what is stored now. With no user-state row the flag is still
     * true, because null is never "synced". Each task carries all its completion dates in sorted
     * order, and the deleted ids come from tombstones.
     */
    override fun loadPendingSyncBatch(): PendingSyncBatch {
        val userState = userStateDao.get()
        val completionsByTaskId = completionDao.getAll().groupBy({ it.taskId }, { it.date })

        return PendingSyncBatch(
            userStateDirty = userState?.syncStatus != "synced",
            userState = userState?.toSyncPayload(),
            tasks = taskDao.getPendingSync().map { task ->
                task.toSyncPayload(completionsByTaskId[task.id].orEmpty().sorted())
            },
            deletedTaskIds = syncTombstoneDao.getByType("task").map { it.entityId },
            wishes = wishDao.getPendingSync().map { it.toSyncPayload() },
            deletedWishIds = syncTombstoneDao.getByType("wish").map { it.entityId }
        )
    }

    /**
     * Clears only what the given batch carried, using its ids rather than a fresh query.
     * Tombstones are removed only after a successful sync, so failed deletes are sent again next
     * time.
     */
    override fun markSyncSucceeded(batch: PendingSyncBatch) {
        if (batch.userStateDirty) {
            userStateDao.markSynced()
        }
        if (batch.tasks.isNotEmpty()) {
            taskDao.markSynced(batch.tasks.map { it.id })
        }
        if (batch.wishes.isNotEmpty()) {
            wishDao.markSynced(batch.wishes.map { it.id })
        }
        if (batch.deletedTaskIds.isNotEmpty()) {
            syncTombstoneDao.deleteByTypeAndIds("task", batch.deletedTaskIds)
        }
        if (batch.deletedWishIds.isNotEmpty()) {
            syncTombstoneDao.deleteByTypeAndIds("wish", batch.deletedWishIds)
        }
    }
}
