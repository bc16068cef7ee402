// The start: runs the app in Robolectric (the host), as the README says. It attaches the
// stand-ins, lets LuxApp and ClimateService start as Android would, opens MainActivity with the
// Mega connected and saves a PNG of each screen and of the widget under target/screens/.
package vn.torlavio.climate.stubs

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import vn.torlavio.climate.R
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.ui.MainActivity
import vn.torlavio.climate.widget.ClimateWidget

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()
    private val out = File("target/screens").apply { mkdirs() }

    private fun save(view: View, name: String) {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Đã lưu ${File(out, "$name.png").absolutePath}")
    }

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Host.attach(app)
        Host.await { ClimateService.ac.value.connected }
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        fun shot(name: String) {
            Host.await(800) { false }
            compose.waitForIdle()
            scenario.onActivity { save(it.window.decorView, name) }
        }
        shot("climate")
        compose.onNodeWithContentDescription("Cài đặt").performClick()
        shot("settings_xe")
        for ((tab, name) in listOf("Điều khiển & hiển thị" to "settings_dieu_khien", "Kết nối" to "settings_ket_noi",
            "Chẩn đoán" to "settings_chan_doan")) {
            compose.onNodeWithText(tab).performClick()
            shot(name)
        }
        compose.onNodeWithText("Xe").performClick()
        compose.onAllNodesWithText("Mở")[0].performScrollTo().performClick()
        shot("car")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        compose.onAllNodesWithText("Mở")[1].performScrollTo().performClick()
        shot("mega")

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(ClimateWidget::class.java, R.layout.widget_climate))
        view.measure(View.MeasureSpec.makeMeasureSpec(520, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 520, 200)
        save(view, "widget")
        Host.detach()
    }
}
