package vn.torlavio.climate

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.widget.ClimateWidget

/** The home-screen widget drives the Mega and follows its state. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = Host.detach()

    @Test fun widgetButtonsReachMegaForeignCommandIsDropped() {
        val mega = Host.attach(app)!!
        assertTrue(Host.await { ClimateService.ac.value.connected })
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(ClimateWidget::class.java, R.layout.widget_climate))
        view.findViewById<android.view.View>(R.id.w_power).performClick()
        assertTrue(Host.await { ClimateService.ac.value.power })
        view.findViewById<android.view.View>(R.id.w_temp_d_up).performClick()
        // Start leaves the driver zone at 22 and one temp_up adds 0.5, so the text must read 22.5.
        assertTrue(Host.await { view.findViewById<TextView>(R.id.w_temp_d).text == "22.5" })
        // The list is exact: power sends start, the up button sends d_temp_up, and nothing else is
        // sent in between.
        assertEquals(listOf("#0,start&", "#0,d_temp_up&"), mega.received.toList())
        app.sendBroadcast(Intent(app, ClimateWidget::class.java).setAction("vn.torlavio.climate.widget.CMD")
            .putExtra("raw", "#1,horn_off&"))
        // The condition is always false, so this only runs the looper for 500 ms, giving a
        // forwarded frame time to arrive before the check that none did.
        Host.await(500) { false }
        assertFalse("#1,horn_off&" in mega.received)
    }
}
