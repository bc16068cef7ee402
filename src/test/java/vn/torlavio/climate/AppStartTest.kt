/*
 * Launches MainActivity under Robolectric and checks three effects of starting the app: the
 * "climate_link" notification channel exists, ClimateService was the next started service, and the
 * control labelled "A/C" is on screen.
 */
package vn.torlavio.climate

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.ui.MainActivity

/** The app's start. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit runs Host.detach after each test, whether the test passed or failed.
     */
    @After fun tearDown() = Host.detach()

    @Test fun startCreatesChannelStartsServiceAndShowsClimateScreen() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("climate_link"))
        // nextStartedService takes the first service start recorded by the shadow, so
        // ClimateService must be the first service started.
        assertEquals(ClimateService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        compose.onNodeWithContentDescription("A/C").assertIsDisplayed()
    }
}
