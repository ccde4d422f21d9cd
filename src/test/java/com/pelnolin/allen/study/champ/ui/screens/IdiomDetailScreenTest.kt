/*
 * Starts MainActivity on a freshly reset database and checks that tapping the seeded quote's row
 * opens a detail view showing each of the quote's non-empty fields. The RuleChain makes sure the
 * reset finishes before the compose rule launches the activity.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelnolin.allen.study.champ.MainActivity
import com.pelnolin.allen.study.champ.data.SampleData
import com.pelnolin.allen.study.champ.db.AppDatabase
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class IdiomDetailScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // Logged out, the quote is the one the fresh database is seeded with.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // As the outer rule, this runs before the activity starts, so the app opens on a newly
        // created database.
        override fun before() = AppDatabase.resetInstanceForTesting()
    }).around(compose)

    @Test
    fun quoteRowOpensTheDetailWithTheQuoteFields() {
        val quote = SampleData.quote
        // The row may show either the quote's content or its title, so a node with either one
        // counts as a match.
        val row = hasText(quote.content) or hasText(quote.title)
        // The quote arrives from the database after launch, so the test waits for it before
        // clicking.
        compose.waitUntil(5_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(row).onFirst().performClick()

        // listOfNotNull drops the absent fields and the filter drops blank ones, so only fields
        // that have text are checked.
        listOfNotNull(quote.title, quote.content, quote.pinyin, quote.explanation, quote.example, quote.source)
            .filter { it.isNotBlank() }
            .forEach {
                // Scrolling first brings fields below the fold into view. onFirst is used because
                // the same text may appear in more than one node, such as the title.
                compose.onNode(hasScrollAction()).performScrollToNode(hasText(it))
                compose.onAllNodesWithText(it).onFirst().assertIsDisplayed()
            }
    }
}
