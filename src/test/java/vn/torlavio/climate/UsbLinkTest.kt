package vn.torlavio.climate

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.stubs.UsbPermissionShadow

/** Finding the Mega, asking permission, connecting. */
@RunWith(RobolectricTestRunner::class)
class UsbLinkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = Host.detach()

    @Test fun permissionGrantOpensLinkAndNotificationSaysConnected() {
        Host.attach(app, permission = false)
        assertTrue(Host.await { UsbPermissionShadow.requests.isNotEmpty() })
        assertTrue(!ClimateService.ac.value.connected)
        UsbPermissionShadow.grantAll(app)
        assertTrue(Host.await { ClimateService.ac.value.connected })
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(app.getString(R.string.notif_connected), shadowOf(n).contentText)
    }

    @Test fun megaFramesBecomeClimateState() {
        val mega = Host.attach(app)!!
        assertTrue(Host.await { ClimateService.ac.value.connected })
        ClimateService.send(app, "#0,d_temp_up&")
        // The Mega starts the driver zone at 22 and each d_temp_up adds 0.5, so one command gives
        // 22.5.
        assertTrue(Host.await { ClimateService.ac.value.driver.temp == 22.5f })
        assertEquals("#0,d_temp_up&", mega.received.last())
    }
}
