/*
 * Renders a live car-status screen in Compose with three parts: a header holding back and settings
 * pills and a data-freshness dot, a canvas drawing of the car seen from above, and two rows of
 * value tiles. CarView takes a MegaLive snapshot and a Skin. It passes both, along with a blink
 * value, to drawCar, which sizes every shape as a fraction of the canvas width and height. One
 * infinite transition drives the blink, and it is the only part of the drawing that animates. Pill
 * and Tile are small styled blocks reused by the header and tile rows.
 */
package vn.torlavio.climate.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.torlavio.climate.protocol.MegaLive

/** Top-down view of the car: doors, trunk, headlights, turn signals and cameras, plus drive and trip tiles. */
@Composable
fun CarView(live: MegaLive, skin: Skin, onBack: () -> Unit, onSettings: () -> Unit) {
    // Ramps from 0 to 1 over 420 ms and then back down, so an active turn arrow fades from
    // invisible to opaque and back about every 840 ms.
    val blink by rememberInfiniteTransition(label = "blink").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(420), RepeatMode.Reverse), label = "blink",
    )
    Column(
        Modifier.fillMaxSize().background(skin.bg).padding(16.dp),
    ) {
        // Header
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Pill("‹ Về", skin, onBack)
            Spacer(Modifier.width(10.dp))
            Text("Trạng thái xe", color = skin.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // RoundedCornerShape(50) rounds at 50 percent, which turns this 10 dp box into a dot:
            // green while live.fresh, faint otherwise.
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(50))
                .background(if (live.fresh) Color(0xFF3FBE6A) else skin.faint))
            Spacer(Modifier.width(6.dp))
            Text(
                if (live.fresh) "đang nhận dữ liệu xe" else "chưa có dữ liệu",
                color = skin.muted, fontSize = 13.sp,
            )
            Spacer(Modifier.width(10.dp))
            Pill("Cài đặt", skin, onSettings)
        }
        Spacer(Modifier.height(10.dp))

        // Car drawing
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // Height is matched first, so the canvas fills the available height and its width
            // becomes 0.62 of that when it fits. For example, 500 px tall gives 310 px wide, which
            // keeps the car's proportions fixed for drawCar.
            Canvas(Modifier.fillMaxHeight().aspectRatio(0.62f, matchHeightConstraintsFirst = true)) {
                drawCar(live, blink, skin)
            }
        }
        Spacer(Modifier.height(10.dp))

        // Speed / drive state tiles
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The gear letter is shown even when data is not fresh, unlike speed, which shows a
            // dash. The empty unit makes Tile skip its unit text.
            Tile("Số", live.gearLetter, "", skin, Modifier.weight(1f))
            Tile("Tốc độ", if (live.fresh) "${live.speed}" else "–", "km/h", skin, Modifier.weight(1f))
            // A null temperature shows a dash; otherwise one decimal is shown, e.g. 23.46 becomes
            // "23.5". String.format uses the default locale's decimal separator.
            Tile("Ngoài trời", live.outTemp?.let { "%.1f".format(it) } ?: "–", "°C", skin, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Tile("Tiêu hao TB", live.consumption?.let { "%.1f".format(it) } ?: "–", "L/100", skin, Modifier.weight(1f))
            // A negative average speed means no value and shows a dash, while zero shows "0".
            Tile("Tốc độ TB", live.avgSpeed.takeIf { it >= 0 }?.toString() ?: "–", "km/h", skin, Modifier.weight(1f))
            // Trip distance is rounded to whole kilometres, e.g. 12.6 becomes "13".
            Tile("Hành trình", live.tripKm?.let { "%.0f".format(it) } ?: "–", "km", skin, Modifier.weight(1f))
        }
    }
}

/**
 * The clip comes before the background and clickable, so the fill and the ripple stay inside the
 * rounded shape. Padding comes after clickable, so the whole pill is the touch target.
 */
@Composable
private fun Pill(label: String, skin: Skin, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(skin.pill)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    ) { Text(label, color = skin.ink, fontSize = 14.sp) }
}

/**
 * The caller's modifier goes first, so the row's weight(1f) sizes the tile before it is clipped
 * and filled.
 */
