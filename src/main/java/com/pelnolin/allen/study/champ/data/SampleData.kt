/*
 * Holds fixed in-memory content: one DailyQuote, four StudyTask entries, an opening agent
 * greeting, and a keyword-driven responder that turns user text into an AgentSuggestion.
 * fakeAgentSuggestion tries its cases in a fixed order (blank input, planning words, a
 * comma-separated batch, a single add intent, then a fallback) and returns at the first match. The
 * private infer helpers derive fields only from which keywords appear. The quote and task dates
 * come from LocalDate.now() once, when the object is first initialized.
 */
package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.AgentSuggestion
import com.pelnolin.allen.study.champ.model.DailyQuote
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime

object SampleData {
    val quote = DailyQuote(
        date = LocalDate.now(),
        title = "高频成语",
        content = "屡见不鲜",
        pinyin = "[ lǚ jiàn bù xiān ]",
        sentiment = "中性",
        characterBreakdown = "屡：多次；见：看到；不：不；鲜：少、新奇。",
        explanation = "形容某件事经常见到，并不新奇。放在学习里，常用于说明某类错误、现象或做法非常常见。",
        example = "像这种审题不清导致丢分的情况，在月考后分析试卷时屡见不鲜。",
        source = "常用于现代汉语表达",
        detail = "形容某件事经常见到，并不新奇。放在学习里，常用于说明某类错误、现象或做法非常常见。",
        imageUrl = "https://assets.example/daily-quote/default.jpg",
        sourceModel = "sample"
    )

    /**
     * The course entry's dow is the weekday current at initialization, so it matches that day.
     */
    val tasks = listOf(
        StudyTask("todo-math-1", TaskType.TODO, "完成数学练习题", "数学", 30, false, LocalDate.now()),
        StudyTask("todo-chinese-1", TaskType.TODO, "背诵语文古诗", "语文", 20, false, LocalDate.now().plusDays(1)),
        StudyTask("habit-english-1", TaskType.HABIT, "每日英语口语练习", "英语", 15, false, startTime = LocalTime.of(7, 30), streak = 6, freq = TaskFreq.DAILY),
        StudyTask("course-english-1", TaskType.COURSE, "英语听力练习", "英语", 45, false, startTime = LocalTime.of(19, 0), endTime = LocalTime.of(19, 45), dow = setOf(LocalDate.now().dayOfWeek), institution = "新东方")
    )

    val initialAgentMessages = listOf(
        "你好！我是学霸助手，可以帮你添加任务、查看报告、制定学习计划。"
    )

