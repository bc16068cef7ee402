package vn.torlavio.climate.ui

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import vn.torlavio.climate.net.UpdateCheck
import vn.torlavio.climate.protocol.AcCmd
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.settings.Prefs
import vn.torlavio.climate.widget.ClimateWidget

class MainActivity : ComponentActivity() {

    // Báo cho service biết activity có đang hiển thị không.
    override fun onResume() { super.onResume(); ClimateService.setAppVisible(true) }
    /**
     * Pairs with onResume, so the service sees false whenever the activity is not in the
     * foreground.
     */
    override fun onPause() { super.onPause(); ClimateService.setAppVisible(false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Must run before setContent reads Prefs.flow.
        Prefs.init(this)
        ClimateService.start(this)
        if (intent.getBooleanExtra("demo", false)) {
            ClimateService.loadDemo(this)
            // nạp lại dữ liệu demo sau 2 giây
            Handler(mainLooper).postDelayed({ ClimateService.loadDemo(this) }, 2000)
        }
        setContent {
            val ctx = LocalContext.current
            // The value is unused, but reading it subscribes this composition to configuration
            // changes.
            LocalConfiguration.current              // đổi xoay/kích thước -> dựng lại
            val ac by ClimateService.ac.collectAsStateWithLifecycle()
            val car by ClimateService.car.collectAsStateWithLifecycle()
            val live by ClimateService.live.collectAsStateWithLifecycle()
            val settings by ClimateService.settings.collectAsStateWithLifecycle()
            val appPrefs by Prefs.flow.collectAsStateWithLifecycle()
            val skin = Skin(Prefs.isDark(ctx, appPrefs)) // theo cài đặt

            // mở thẳng 1 màn khi GỠ LỖI (debuggable): -e screen CAR/MEGA/SETTINGS
            val screen = remember {
                // Plain remember, not rememberSaveable, so a recreated activity starts again from
                // the intent's screen.
                mutableStateOf(
                    if (intent.getStringExtra("screen") != null && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        // Screen.valueOf throws for a name that is not a Screen entry, so any
                        // unknown "screen" extra falls back to CLIMATE instead of crashing. The
                        // extra is only honoured when the app is debuggable.
                        runCatching { Screen.valueOf(intent.getStringExtra("screen")!!) }
                            .getOrDefault(Screen.CLIMATE)
                    } else Screen.CLIMATE
                )
            }

            // nút Back hệ thống: rời màn phụ về trang chính thay vì đóng app
            BackHandler(enabled = screen.value != Screen.CLIMATE) {
                // Back from CAR or MEGA returns to SETTINGS, and from SETTINGS to CLIMATE. The
                // handler is disabled on CLIMATE, so Back there falls through to the system and
                // closes the activity.
                screen.value = if (screen.value == Screen.CAR || screen.value == Screen.MEGA) Screen.SETTINGS else Screen.CLIMATE
            }
            DisposableEffect(screen.value) {
                // mở màn Toàn xe -> bật nghe ảnh-tươi; rời -> tắt
                if (screen.value == Screen.CAR) ClimateService.setLive(ctx, true)
                // onDispose runs on every change of screen.value, before the next effect starts.
                // Going SETTINGS to CAR turns live off, then on; leaving CAR always turns it off.
                onDispose { ClimateService.setLive(ctx, false) }
            }

            // kiểm tra cập nhật ở nền
            LaunchedEffect(Unit) { UpdateCheck.auto(ctx) }

            // UpdateBanner is drawn after the screen in the same Box, so it sits on top.
            Box(Modifier.fillMaxSize()) {
                when (screen.value) {
                    Screen.SETTINGS -> SettingsScreen(
                        skin, car, appPrefs,
                        { cmd -> ClimateService.send(ctx, AcCmd.car(cmd)) },
                        { cmd -> ClimateService.send(ctx, cmd) },
                        { screen.value = Screen.CAR }, // mở màn Toàn xe (tự bật nghe; DisposableEffect tắt khi rời)
                        { screen.value = Screen.MEGA }, // mở cài đặt MEGA Điều hoà
                        { /* về trang chính + làm tươi widget */ screen.value = Screen.CLIMATE; ClimateWidget.refresh(ctx) },
                    )
                    Screen.CAR -> CarView(live, skin, { screen.value = Screen.SETTINGS }, { screen.value = Screen.MEGA })
                    Screen.MEGA -> MegaSettingsScreen(
                        skin, settings, ac.connected,
                        { id, v -> ClimateService.writeSetting(ctx, id, v) },
                        { ClimateService.resetSettings(ctx) },
                        { ClimateService.requestSettings(ctx) },
                        { screen.value = Screen.SETTINGS },
                    )
                    else -> ClimateScreen(
                        ac, skin, appPrefs.swipeToAdjust,
                        { cmd -> ClimateService.send(ctx, AcCmd.ac(cmd)) },
                        { screen.value = Screen.SETTINGS },
                    )
                }
                // dải "Có bản cập nhật" nổi phía dưới (đè mọi màn)
                UpdateBanner(skin, Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 22.dp))
            }
        }
    }
}
