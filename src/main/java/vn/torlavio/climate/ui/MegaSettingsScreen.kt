/*
 * Shows and edits the device's settings and gates the advanced ones behind an 8-digit PIN.
 * MegaSettingsScreen reads a MegaSettings snapshot and never changes it itself: each control sends
 * (index, new value) through onWrite, and the screen shows the new value only once the caller
 * passes in an updated snapshot. SettingRow picks a control from each schema entry's kind.
 * TechMode's shared unlocked flag decides whether the advanced block or LockedCard is shown.
 * PinDialog passes the typed PIN to TechMode.unlock, and TechMode.lock hides the block again.
 */
package vn.torlavio.climate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import vn.torlavio.climate.protocol.MegaSetting
import vn.torlavio.climate.protocol.MegaSettings
import vn.torlavio.climate.settings.TechMode

/**
 * Màn cài đặt dưỡng V2.
 * Trường thường luôn hiện; "Nâng cao" chỉ hiện khi đã mở bằng mật khẩu
 * 8 số — gồm các mục đổi hành vi nền (nguồn nhiệt độ, vạch lùi, phím Call…).
 */
@Composable
fun MegaSettingsScreen(
    skin: Skin, settings: MegaSettings,
    connected: Boolean,
    onWrite: (Int, Int) -> Unit, onReset: () -> Unit,
    onRefresh: () -> Unit, onBack: () -> Unit,
) {
    // Collected as Compose state, so a TechMode.unlock or TechMode.lock call anywhere recomposes
    // this screen and swaps the advanced block in or out.
    val unlocked by TechMode.unlocked.collectAsState()
    // Kept with remember, so it survives recomposition but starts false again each time the screen
    // enters composition.
    var showPin by remember { mutableStateOf(false) }

    // Mỗi lần vào màn là đọc lại từ dưỡng.
    LaunchedEffect(Unit) { onRefresh() }

    Column(
        modifier = Modifier.fillMaxSize()
            .background(skin.bg)
            .padding(horizontal = 28.dp, vertical = 18.dp),
    ) {
        // Header row: back arrow, title, then the connection dot and status text pushed to the
        // right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("‹", color = skin.ink, fontSize = 32.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(end = 16.dp))
            Text("Cài đặt dưỡng V2", color = skin.ink, fontSize = 21.sp,
                fontWeight = FontWeight.Medium)
            // A weighted spacer takes all leftover width, which pushes the dot and status text to
            // the far end.
            Spacer(Modifier.weight(1f))
            // Trạng thái kết nối dưỡng.
            val dot = if (connected && settings.loaded) Color(0xFF3FBE6A)
                      else skin.faint
            // A 50 percent corner radius on a square box draws a circle.
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(50))
                .background(dot))
            Spacer(Modifier.width(6.dp))
            // Disconnection is checked before loading, so "not connected" wins even if a snapshot
            // was loaded earlier. The dot turns green only when both flags hold.
            Text(when {
                !connected -> "chưa nối dưỡng"
                !settings.loaded -> "đang đọc…"
                else -> "đã kết nối dưỡng"
            }, color = skin.muted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(14.dp))

        // Without loaded data no rows are drawn, because settings.get would have nothing to show.
        if (!settings.loaded) {
            // Chưa có dữ liệu: nói rõ người dùng cần làm gì.
            val msg = when {
                !connected -> "Chưa nối được dưỡng qua USB. Kiểm tra dây " +
                    "USB, rồi vào Cài đặt → Kết nối để nối lại."
                else -> "Đang đọc cài đặt từ dưỡng… Chờ lâu không thấy: " +
                    "dưỡng đang chạy phần mềm cũ, vào Cài đặt → Kết nối → " +
                    "Cập nhật dưỡng."
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(msg, color = skin.muted, fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(0.8f))
            }
            // Leaves only the Column lambda, not the function, so the PIN dialog block below is
            // still composed.
            return@Column
        }

        // Mỗi trường một hàng cố định.
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Section(skin, "Xi nhan & camera 360")
            // Rows follow SCHEMA order. Each row gets its current value by looking up the entry's
            // own index, not its position in the filtered list.
            MegaSettings.SCHEMA.filter { !it.advanced }.forEach { s ->
                SettingRow(skin, s, settings.get(s.index), onWrite)
            }

            Spacer(Modifier.height(8.dp))
            Section(skin, "Nâng cao")
            // While locked, only the card is drawn and no advanced value is shown or writable.
            if (!unlocked) {
                LockedCard(skin, onClick = { showPin = true })
            } else {
                MegaSettings.SCHEMA.filter { it.advanced }.forEach { s ->
                    SettingRow(skin, s, settings.get(s.index), onWrite)
                }
                Spacer(Modifier.height(6.dp))
                // onReset is passed straight to the caller. This screen does not reload after a
                // reset; new values appear only when the caller updates settings.
                ActionRow(skin, "Về cài đặt gốc", "Đặt lại", onReset)
                // Relocks through TechMode, which flips unlocked and hides this block on the next
                // recomposition.
                ActionRow(skin, "Khoá lại mục nâng cao", "Khoá",
                    onClick = { TechMode.lock() })
            }
            Text("Mục nâng cao đổi hành vi nền (nguồn nhiệt độ, vạch " +
                "lùi, phím Call…). Mật khẩu theo giờ hiện tại của máy; " +
                "bản sau sẽ xác thực thêm qua máy chủ.",
                color = skin.muted, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(20.dp))
        }
    }

    // Placed after the Column, so it shows as an overlay whether or not the settings have loaded.
    if (showPin) {
        // onSubmit returns TechMode.unlock's result. The dialog closes only on success; a false
        // result lets PinDialog show its error and clear the field.
        PinDialog(skin, onDismiss = { showPin = false },
            onSubmit = { pin -> val ok = TechMode.unlock(pin)
                if (ok) showPin = false; ok })
    }
}