    fun fakeAgentSuggestion(text: String): AgentSuggestion {
        val clean = text.trim()
        // Whitespace-only input yields a prompt with no tasks.
        if (clean.isBlank()) return AgentSuggestion("我还没有收到内容。")
        val planKeywords = listOf("规划", "计划", "提分", "安排", "复习")
        // This is checked before the batch split, so "复习数学,英语" returns the fixed three-task plan,
        // not two batch tasks.
        if (planKeywords.any { keyword -> keyword in clean }) {
            return AgentSuggestion(
                reply = "我先按稳妥提效的节奏给你整理了 3 个建议任务，你可以勾选其中需要的再添加。",
                addedTasks = listOf(
                    StudyTask(type = TaskType.TODO, title = "数学错题回顾", subject = "数学", est = 30, deadline = LocalDate.now().plusDays(1)),
                    StudyTask(type = TaskType.TODO, title = "英语阅读精练", subject = "英语", est = 25, deadline = LocalDate.now().plusDays(1)),
                    StudyTask(type = TaskType.HABIT, title = "晚间知识复盘", subject = "理综", est = 15, startTime = LocalTime.of(21, 0), freq = TaskFreq.WEEKDAY)
                )
            )
        }
        // Full-width and enumeration commas become ASCII commas, and empty pieces are dropped;
        // "数学30分钟、英语课" gives two parts.
        val batchParts = clean.replace("，", ",").replace("、", ",").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // A single part falls through to the intent check.
        if (batchParts.size > 1) {
            // Each id combines position and the part's hashCode; "英语课" becomes a COURSE in 英语
            // lasting 45 minutes, and any part with 每周 gets Monday and Wednesday.
            val suggestions = batchParts.mapIndexed { index, part ->
                StudyTask(
                    id = "batch-$index-${part.hashCode()}",
                    type = if ("课" in part) TaskType.COURSE else TaskType.TODO,
                    title = part.removePrefix("添加").removePrefix("帮我").trim(),
                    subject = inferSubject(part),
                    est = inferDuration(part),
                    deadline = if ("明天" in part) LocalDate.now().plusDays(1) else LocalDate.now(),
                    startTime = inferStartTime(part),
                    dow = if ("每周" in part) setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY) else null
                )
            }
            return AgentSuggestion(
                "我整理出了 ${suggestions.size} 个待添加任务，先勾选你要的那几个即可。",
                suggestions
            )
        }
        val intentKeywords = listOf("添加", "安排", "有个", "有一节", "帮我记", "加入")
        // This is reached only for unsplit text, and the whole string feeds every infer helper.
        if (intentKeywords.any { keyword -> keyword in clean }) {
            val title = inferTitle(clean)
            val subject = inferSubject(clean)
            val duration = inferDuration(clean)
            // Only 明天 moves the date; 今晚 and all other text give today.
            val date = when {
                "明天" in clean -> LocalDate.now().plusDays(1)
                "今晚" in clean -> LocalDate.now()
                else -> LocalDate.now()
            }
            val start = inferStartTime(clean)
            // 每天 sets DAILY and all seven weekdays; 工作日 sets WEEKDAY with no dow.
            val suggestion = StudyTask(
                type = if ("课" in clean) TaskType.COURSE else TaskType.TODO,
                title = title,
                subject = subject,
                est = duration,
                deadline = date,
                startTime = start,
                freq = if ("每天" in clean) TaskFreq.DAILY else if ("工作日" in clean) TaskFreq.WEEKDAY else null,
                dow = if ("每天" in clean) DayOfWeek.entries.toSet() else null
            )
            return AgentSuggestion("我已按你的描述整理出待添加任务，确认后会加入任务列表。", listOf(suggestion))
        }
        // Text matching no rule gets usage hints and no tasks.
        return AgentSuggestion("我可以帮你添加任务、做学习规划，或者把课表整理成待确认任务。你也可以直接说“明天有个数学课”或“帮我规划这周复习”。")
    }

    /**
     * Strips each keyword wherever it occurs, not only at the start; if nothing remains, the title
     * is 新任务.
     */
    private fun inferTitle(raw: String): String = raw
        .replace("帮我", "")
        .replace("添加", "")
        .replace("安排", "")
        .replace("有个", "")
        .replace("有一节", "")
        .replace("加入", "")
        .trim()
        .ifBlank { "新任务" }

    /**
     * The first listed subject found wins, so "数学和英语" maps to 数学; text naming none of them maps to
     * 理综.
     */
    private fun inferSubject(raw: String): String = when {
        "数学" in raw -> "数学"
        "语文" in raw -> "语文"
        "英语" in raw -> "英语"
        "历史" in raw -> "历史"
        else -> "理综"
    }

    private fun inferDuration(raw: String): Int {
        // Takes the first one-to-three-digit number before 分钟, allowing spaces between them: "练习
        // 20 分钟" gives 20; otherwise courses default to 45 and the rest to 30.
        Regex("(\\d{1,3})\\s*分钟").find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        return if ("课" in raw) 45 else 30
    }

    /**
     * Checked in order, so text with both 早上 and 晚上 starts at 8:00; no time word gives null.
     */
    private fun inferStartTime(raw: String): LocalTime? = when {
        "早上" in raw -> LocalTime.of(8, 0)
        "下午" in raw -> LocalTime.of(15, 0)
        "晚上" in raw || "今晚" in raw -> LocalTime.of(19, 30)
        else -> null
    }
}
