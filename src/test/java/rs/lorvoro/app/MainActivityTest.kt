/*
 * Drives MainActivity under Robolectric against a local HTTP portal. Each test starts a server,
 * which sets the portal address the app reads. It then builds and resumes the activity and turns
 * the main looper until an expected text appears. Assertions read the live view tree for texts,
 * buttons and colours.
 */
package rs.lorvoro.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.TextView
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun Activity.views() = window.decorView.tree()

    private fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Throws NoSuchElementException when no button carries the label.
     */
    private fun Activity.button(label: String) = views().filterIsInstance<Button>().first { it.text == label }

    private fun startScreen(showing: String): Activity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { screen ->
            idleUntil { showing in screen.texts() }
        }

    @Test
    fun startShowsHeaderTabsAndLatestTitles() {
        val portal = startPortal()
        val screen = startScreen("Звезда славила у дербију")
        val texts = screen.texts()
        assertTrue(texts.containsAll(listOf("Lorvoro", "Вести из Србије и света", "Најновије", "Србија", "Спорт", "Култура")))
        // The screen shows one "Више информација" button per item, so this means ten items on the
        // first Latest page.
        assertEquals(10, texts.count { it == "Више информација" })
        assertTrue("Учитај још" in texts)
        portal.stop(0)
    }

    @Test
    fun refreshControlLoadsTheNews() {
        val portal = PagePortal(mutableMapOf("/najnovije/" to article("/vest-1/", "Вест број 1")))
        val screen = startScreen("Вест број 1")
        // The page changes after the first load, so the new title can only come from a second
        // request made by the refresh button.
        portal.pages["/najnovije/"] = article("/vest-2/", "Вест број 2")
        screen.views().first { it.contentDescription == "Освежи вести" }.performClick()
        idleUntil { "Вест број 2" in screen.texts() }
        portal.server.stop(0)
    }

    @Test
    fun tappingATabShowsThatTabsItems() {
        val portal = startPortal()
        val screen = startScreen("Звезда славила у дербију")
        screen.button("Спорт").performClick()
        idleUntil { "Ватерполисти почели припреме за европско првенство" in screen.texts() }
        assertFalse("Влада усвојила нацрт буџета за следећу годину" in screen.texts())
        // setBackgroundColor installs a ColorDrawable, so its colour shows which tab is selected.
        assertEquals(screen.getColor(R.color.lorvoro_red), (screen.button("Спорт").background as ColorDrawable).color)
        portal.stop(0)
    }

    @Test
    fun moreInfoOpensTheArticle() {
        val portal = startPortal()
        val screen = startScreen("Звезда славила у дербију")
        screen.button("Више информација").performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The first item's link, passed unchanged as the intent's data.
        assertEquals("http://127.0.0.1:${portal.address.port}/sport/vest-1/", opened.dataString)
        portal.stop(0)
    }

    @Test
    fun errorWithNothingCachedThenTryAgainLoads() {
        // Takes a free port and closes it, so the first load finds no server and fails. The portal
        // later starts on that same port for the retry.
        val port = ServerSocket(0).use { it.localPort }
        pointAt(port)
        val screen = startScreen("Грешка при учитавању")
        assertTrue("Најновије вести нису учитане, приказују се сачуване." in screen.texts())
        val portal = startPortal(port = port)
        screen.button("Покушај поново").performClick()
        idleUntil { "Звезда славила у дербију" in screen.texts() }
        portal.stop(0)
    }
}
