package vn.torlavio.climate.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tiêu đề một nhóm mục cài đặt. */
@Composable
fun Section(skin: Skin, title: String) {
    Text(title, color = skin.muted, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 8.dp, start = 4.dp))
}

/** Một hàng cài đặt: nhãn bên trái, [content] bên phải. */
@Composable
fun RowShell(skin: Skin, label: String, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)).background(skin.pill)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = skin.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        content()
    }
}

/** Hàng bật/tắt; [onChange] nhận giá trị mới. */
@Composable
fun ToggleRow(skin: Skin, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    RowShell(skin, label) {
        Switch(checked, onChange, colors = SwitchDefaults.colors(
            checkedTrackColor = skin.btnOn, uncheckedTrackColor = skin.btnOff,
            uncheckedThumbColor = skin.muted, uncheckedBorderColor = skin.faint))
    }
}

/** Hàng có một nút. */
@Composable
fun ActionRow(skin: Skin, label: String, button: String, onClick: () -> Unit) {
    RowShell(skin, label) { ActionButton(skin, button, onClick) }
}

/** Nút chữ trắng trên nền nút bật. */
@Composable
internal fun ActionButton(skin: Skin, s: String, onClick: () -> Unit) {
    Box(Modifier.height(36.dp).clip(RoundedCornerShape(10.dp)).background(skin.btnOn)
        .clickable(onClick = onClick).padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
        Text(s, color = Color.White, fontSize = 14.sp)
    }
}
