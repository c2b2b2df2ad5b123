/*
 * Tests the codex helpers under Robolectric. Each test builds its own temp file, activity,
 * lifecycle owner or system-service shadows, then checks a helper only through what can be
 * observed: returned strings, started intents, counted runs, and the ConnectivityManager shadow's
 * callback list. The Wi-Fi test drives WifiConnectionCompat2 by hand. It fires the network
 * request's callbacks and the system broadcasts in a set order, so the events list records which
 * of them the helper turned into success or failure reports.
 */
package m.mifan.codex

import android.app.Activity
import android.content.*
import android.net.*
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

/** The codex library's helpers. */
@RunWith(RobolectricTestRunner::class)
class CodexTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun md5SubstringsAndLog() {
        // The file holds the three bytes "abc", and deleteOnExit removes it when the JVM ends.
        val f = File.createTempFile("md5", ".txt").apply { writeText("abc"); deleteOnExit() }
        // The digest is expected as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", f.md5())
        // A file that does not exist yields an empty string, not an exception.
        assertEquals("", File(f.path + ".missing").md5())
        val s = "a=1;b"
        // In order: the text between "=" and ";" is "1"; a start or end marker that is absent
        // gives ""; subLeft("=") gives what follows "=", and subRight(";") gives what precedes
        // ";".
        assertEquals(listOf("1", "", "", "1;b", "a=1"),
            listOf(s.substring("=", ";"), s.substring("#", ";"), s.substring("=", "#"), s.subLeft("="), s.subRight(";")))
        LogEx.e("e")
        // The test expects LogEx.e to leave no entry under the "LogEx" tag.
        assertTrue(ShadowLog.getLogsForTag("LogEx").isEmpty())
    }

    @Test
    fun openActivityFromActivityAndFragment() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The block runs on the Intent, so the extra it puts reaches the started activity.
        activity.openActivity(Activity::class.java) { putExtra("k", "v") }
        assertEquals("v", shadowOf(activity).nextStartedActivity.getStringExtra("k"))
        val fragment = Fragment()
        // A fragment not yet added has no host activity, and the helper is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { fragment.openActivity(Activity::class.java) }
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        // Once the fragment is added with commitNow, the same call starts the activity through its
        // host.
        fragment.openActivity(Activity::class.java)
        assertEquals(Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun postDelayedNeverRunsAfterDestroy() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = View(activity).also { activity.setContentView(it) }
        // This hand-driven owner, already resumed, lets the test destroy it at a chosen moment,
        // apart from the activity's own lifecycle.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
            override fun getLifecycle(): Lifecycle = registry
        }
        var runs = 0
        // Round 0 posts and lets 1000 ms pass while the owner is alive, so the block runs. Round 1
        // posts, destroys the owner, then lets the time pass, so the post must already have been
        // dropped.
        repeat(2) {
            view.postDelayed(1000, owner.lifecycle) { runs++ }
            if (it == 1) owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        }
        assertEquals(1, runs) // the second one was dropped on destroy
    }

    @Test
    fun wifiConnectionReportsOnceAndStopsOnRelease() {
        val events = mutableListOf<String>()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Callbacks registered before connect are recorded, so the helper's own request can be
        // found as the difference.
        val others = shadowOf(cm).networkCallbacks.toSet()
        // Sets the SSID that the WifiManager shadow reports for the current connection.
        fun onWifi(ssid: String) = shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().apply { shadowOf(this).setSSID(ssid) })
        val wifi = WifiConnectionCompat2(app)
        val callback = object : WifiConnectionCompat2.Callback {
            override fun onConnectionFailed(wrongPassword: Boolean) { events += "failed $wrongPassword" }
            override fun onConnectionSucceeded() { events += "ok" }
        }
        onWifi("OTHER")
        // connect registers a network request while the phone is on "OTHER".
        wifi.connect("CAM", "12345678", callback)
        val network = ShadowNetwork.newInstance(7)
        // single() fails unless connect added exactly one callback.
        val request = (shadowOf(cm).networkCallbacks - others).single()
        // The callback is called by hand because Robolectric fires no network callbacks itself.
        request.onAvailable(network)
        // bound, and the request kept, so the system keeps the network up
        assertTrue(cm.boundNetworkForProcess == network && request in shadowOf(cm).networkCallbacks)

        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        val connected = Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info)
        // A supplicant authentication error stands for a wrong password.
        val wrongPassword = Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING)
        // Receivers run on the main looper, so idling it delivers the broadcast before the next
        // check.
        fun send(i: Intent) = app.sendBroadcast(i).also { shadowOf(Looper.getMainLooper()).idle() }
        send(connected)
        assertEquals(emptyList<String>(), events) // another network's CONNECTED is not ours
        onWifi("CAM")
        // The sequence is two CONNECTED broadcasts, a wrong-password error, release (the null
        // entry), then another wrong-password error. Only the first CONNECTED reports "ok", the
        // first error still reports "failed true", and the error after release reports nothing.
        for (i in listOf(connected, connected, wrongPassword, null, wrongPassword)) if (i == null) wifi.release() else send(i)
        // one success; nothing after release, which drops the request
        assertEquals(listOf("ok", "failed true"), events)
        // release unregisters the request and leaves only the callbacks that were there before
        // connect.
        assertEquals(others, shadowOf(cm).networkCallbacks.toSet())
        // the user declines the system's dialog
        wifi.connect("CAM", "12345678", callback)
        (shadowOf(cm).networkCallbacks - others).single().onUnavailable()
        // onUnavailable reports a failure with wrongPassword false.
        assertEquals("failed false", events.last())
    }
}
