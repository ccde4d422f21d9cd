package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.Wish
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.ScInk3
import com.pelnolin.allen.study.champ.ui.theme.ScJade

/** How far the current points go towards the next wish; progress runs from 0 to 1. */
@Composable
internal fun PointsProgressCard(viewModel: AppViewModel, nextWish: Wish, progress: Float) {
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("下一个愿望：${nextWish.name}", color = ScInk, style = MaterialTheme.typography.titleMedium)
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = ScJade)
            val missing = nextWish.cost - viewModel.points
            Text(
                text = if (missing > 0) "还差 $missing 积分" else "积分已足够，可以兑换",
                color = ScInk3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
