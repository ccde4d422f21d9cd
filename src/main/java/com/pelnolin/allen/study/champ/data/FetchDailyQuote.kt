package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.DailyQuote
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Blank optional fields become null. A blank idiom falls back to the required quote field. Missing
 * quote_date, title or quote throws, and quote_date must parse as ISO yyyy-MM-dd.
 */
suspend fun fetchDailyQuote(token: String?): DailyQuote = withContext(Dispatchers.IO) {
    parseDailyQuote(RemoteApi.request("/daily-quote", "GET", token))
}

internal fun parseDailyQuote(json: JSONObject): DailyQuote =
    DailyQuote(
        LocalDate.parse(json.getString("quote_date")),
        json.getString("title"),
        json.optString("idiom").ifBlank { json.getString("quote") },
        json.optString("pinyin").ifBlank { null },
        json.optString("sentiment").ifBlank { null },
        json.optString("character_breakdown").ifBlank { null },
        json.optString("explanation").ifBlank { null },
        json.optString("example").ifBlank { null },
        json.optString("source").ifBlank { null },
        json.optString("detail").ifBlank { null },
        json.optString("image_url").ifBlank { null },
        json.optString("source_model").ifBlank { null },
    )
