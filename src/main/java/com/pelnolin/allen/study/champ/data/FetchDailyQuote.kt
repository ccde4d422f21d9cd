package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.data.RemoteApi.optNullableString
import com.pelnolin.allen.study.champ.model.DailyQuote
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Blank, missing or JSON null optional fields become null. Such an idiom falls back to the required
 * quote field. Missing quote_date, title or quote throws, and quote_date must parse as ISO
 * yyyy-MM-dd.
 */
suspend fun fetchDailyQuote(token: String?): DailyQuote = withContext(Dispatchers.IO) {
    parseDailyQuote(RemoteApi.request("/daily-quote", "GET", token))
}

internal fun parseDailyQuote(json: JSONObject): DailyQuote =
    DailyQuote(
        LocalDate.parse(json.getString("quote_date")),
        json.getString("title"),
        json.optNullableString("idiom") ?: json.getString("quote"),
        json.optNullableString("pinyin"),
        json.optNullableString("sentiment"),
        json.optNullableString("character_breakdown"),
        json.optNullableString("explanation"),
        json.optNullableString("example"),
        json.optNullableString("source"),
        json.optNullableString("detail"),
        json.optNullableString("image_url"),
        json.optNullableString("source_model"),
    )
