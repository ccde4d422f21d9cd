package com.pelnolin.allen.study.champ.db

import com.pelnolin.allen.study.champ.db.entity.CategoryEntity
import com.pelnolin.allen.study.champ.db.entity.DailyQuoteEntity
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
import com.pelnolin.allen.study.champ.sync.SyncTaskPayload
import com.pelnolin.allen.study.champ.sync.SyncUserStatePayload
import com.pelnolin.allen.study.champ.sync.SyncWishPayload
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime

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
 * Writing completedToday stores the current local date, but reading back treats any non-null
 * completedDate as completed. A null streak is stored as 0 and read back as null; an empty dow set
 * is stored as null. New rows default to pending sync.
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
 * The Wish model carries no ordering, so callers must pass the list position or every row gets
 * sortOrder 0.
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

private fun WishEntity.toSyncPayload() = SyncWishPayload(
    id = id,
    name = name,
    cost = cost,
    status = status,
    sortOrder = sortOrder,
)

/**
 * Type and freq are sent as lowercased enum names, while the entity keeps the names as
 * TaskType.valueOf and TaskFreq.valueOf read them. Streak goes out as the stored integer, so 0 is
 * sent rather than null.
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
 * Subjects and institutions share CategoryEntity and are told apart only by categoryType.
 */
internal fun Subject.toSubjectEntity(): CategoryEntity = CategoryEntity(
    id = id,
    name = label,
    color = colorHex,
    categoryType = CATEGORY_TYPE_SUBJECT,
)

/**
 * categoryType is not checked here, so callers must filter rows to institutions first.
 */
internal fun CategoryEntity.toInstitutionModel(): Institution = Institution(
    id = id,
    label = name,
    colorHex = color,
)

internal fun Institution.toInstitutionEntity(): CategoryEntity = CategoryEntity(
    id = id,
    name = label,
    color = colorHex,
    categoryType = CATEGORY_TYPE_INSTITUTION,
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
 * The date is stored as its ISO text, and DailyQuoteEntity.toModel parses it with LocalDate.parse
 * without catching errors, so this text form must be kept.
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
 * These strings are persisted in rows, so changing a value leaves existing rows unmatched.
 */
private const val SYNC_PENDING = "pending"
private const val SYNCED = "synced"
private const val ENTITY_TYPE_TASK = "task"
private const val ENTITY_TYPE_WISH = "wish"
private const val CATEGORY_TYPE_SUBJECT = "subject"
private const val CATEGORY_TYPE_INSTITUTION = "institution"
