/*
 * Reads TTML lyric documents (the timed-text XML lyric services serve) into lyric lines. Each <p>
 * is a line with begin and end; <span>s inside it with their own times are its words, where the
 * whitespace between spans decides which syllables join into one word. Spans in the x-bg role are
 * backing vocals and become the line's background text; ttm:agent picks the voice side, group
 * agents singing together. Also reads TTML clock values.
 */
package com.drameto.data.lyrics

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/** TTML lyrics and TTML time expressions. */
object Ttml {

    /**
     * The lines of [ttml] in document order, or empty when it is not well-formed XML or holds no
     * timed line.
     */
    fun parse(ttml: String): List<LyricLine> {
        val doc = runCatching {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // No DTDs and no outside entities: the document comes from the network.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
                isExpandEntityReferences = false
            }
            factory.newDocumentBuilder().parse(InputSource(StringReader(ttml)))
        }.getOrNull() ?: return emptyList()
        val voices = voicesOf(doc.documentElement)
        val out = ArrayList<LyricLine>()
        for (p in elements(doc.documentElement, "p")) {
            line(p, voices)?.let { out += it }
        }
        return out
    }

    /** One <p>: its words, its text and its backing vocals. */
    private fun line(p: Element, voices: Map<String, Int>): LyricLine? {
        val begin = attr(p, "begin")?.let(::time)
        val lead = ArrayList<Syllable>()
        val backing = StringBuilder()
        collect(p, lead, backing, inBackground = false)
        val words = join(lead)
        val text = (if (words.isNotEmpty()) words.joinToString("") { it.text } else p.textContent.orEmpty())
            .replace(Regex("\\s+"), " ").trim()
        if (text.isEmpty()) return null
        val start = begin ?: words.firstOrNull()?.startMs ?: return null
        val end = attr(p, "end")?.let(::time)
            ?: attr(p, "dur")?.let(::time)?.let { start + it }
            ?: words.maxOfOrNull { it.endMs }
            ?: start
        val voice = attr(p, "agent")?.let { voices[it] } ?: VOICE_LEAD
        val background = backing.toString().replace(Regex("\\s+"), " ").trim()
            .removePrefix("(").removeSuffix(")").trim().ifEmpty { null }
        val wordSynced = words.size >= 2
        return LyricLine(
            startMs = start,
            endMs = maxOf(end, start),
            text = text,
            words = if (wordSynced) words else LrcParser.spreadWords(text, start, maxOf(end, start)),
            wordSynced = wordSynced,
            voice = voice,
            background = background,
        )
    }

    /** A timed span's text, or the untimed text between spans (spacing). */
    private class Syllable(val text: String, val startMs: Long?, val endMs: Long?)

    /** Walks a line in document order, sorting its timed spans into lead and backing text. */
    private fun collect(node: Node, lead: MutableList<Syllable>, backing: StringBuilder, inBackground: Boolean) {
        var child = node.firstChild
        while (child != null) {
            when (child.nodeType) {
                Node.TEXT_NODE, Node.CDATA_SECTION_NODE ->
                    if (inBackground) backing.append(child.nodeValue) else lead += Syllable(child.nodeValue, null, null)
                Node.ELEMENT_NODE -> {
                    val el = child as Element
                    val bg = inBackground || attr(el, "role") == "x-bg"
                    val b = attr(el, "begin")?.let(::time)
                    val e = attr(el, "end")?.let(::time)
                    // A timed span without nested elements is one syllable; anything else is
                    // walked into.
                    if (!bg && b != null && elementChildren(el).isEmpty()) {
                        lead += Syllable(el.textContent.orEmpty(), b, e ?: b)
                    } else if (el.localNameOrName() != "br") {
                        collect(el, lead, backing, bg)
                    } else if (!bg) {
                        lead += Syllable(" ", null, null)
                    }
                }
            }
            child = child.nextSibling
        }
    }

    /**
     * Joins syllables into words: spans with nothing between them belong to one word, and the
     * whitespace after a word stays on it so the words joined give the line.
     */
    private fun join(syllables: List<Syllable>): List<LyricWord> {
        val words = ArrayList<LyricWord>()
        var open: LyricWord? = null
        for (s in syllables) {
            if (s.startMs == null) {
                // Untimed text: spacing closes the open word; other untimed text is dropped.
                if (s.text.isNotEmpty() && s.text.isBlank() && open != null) {
                    words += open.copy(text = open.text + " ")
                    open = null
                }
                continue
            }
            if (s.text.isEmpty()) continue
            open = if (open == null) LyricWord(s.text, s.startMs, s.endMs ?: s.startMs)
            else open.copy(text = open.text + s.text, endMs = maxOf(open.endMs, s.endMs ?: s.startMs))
            // A syllable that itself ends in a space closes its word.
            if (s.text.last().isWhitespace()) {
                words += open.copy(text = open.text.trimEnd() + " ")
                open = null
            }
        }
        open?.let { words += it }
        if (words.isNotEmpty()) words[words.lastIndex] = words.last().copy(text = words.last().text.trimEnd())
        return words.filter { it.text.isNotBlank() }
    }

    /**
     * Voice sides from the agents declared in the head: groups sing together, people alternate
     * between the lead and the second side in the order they are declared.
     */
    private fun voicesOf(root: Element): Map<String, Int> {
        val out = LinkedHashMap<String, Int>()
        var persons = 0
        for (agent in elements(root, "agent")) {
            val id = attr(agent, "id") ?: continue
            out[id] = if (agent.getAttribute("type") == "group") VOICE_TOGETHER
            else if (persons++ % 2 == 0) VOICE_LEAD else VOICE_SECOND
        }
        return out
    }

    /**
     * A TTML time expression in milliseconds: a clock time ("1:02.5", "01:02:03.250",
     * "00:01:02:12" with frames at 30 per second) or an offset time ("12.5s", "750ms", "2m",
     * "1h", or a bare "12.5" read as seconds). Null for anything else.
     */
    fun time(clock: String): Long? {
        val c = clock.trim()
        if (c.isEmpty()) return null
        OFFSET_TIME.matchEntire(c)?.let { m ->
            val v = m.groupValues[1].toDoubleOrNull() ?: return null
            val factor = when (m.groupValues[2]) {
                "h" -> 3_600_000.0
                "m" -> 60_000.0
                "ms" -> 1.0
                "f" -> 1000.0 / 30
                else -> 1000.0
            }
            return Math.round(v * factor)
        }
        val parts = c.split(':')
        if (parts.size !in 2..4 || parts.any { it.isEmpty() }) return null
        val frames = if (parts.size == 4) parts[3].toDoubleOrNull() ?: return null else 0.0
        val hms = parts.take(3)
        var seconds = 0.0
        for ((i, p) in hms.withIndex()) {
            val v = p.toDoubleOrNull() ?: return null
            // Only the last part may carry a fraction.
            if (v < 0 || (i < hms.lastIndex && p.contains('.'))) return null
            seconds = seconds * 60 + v
        }
        return Math.round(seconds * 1000 + frames * 1000 / 30)
    }

    private val OFFSET_TIME = Regex("(\\d+(?:\\.\\d+)?)(h|ms|m|s|f)?")

    /** An attribute by its local name, whatever namespace prefix it carries. */
    private fun attr(el: Element, local: String): String? {
        val attrs = el.attributes
        for (i in 0 until attrs.length) {
            val a = attrs.item(i)
            val name = a.localName ?: a.nodeName.substringAfter(':')
            if (name == local) return a.nodeValue
        }
        return null
    }

    private fun Node.localNameOrName(): String = localName ?: nodeName.substringAfter(':')

    private fun elementChildren(el: Element): List<Element> {
        val out = ArrayList<Element>()
        var c = el.firstChild
        while (c != null) {
            if (c is Element) out += c
            c = c.nextSibling
        }
        return out
    }

    /** Every element below [root] with this local name, in document order. */
    private fun elements(root: Element, local: String): List<Element> {
        val list = root.getElementsByTagNameNS("*", local)
        return (0 until list.length).map { list.item(it) as Element }
    }
}
