/*
 * Checks UrlTemplate's factory and replacement rules. Only https urls become templates, and braces
 * are percent-encoded. The requested subclass is built through its five-argument constructor.
 * Byte-encoded entries are decoded back into the entry. Replacements produce a new template of the
 * same class and leave the original unchanged.
 */
package com.dalmeria.sdk.url

import com.dalmeria.sdk.ad.AdSettings
import com.dalmeria.sdk.ad.BaseAd
import com.dalmeria.sdk.model.UrlEntry
import com.dalmeria.sdk.proto.ByteData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlTemplateTest {
    /** A template kind as the SDK's callers declare them: the constructor create() looks up. */
    private class Tracker(ad: BaseAd?, url: String, label: String?, params: List<*>?, settings: AdSettings?) :
        UrlTemplate(ad, url, label, params, settings)

    /**
     * This class has no five-argument constructor, so create answers null for it rather than
     * throwing.
     */
    private class NoSuchConstructor(url: String) : UrlTemplate(null, url, null, null, null)

    private fun create(url: String, params: List<String>? = null) =
        UrlTemplate.create(null, url, "imp", params, null, Tracker::class.java)

    @Test
    fun createTakesHttpsOnlyAndEncodesBraces() {
        /**
         * The trailing space is dropped and each brace becomes %7B or %7D. http and ftp urls give
         * null.
         */
        val template = create("https://t.example/imp?ts={ts}&id={id} ")!!
        assertTrue(template is Tracker)
        assertEquals("https://t.example/imp?ts=%7Bts%7D&id=%7Bid%7D", template.url)
        assertNull(create("http://t.example/imp"))
        assertNull(create("ftp://t.example/imp"))
        assertNull(UrlTemplate.create(null, "https://t.example", null, null, null, NoSuchConstructor::class.java))
    }

    @Test
    fun createAllSkipsRejectedEntriesAndDecodesBytesOnce() {
        val bytes = UrlEntry(ByteData("https://t.example/b".toByteArray()), ByteData("click".toByteArray()), mutableListOf("%7Bts%7D"))
        // Of the four entries, the null one and the http one are skipped, leaving a and b in
        // order. The byte entry's url and label are written back into the entry as strings, and
        // its template's params list is unmodifiable.
        val entries = listOf(UrlEntry("https://t.example/a", "imp", null), null, UrlEntry("http://t.example/x", "imp", null), bytes)
        val templates = UrlTemplate.createAll(null, entries, AdSettings(), Tracker::class.java)
        assertEquals(listOf("https://t.example/a", "https://t.example/b"), templates.map { (it as UrlTemplate).url })
        assertEquals("https://t.example/b", bytes.url)
        assertEquals("click", bytes.label)
        val params = (templates[1] as UrlTemplate).params as MutableList<Any>
        assertTrue(runCatching { params.add("x") }.isFailure)
        assertTrue(UrlTemplate.createAll(null, null, null, Tracker::class.java).isEmpty())
    }

    @Test
    fun withReplacementsReplacesOnlyListedParamsIntoANewTemplate() {
        // Only keys listed in params are replaced: %7Bts%7D becomes {now}, which is encoded as
        // %7Bnow%7D, while %7Bid%7D is not listed and stays. The original keeps its url and shares
        // its params list with the copy. A replacement that would make the url http gives null.
        val template = create("https://t.example/imp?ts={ts}&id={id}&x=1", listOf("%7Bts%7D", "x=1"))!!
        val replaced = template.withReplacements(hashMapOf("%7Bts%7D" to "{now}", "%7Bid%7D" to "42"))!!
        assertEquals("https://t.example/imp?ts=%7Bnow%7D&id=%7Bid%7D&x=1", replaced.url)
        assertTrue(replaced is Tracker)
        assertNotSame(template, replaced)
        assertSame(template.params, replaced.params)
        assertEquals("https://t.example/imp?ts=%7Bts%7D&id=%7Bid%7D&x=1", template.url)
        assertNull(create("https://t.example/?u=x", listOf("https://")).withReplacements(hashMapOf("https://" to "http://")))
    }
}