/**
 * Placeholder for the locked advanced section. Only the "Mở khoá" button is clickable, not the
 * whole card.
 */
@Composable
private fun LockedCard(skin: Skin, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(skin.pill)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔒", fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        Text("Mục nâng cao đang khoá", color = skin.ink, fontSize = 15.sp,
            modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier.height(36.dp).clip(RoundedCornerShape(10.dp))
                .background(skin.btnOn).clickable(onClick = onClick)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) { Text("Mở khoá", color = Color.White, fontSize = 14.sp) }
    }
}

/**
 * Chooses a control by s.kind. Every control computes the new raw value and calls onWrite(s.index,
 * value) without keeping local state.
 */
@Composable
private fun SettingRow(skin: Skin, s: MegaSetting, value: Int,
                       onWrite: (Int, Int) -> Unit) {
    when (s.kind) {
        // Any non-zero value counts as on. Toggling writes exactly 1 or 0, so a stored 2 becomes 0
        // when switched off.
        MegaSetting.Kind.TOGGLE ->
            ToggleRow(skin, s.label, value != 0) {
                onWrite(s.index, if (it) 1 else 0)
            }
        MegaSetting.Kind.NUMBER -> {
            // Tốc độ quay camera nhảy 5 đơn vị một lần.
            val step = if (s.key == "turn_speed") 5 else 1
            RowShell(skin, s.label) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Clamped at the lower bound. Example: value 3, step 5, min 0 gives -2, which
                    // becomes 0. Pressing at the limit writes the unchanged value again.
                    StepBtn(skin, "−") {
                        onWrite(s.index, (value - step).coerceAtLeast(s.min)) }
                    // The label is wider when a unit is shown, so the plus button does not shift
                    // as digits change.
                    Text(if (s.unit.isNotEmpty()) "$value ${s.unit}" else "$value",
                        color = skin.ink, fontSize = 15.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.width(if (s.unit.isNotEmpty()) 92.dp else 44.dp))
                    // Clamped at the upper bound the same way. Example: value 98, step 5, max 100
                    // gives 103, which becomes 100.
                    StepBtn(skin, "+") {
                        onWrite(s.index, (value + step).coerceAtMost(s.max)) }
                }
            }
        }
        MegaSetting.Kind.CHOICE ->
            RowShell(skin, s.label) {
                // A raw value outside the option range is clamped for display. Example: 5 with
                // three options highlights the last one, and a negative value highlights the
                // first.
                Segmented(skin, s.options, value.coerceIn(0, s.options.lastIndex)) {
                    // Writes the option's position, so the stored value is an index into
                    // s.options.
                    onWrite(s.index, it)
                }
            }
        MegaSetting.Kind.BITS ->
            // Mỗi bit một nút, gạt độc lập.
            RowShell(skin, s.label) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    // Option i maps to bit i. Example: value 5 is binary 101, so options 0 and 2
                    // show on and option 1 shows off.
                    s.options.forEachIndexed { i, lbl ->
                        val on = (value shr i) and 1 != 0
                        // Flips only bit i. Example: value 5 with i = 1 writes 5 xor 2 = 7,
                        // leaving the other bits unchanged.
                        Box(Modifier.height(34.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (on) skin.btnOn else skin.btnOff)
                            .clickable { onWrite(s.index, value xor (1 shl i)) }
                            .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center) {
                            Text(lbl, color = if (on) Color.White else skin.ink,
                                fontSize = 14.sp)
                        }
                    }
                }
            }
    }
}

