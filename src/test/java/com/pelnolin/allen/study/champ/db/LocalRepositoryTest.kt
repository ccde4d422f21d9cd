/*
 * Tests LocalRepository over an in-memory Room database. The cases cover per-date completion
 * records, delete tombstones, building and clearing the pending sync batch, and
 * LocalSyncCoordinator pushing through a recording Gateway. JUnit makes a new instance for each
 * test, so each test starts from an empty database, which is closed after it. Two fixed dates, a
 * Monday and the following Tuesday, keep the completion results predictable.
 */
package com.pelnolin.allen.study.champ.db

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.model.Wish
import com.pelnolin.allen.study.champ.sync.LocalSyncCoordinator
import com.pelnolin.allen.study.champ.sync.LocalSyncRequest
import com.pelnolin.allen.study.champ.sync.RemoteSyncGateway
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Main-thread queries are allowed because the repository is called straight from the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repo = LocalRepository(context, db)
    /**
     * 2024-05-06 is a Monday.
     */
    private val monday = LocalDate.of(2024, 5, 6)
    private val tuesday = monday.plusDays(1)

    @After
    fun close() = db.close()

    /**
     * Each helper task uses its id as the title, with a fixed subject and a 30-minute estimate.
     */
    private fun saveTask(id: String, type: TaskType = TaskType.TODO) =
        repo.saveTask(StudyTask(id = id, type = type, title = id, subject = "数学", est = 30))

    /** Records what it is sent, or fails like a server that can't be reached. */
    private class Gateway(val fail: Boolean = false) : RemoteSyncGateway {
        val sent = mutableListOf<LocalSyncRequest>()
        override suspend fun syncLocalState(token: String, request: LocalSyncRequest) {
            // A failing gateway throws before recording anything, so sent stays empty.
            if (fail) throw IllegalStateException("请求失败")
            sent += request
        }
    }

    @Test
    fun completionIsKeptPerDate() {
        saveTask("a")
        saveTask("h", TaskType.HABIT)
        // a is completed on both days, h only on Tuesday, and then a's Monday completion is
        // removed again.
        repo.setTaskCompleted("a", monday, true)
        repo.setTaskCompleted("a", tuesday, true)
        repo.setTaskCompleted("h", tuesday, true)
        repo.setTaskCompleted("a", monday, false)

        // Unmarking removes the record, so Monday reads empty.
        assertEquals(emptySet<String>(), repo.loadCompletionsForDate(monday))
        assertEquals(setOf("a", "h"), repo.loadCompletionsForDate(tuesday))
        // Monday is absent from the map instead of mapping to an empty set.
        assertEquals(mapOf(tuesday.toString() to setOf("a", "h")), repo.loadAllCompletions())
        assertEquals(mapOf(TaskType.TODO to 1, TaskType.HABIT to 1), repo.loadTaskTypeCompletionCounts(monday, tuesday))
        // The Monday-only range finds nothing, since a's Monday completion was removed.
        assertEquals(emptyMap<TaskType, Int>(), repo.loadTaskTypeCompletionCounts(monday, monday))
    }

    @Test
    fun deleteHidesTheTaskAndLeavesOneTombstone() {
        saveTask("a")
        saveTask("b")
        repo.setTaskCompleted("a", monday, true)
        // Deleting the same task twice leaves a single tombstone id in the batch.
        repo.deleteTask("a")
        repo.deleteTask("a")
        // A wish may share a task's id, and its tombstone is kept in a separate list.
        repo.saveWish(Wish(id = "a", name = "看电影", cost = 50), 0)
        repo.deleteWish("a")

        assertEquals(listOf("b"), repo.loadTasks().map { it.id })
        // The deleted task's completion record disappears with it.
        assertEquals(emptyMap<String, Set<String>>(), repo.loadAllCompletions())
        assertTrue(repo.loadWishes().isEmpty())
        val batch = repo.loadPendingSyncBatch()
        assertEquals(listOf("a"), batch.deletedTaskIds)
        assertEquals(listOf("a"), batch.deletedWishIds)
        assertEquals(listOf("b"), batch.tasks.map { it.id })
        assertTrue(batch.wishes.isEmpty())
    }

    @Test
    fun syncPushesThePendingBatchOnceItSucceeds() = runBlocking {
        repo.saveUserState("t", "小明", "student", 0, points = 5, streak = 1, lastCheckIn = null)
        saveTask("a")
        saveTask("b")
        // Completions are recorded Tuesday first. The request below still lists Monday first.
        repo.setTaskCompleted("a", tuesday, true)
        repo.setTaskCompleted("a", monday, true)
        repo.saveWish(Wish(id = "w", name = "看电影", cost = 50), 0)
        repo.deleteTask("b")

        // Without a token, sync returns false and sends nothing.
        assertFalse(LocalSyncCoordinator(repo, Gateway()).sync(null))
        // A failing gateway's exception reaches the caller, and the batch stays pending, as the
        // next sync still sends it.
        assertThrows(IllegalStateException::class.java) { runBlocking { LocalSyncCoordinator(repo, Gateway(fail = true)).sync("t") } }
        val gateway = Gateway()
        assertTrue(LocalSyncCoordinator(repo, gateway).sync("t"))

        // single() checks that exactly one request was recorded by this gateway.
        val request = gateway.sent.single()
        assertEquals(5, request.userState?.points)
        assertEquals(listOf("a"), request.tasksUpsert.map { it.id })
        // The task type is sent in lower case.
        assertEquals("todo", request.tasksUpsert.single().type)
        assertEquals(listOf(monday.toString(), tuesday.toString()), request.tasksUpsert.single().completionDates)
        assertEquals(listOf("b"), request.deletedTaskIds)
        assertEquals(listOf("w"), request.wishesUpsert.map { it.id })
        assertTrue(repo.loadPendingSyncBatch().isEmpty)
        // With nothing pending, a second sync returns false.
        assertFalse(LocalSyncCoordinator(repo, gateway).sync("t"))
        // A task deleted before the sync stays deleted after it.
        assertEquals(listOf("a"), repo.loadTasks().map { it.id })
    }

    @Test
    fun markingSyncedClearsOnlyWhatTheBatchCarried() {
        saveTask("a")
        // This batch is read before b exists, so it holds only a.
        val batch = repo.loadPendingSyncBatch()
        saveTask("b")
        repo.deleteTask("b")
        // Only a is cleared. b's tombstone was created after the batch and stays pending.
        repo.markSyncSucceeded(batch)

        val next = repo.loadPendingSyncBatch()
        assertTrue(next.tasks.isEmpty())
        assertEquals(listOf("b"), next.deletedTaskIds)
        // With no user-state row the user state is never clean.
        assertTrue(next.userStateDirty)
    }

    @Test
    fun whatChangesWhileAPushIsUnderWayStaysForTheNextPush() {
        // The batch below captures points 5, tasks a and c, and wish w. The edits after it change
        // all of them before the batch is marked synced.
        repo.saveUserState("t", "小明", "student", 0, points = 5, streak = 1, lastCheckIn = null)
        saveTask("a")
        saveTask("c")
        repo.saveWish(Wish(id = "w", name = "看电影", cost = 50), 0)
        val batch = repo.loadPendingSyncBatch()
        repo.saveUserState("t", "小明", "student", 0, points = 15, streak = 1, lastCheckIn = null)
        repo.setTaskCompleted("a", monday, true)
        repo.deleteTask("c")
        repo.deleteWish("w")
        repo.markSyncSucceeded(batch)

        val next = repo.loadPendingSyncBatch()
        // The points change after the snapshot keeps the user state dirty, and the next batch
        // carries 15.
        assertTrue(next.userStateDirty)
        assertEquals(15, next.userState?.points)
        // a stays pending because its completion changed after the batch was read. c is absent
        // because it is now deleted.
        assertEquals(listOf("a"), next.tasks.map { it.id })
        // A deleted row stays hidden even when its id is marked synced.
        db.taskDao().markSynced(listOf("c"))
        db.wishDao().markSynced(listOf("w"))
        assertEquals(listOf("a"), repo.loadTasks().map { it.id })
        assertTrue(repo.loadWishes().isEmpty())
    }
}
