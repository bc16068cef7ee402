/*
 * Draws a rounded banner for the release held in UpdateCheck.available, and draws nothing while
 * that value is null. The text column takes the spare width, and three buttons follow it. One
 * opens LuxApi.DOWNLOAD_URL in a viewer, one calls UpdateCheck.skip with the context, and one
 * calls UpdateCheck.dismiss. BannerBtn gives all three the same rounded box.
 */
package vn.torlavio.climate.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.torlavio.climate.net.LuxApi
import vn.torlavio.climate.net.UpdateCheck

/** Dải "Có bản cập nhật": hiện khi UpdateCheck báo có bản app mới. */
@Composable
fun UpdateBanner(skin: Skin, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // collectAsState recomposes the banner whenever UpdateCheck publishes or clears a release, so
    // skip and dismiss hide it without any local state.
    val rel by UpdateCheck.available.collectAsState()
    // Returning early from a composable emits nothing, so no empty row takes space when no update
    // is known.
    val r = rel ?: return
    Row(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(skin.pill)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text("Có bản app mới ${r.version}", color = skin.ink, fontSize = 16.sp,
                fontWeight = FontWeight.Medium)
            // Empty notes are left out rather than drawn as a blank line.
            if (r.notes.isNotEmpty()) Text(r.notes, color = skin.muted, fontSize = 13.sp)
        }
        BannerBtn("Tải về", skin.btnOn, Color.White) {
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when LocalContext is not an
            // Activity.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LuxApi.DOWNLOAD_URL))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        BannerBtn("Bỏ qua", skin.btnOff, skin.ink) { UpdateCheck.skip(ctx) }
        BannerBtn("✕", Color.Transparent, skin.muted) { UpdateCheck.dismiss() }
    }
}

@Composable
private fun BannerBtn(s: String, bg: Color, ink: Color, onClick: () -> Unit) {
    // clickable comes before padding, so taps anywhere in the 36 dp box, padding included, reach
    // onClick.
    Box(Modifier.height(36.dp).clip(RoundedCornerShape(10.dp)).background(bg)
        .clickable(onClick = onClick).padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(s, color = ink, fontSize = 14.sp)
    }
}
