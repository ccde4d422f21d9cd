package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.TestTags
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.ScInk3
import com.pelnolin.allen.study.champ.ui.theme.ScJade
import com.pelnolin.allen.study.champ.ui.theme.ScSky

/** Name, avatar, points, streak and the daily check-in. */
@Composable
internal fun ProfileHeroCard(viewModel: AppViewModel) {
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Logged out, the name reads "点击登录" and a tap opens the login.
            Row(
                modifier = Modifier.clickable { viewModel.openProfileEntry() },
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProfileAvatar(viewModel, 56.dp)
                Column(Modifier.weight(1f)) {
                    Text(viewModel.userName, color = ScInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text("已连续打卡 ${viewModel.streak} 天", color = ScInk3, style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("积分", color = ScInk3, style = MaterialTheme.typography.bodySmall)
                    Text(
                        text = viewModel.points.toString(),
                        modifier = Modifier.testTag(TestTags.PROFILE_POINTS_VALUE),
                        color = ScInk,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Text("累计 ${viewModel.totalPoints}", color = ScInk3, style = MaterialTheme.typography.bodySmall)
                }
                // Stays clickable after a check-in, so the view model can refuse a second one.
                Button(
                    onClick = { viewModel.checkIn() },
                    modifier = Modifier.testTag(TestTags.CHECK_IN_BUTTON),
                    colors = ButtonDefaults.buttonColors(containerColor = if (viewModel.checkedInToday) ScInk3 else ScJade),
                ) {
                    Text(if (viewModel.checkedInToday) "今日已打卡" else "打卡")
                }
            }
        }
    }
}

/** The downloaded avatar, or a plain circle with the name's first character. */
@Composable
internal fun ProfileAvatar(viewModel: AppViewModel, size: Dp, modifier: Modifier = Modifier) {
    val bitmap = viewModel.avatarBitmap
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(ScSky),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(size))
        } else {
            Text(viewModel.userName.take(1), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
