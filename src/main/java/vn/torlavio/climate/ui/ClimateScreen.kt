package vn.torlavio.climate.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.torlavio.climate.protocol.AcCmd
import vn.torlavio.climate.protocol.AcState
import vn.torlavio.climate.protocol.ZoneState
import vn.torlavio.climate.widget.ClimateWidget

/** Cửa gió trên ảnh khoang xe (toạ độ theo tỉ lệ khung), nơi bọt ion bay ra khi bật ION. */
private val VENTS = listOf(
    Vent(0.30f, 0.42f, -0.05f, 0.30f, driver = true),
    Vent(0.42f, 0.40f, 0.00f, 0.32f, driver = true),
    Vent(0.58f, 0.40f, 0.00f, 0.32f, driver = false),
    Vent(0.70f, 0.42f, 0.05f, 0.30f, driver = false),
)

/**
 * Màn điều hoà chính: hàng nút chung, hai vùng lái / phụ (nhiệt, quạt, hướng gió) trên ảnh khoang
 * xe. Mọi nút gửi mã lệnh qua [onCmd]; nơi gọi bọc thành `#0,<mã>&`.
 */
@Composable
fun ClimateScreen(
    ac: AcState, skin: Skin, swipeToAdjust: Boolean,
    onCmd: (String) -> Unit, onSettings: () -> Unit,
) {
    val on = ac.power
    Box(Modifier.fillMaxSize().background(skin.bg)) {
        Image(painterResource(skin.cabin), contentDescription = null,
            contentScale = ContentScale.FillBounds, modifier = Modifier.fillMaxSize())
        if (on && ac.ion) IonBubbles(skin)
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(skin.power(on), "Nguồn") { onCmd(if (on) AcCmd.fanOff(true) else AcCmd.START) }
                Icon(skin.ac(on && ac.ac), "A/C") { onCmd(AcCmd.AC) }
                Icon(skin.auto(on && ac.driver.auto), "AUTO") { onCmd(AcCmd.auto(true)) }
                // MAX chỉ có ảnh tắt; khi bật thì viền màu nút bật.
                Icon(skin.maxOff, "MAX A/C", if (on && ac.max) skin.btnOn else null) { onCmd(AcCmd.MAX_AC) }
                Icon(skin.recirc(on && ac.recirc), "Gió trong") { onCmd(AcCmd.RECIRC) }
                Icon(skin.defrost(on && ac.defrost), "Sấy kính") { onCmd(AcCmd.DEFROST) }
                SyncButton(skin, on && ac.sync) { onCmd(AcCmd.SYNC) }
                Icon(skin.ion(on && ac.ion), "ION") { onCmd(AcCmd.ION) }
                Spacer(Modifier.weight(1f))
                Icon(skin.settings, "Cài đặt", onClick = onSettings)
            }
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                Zone(ac.driver, true, on, skin, swipeToAdjust, onCmd)
                Spacer(Modifier.weight(1f))
                Zone(ac.passenger, false, on, skin, swipeToAdjust, onCmd)
            }
        }
    }
}

@Composable
private fun Icon(res: Int, label: String, ring: Color? = null, onClick: () -> Unit) {
    Image(painterResource(res), contentDescription = label,
        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(50))
            .then(if (ring != null) Modifier.background(ring).padding(4.dp) else Modifier)
            .clickable(onClick = onClick))
}

@Composable
private fun SyncButton(skin: Skin, on: Boolean, onClick: () -> Unit) {
    Box(Modifier.height(44.dp).clip(RoundedCornerShape(10.dp))
        .background(if (on) skin.btnOn else skin.btnOff).clickable(onClick = onClick)
        .padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text("SYNC", color = if (on) Color.White else skin.ink, fontSize = 15.sp)
    }
}

/** Một vùng: nhiệt độ (vuốt dọc để chỉnh nếu bật), quạt và hướng gió. */
@Composable
private fun Zone(
    z: ZoneState, driver: Boolean, on: Boolean, skin: Skin, swipe: Boolean,
    onCmd: (String) -> Unit,
) {
    val side = if (driver) "lái" else "phụ"
    val fanUp = FanUpRef(AcCmd)
    val fanDown = FanDownRef(AcCmd)
    Column(Modifier.clip(RoundedCornerShape(18.dp)).background(skin.pill.copy(alpha = 0.85f))
        .padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Ghế $side", color = skin.muted, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(skin.tempDown, "Giảm nhiệt ghế $side") { onCmd(AcCmd.tempDown(driver)) }
            var drag = 0f
            Text(if (on) ClimateWidget.fmt(z.temp) else "—", color = skin.ink, fontSize = 40.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.width(120.dp).padding(horizontal = 8.dp)
                    .then(if (!swipe) Modifier else Modifier.pointerInput(driver) {
                        // Mỗi 40 px vuốt lên/xuống là một nấc nhiệt.
                        detectVerticalDragGestures(onDragStart = { drag = 0f }) { _, dy ->
                            drag += dy
                            if (drag <= -40f) { drag = 0f; onCmd(AcCmd.tempUp(driver)) }
                            if (drag >= 40f) { drag = 0f; onCmd(AcCmd.tempDown(driver)) }
                        }
                    }))
            Icon(skin.tempUp, "Tăng nhiệt ghế $side") { onCmd(AcCmd.tempUp(driver)) }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TextBtn(skin, "Quạt −") { onCmd(fanDown(driver)) }
            Text(if (!on) "—" else if (z.auto) "A" else "${z.fan}", color = skin.ink, fontSize = 22.sp)
            TextBtn(skin, "Quạt +") { onCmd(fanUp(driver)) }
            Icon(skin.mode(z.mode), "Hướng gió ghế $side") { onCmd(AcCmd.modeNext(driver)) }
        }
    }
}

@Composable
private fun TextBtn(skin: Skin, s: String, onClick: () -> Unit) {
    Box(Modifier.height(40.dp).clip(RoundedCornerShape(10.dp)).background(skin.btnOff)
        .clickable(onClick = onClick).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
        Text(s, color = skin.ink, fontSize = 15.sp)
    }
}

/** Bọt ion trôi ra từ mỗi cửa gió. */
@Composable
private fun IonBubbles(skin: Skin) {
    val t by rememberInfiniteTransition(label = "ion").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart),
        label = "ion",
    )
    val color = if (skin.dark) Color(0xFF8FD0F0) else Color(0xFF5AA8D8)
    Canvas(Modifier.fillMaxSize().testTag("ion_bubbles")) {
        VENTS.forEach { v ->
            for (k in 0 until 4) {
                val p = (t + k / 4f) % 1f
                val c = Offset((v.x + v.dx * p) * size.width, (v.y + v.dy * p) * size.height)
                drawCircle(color.copy(alpha = 1f - p), radius = 6f + 10f * p, center = c)
            }
        }
    }
}