@Composable
private fun Tile(title: String, value: String, unit: String, skin: Skin, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(skin.pill).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = skin.muted, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = skin.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            // Skipping the spacer and unit text when unit is empty keeps a lone value centred.
            if (unit.isNotEmpty()) {
                Spacer(Modifier.width(3.dp))
                Text(unit, color = skin.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 3.dp))
            }
        }
    }
}

// ---------- drawing helpers ----------

private fun DrawScope.drawCar(live: MegaLive, blinkT: Float, skin: Skin) {
    // Every coordinate below is a fraction of W or H, so the drawing scales with the canvas.
    val W = size.width
    val H = size.height
    // body occupies central portion
    val bodyW = W * 0.56f
    // This centres the body and leaves a 5 percent margin top and bottom. For example, W=310 and
    // H=500 give bodyW 173.6, bodyX 68.2, bodyY 25, bodyH 450 and corner 48.6.
    val bodyX = (W - bodyW) / 2f
    val bodyY = H * 0.05f
    val bodyH = H * 0.90f
    val corner = bodyW * 0.28f
    val outline = if (skin.dark) Color(0xFF6B7280) else Color(0xFF9AA0A8)
    val glass = if (skin.dark) Color(0xFF2A3038) else Color(0xFFDDE3EA)

    // car body fill + outline
    val path = Path().apply {
        addRoundRect(RoundRect(Rect(bodyX, bodyY, bodyX + bodyW, bodyY + bodyH), CornerRadius(corner, corner)))
    }
    // The same path is filled first and then stroked, so the outline stays on top of the fill.
    drawPath(path, if (skin.dark) Color(0xFF191D22) else Color(0xFFF2F4F7))
    drawPath(path, outline, style = Stroke(width = W * 0.012f))
    // windows
    val inset = bodyW * 0.16f
    // Both windows are inset 16 percent of body width on each side. The front window spans 9 to 24
    // percent of body height and the rear window 76 to 90 percent.
    val gx = bodyX + inset
    val gr = bodyX + bodyW - inset
    drawRoundRectC(gx, bodyY + bodyH * 0.09f, gr, bodyY + bodyH * 0.24f, glass, bodyW * 0.06f)
    drawRoundRectC(gx, bodyY + bodyH * 0.76f, gr, bodyY + bodyH * 0.90f, glass, bodyW * 0.06f)

    // doors: left = FL top, RL bottom; right = FR top, RR bottom.
    val openColor = Color(0xFFE0483C)
    val closedColor = if (skin.dark) Color(0xFF32383F) else Color(0xFFC9CED5)
    val doorThick = bodyW * 0.12f
    val doorLen = bodyH * 0.18f
    // Each door is filled first and then outlined. The corner radius is 30 percent of its width
    // and the stroke is 12 percent.
    fun drawDoor(x: Float, y: Float, wd: Float, ht: Float, open: Boolean, openC: Color, shut: Color, outline: Color) {
        val r = wd * 0.3f
        drawRoundRect(if (open) openC else shut, Offset(x, y), Size(wd, ht), CornerRadius(r, r))
        drawRoundRect(outline, Offset(x, y), Size(wd, ht), CornerRadius(r, r), style = Stroke(width = wd * 0.12f))
    }
    // Left doors stick out 0.2 of doorThick past the body's left edge, and right doors end the
    // same distance past the right edge. Front doors start at 30 percent of body height and rear
    // doors at 52 percent. Each is 18 percent tall, which leaves a 4 percent gap between them.
    drawDoor(bodyX - doorThick * 0.2f, bodyY + bodyH * 0.30f, doorThick, doorLen, live.doorFL, openColor, closedColor, outline)   // FL
    drawDoor(bodyX - doorThick * 0.2f, bodyY + bodyH * 0.52f, doorThick, doorLen, live.doorRL, openColor, closedColor, outline)   // RL
    drawDoor(bodyX + bodyW - doorThick * 0.8f, bodyY + bodyH * 0.30f, doorThick, doorLen, live.doorFR, openColor, closedColor, outline) // FR
    drawDoor(bodyX + bodyW - doorThick * 0.8f, bodyY + bodyH * 0.52f, doorThick, doorLen, live.doorRR, openColor, closedColor, outline) // RR

    // trunk strip at rear (top of drawing when viewed from above = front hood; rear = bottom)
    drawRoundRectC(
        bodyX + corner, bodyY + bodyH * 0.92f,
        bodyX + bodyW * 0.72f, bodyY + bodyH * 0.985f,
        if (live.trunk) openColor else closedColor, bodyW * 0.03f,
    )

    // headlights at the front
    val head = if (live.headlight) Color(0xFFFCE37A) else closedColor
    // Both headlights sit in a band from 1.5 to 5 percent of body height. They are mirrored across
    // 10 to 32 and 68 to 90 percent of body width.
    val headTop = bodyY + bodyH * 0.015f
    val headBottom = bodyY + bodyH * 0.05f
    drawRoundRectC(bodyX + bodyW * 0.1f, headTop, bodyX + bodyW * 0.32f, headBottom, head, bodyW * 0.02f)
    drawRoundRectC(bodyX + bodyW * 0.68f, headTop, bodyX + bodyW * 0.9f, headBottom, head, bodyW * 0.02f)

    // turn signal arrows beside the body; an active side follows the blink animation
    fun drawArrow(center: Offset, s: Float, leftDir: Boolean, color: Color) {
        // dir flips the shape so that true points left. The tip sits 0.5s from the centre, the
        // head base is 0.1s past it and the shaft runs to 0.5s on the other side. That makes the
        // arrow s wide and 0.9s tall, with a shaft 0.36s thick.
        val dir = if (leftDir) 1f else -1f
        val dx = dir * s
        val tip = dx * 0.5f
        val neck = dx * 0.1f
        val headH = s * 0.45f
        val shaftH = s * 0.18f
        val arrowPath = Path().apply {
            moveTo(center.x - tip, center.y)
            lineTo(center.x + neck, center.y - headH)
            lineTo(center.x + neck, center.y - shaftH)
            lineTo(center.x + tip, center.y - shaftH)
            lineTo(center.x + tip, center.y + shaftH)
            lineTo(center.x + neck, center.y + shaftH)
            lineTo(center.x + neck, center.y + headH)
            close()
        }
        drawPath(arrowPath, color)
    }
    val arrow = W * 0.09f
    // An inactive arrow is drawn at 12 percent alpha so it stays faintly visible. An active one
    // takes blinkT directly, so its alpha swings between 0 and 1.
    val leftAlpha = if (live.turnLeft) blinkT else 0.12f
    val rightAlpha = if (live.turnRight) blinkT else 0.12f
    val signal = Color(0xFFF5A623)
    val gap = arrow * 0.7f
    // Arrows sit outside the doors' full thickness plus a gap. With bodyW 173.6: doorThick is
    // 20.8, arrow is 27.9 and gap is 19.5. That puts leftX at 27.9 and spans the arrow from about
    // 14 to 42 px.
    val leftX = bodyX - doorThick - gap
    // The arrow height of 42 percent of body height falls inside the front door's 30 to 48 percent
    // range.
    val arrowY = bodyY + bodyH * 0.42f
    drawArrow(Offset(leftX, arrowY), arrow, true, signal.copy(alpha = leftAlpha))
    val rightX = bodyX + bodyW + doorThick + gap
    drawArrow(Offset(rightX, arrowY), arrow, false, signal.copy(alpha = rightAlpha))

    // side camera indicators below the arrows
    val dot = W * 0.016f
    // A camera dot has a radius of 1.6 percent of W and sits one gap below its arrow's centre.
    // Nothing is drawn when the camera flag is false.
    if (live.camLeft) {
        drawCircle(Color(0xFF3FBE6A), dot, Offset(leftX, arrowY + gap))
    }
    if (live.camRight) {
        drawCircle(Color(0xFF3FBE6A), dot, Offset(rightX, arrowY + gap))
    }
}

/**
 * Takes left, top, right and bottom edges and converts them to the offset and size that
 * drawRoundRect expects, using the same radius on both axes.
 */
private fun DrawScope.drawRoundRectC(l: Float, t: Float, r: Float, b: Float, color: Color, radius: Float) {
    drawRoundRect(color, Offset(l, t), Size(r - l, b - t), CornerRadius(radius, radius))
}
