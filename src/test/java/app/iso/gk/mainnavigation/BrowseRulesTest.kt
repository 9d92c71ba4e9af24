/*
 * Checks, with no screen started, NameSearch.matches and the way PublicWebsitePage maps URLs to
 * pages.
 */
package app.iso.gk.mainnavigation

import app.iso.gk.ui.PublicWebsitePage
import app.iso.gk.utils.NameSearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the browse screens rest on: name search (Files, Music, Favorites, Library) and the website pages' links. */
@RunWith(RobolectricTestRunner::class)
class BrowseRulesTest {
    @Test
    fun nameSearchFoldsAccentsAndNeedsEveryTerm() {
        // An accented name matches a plain query, and each term must appear, so "trip 2024" fails
        // because 2024 is absent. A blank query matches anything.
        assertTrue(NameSearch.matches("Café de Flore.jpg", "cafe"))
        assertTrue(NameSearch.matches("Summer Trip 2023.mp4", "trip 2023"))
        assertFalse(NameSearch.matches("Summer Trip 2023.mp4", "trip 2024"))
        assertTrue(NameSearch.matches("anything", "  "))
    }

    @Test
    fun onlyTheSitesOwnHttpsPagesOpenInTheWebsiteScreen() {
        // fromUrl accepts only https, only the site's own host and only a known page path; a URL
        // failing any of these yields null.
        assertEquals(PublicWebsitePage.REPORT, PublicWebsitePage.fromUrl("https://photoviewer.example/report-bug.php"))
        assertEquals("https://photoviewer.example/privacy-policy.php", PublicWebsitePage.PRIVACY.url)
        assertNull(PublicWebsitePage.fromUrl("http://photoviewer.example/report-bug.php"))
        assertNull(PublicWebsitePage.fromUrl("https://other.example/report-bug.php"))
        assertNull(PublicWebsitePage.fromUrl("https://photoviewer.example/unknown"))
    }
}