/**
 * Square step button used by the NUMBER rows.
 */
@Composable
private fun StepBtn(skin: Skin, s: String, onClick: () -> Unit) {
    Box(Modifier.size(34.dp).clip(RoundedCornerShape(8.dp))
        .background(skin.btnOff).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        Text(s, color = skin.ink, fontSize = 18.sp)
    }
}

/**
 * Single-choice segmented control, visible outside this file. It highlights the entry whose
 * position equals i, so an i that matches no entry highlights nothing, and it reports taps by
 * position.
 */
@Composable
internal fun Segmented(skin: Skin, list: List<String>, i: Int, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(10.dp))
            .background(skin.btnOff).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        list.forEachIndexed { k, s ->
            val selected = k == i
            Box(
                modifier = Modifier.height(34.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (selected) skin.btnOn else Color.Transparent)
                    .clickable { onSelect(k) }.padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) { Text(s, color = if (selected) Color.White else skin.ink, fontSize = 14.sp) }
        }
    }
}

@Composable
fun PinDialog(skin: Skin, onDismiss: () -> Unit, onSubmit: (String) -> Boolean) {
    // Both states live inside the dialog, so the field and error start empty each time the dialog
    // is opened again.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    // Tapping outside or pressing back calls onDismiss, which the caller uses to hide the dialog.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(skin.bg)
                .padding(20.dp).width(300.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Mật khẩu nâng cao", color = skin.ink, fontSize = 18.sp,
                fontWeight = FontWeight.Medium)
            OutlinedTextField(
                value = pin,
                onValueChange = { if (it.length <= 8 && it.all(Char::isDigit)) { pin = it; error = false } },
                label = { Text("Mật khẩu 8 số") },
                singleLine = true, isError = error,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation(),
            )
            if (error) {
                Text("Sai mật khẩu", color = Color(0xFFE0483C), fontSize = 13.sp)
            }
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top) {
                Box(Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onDismiss)
                    .padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text("Huỷ", color = skin.muted, fontSize = 15.sp)
                }
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(10.dp))
                        .background(skin.btnOn)
                        .clickable(enabled = pin.length == 8) {
                            // On rejection the field is emptied and the error shown. On success
                            // nothing changes here, because closing is left to the caller.
                            if (!onSubmit(pin)) { error = true; pin = "" }
                        }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                ) { Text("Mở", color = Color.White, fontSize = 15.sp) }
            }
            Text("Mật khẩu theo công thức giờ hiện tại (chỉ chủ xe biết).",
                color = skin.muted, fontSize = 12.sp)
        }
    }
}
