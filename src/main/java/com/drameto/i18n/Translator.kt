/*
 * Tr keeps no state; f walks the template once, copying characters and substituting placeholders.
 */
package com.drameto.i18n

/*
 * String lookup. t() currently returns the English text unchanged; f() fills in
 * positional placeholders.
 */
object Tr {
    fun t(english: String): String {
        return english
    }

    /* f() takes a template with Java-style {0}, {1}, ... placeholders. Placeholders
       that are not a valid argument index are left as they are. */
    fun f(template: String, vararg args: Any?): String {
        // With no arguments or no brace nothing can be replaced, so the template comes back
        // unchanged.
        if (args.isEmpty() || "{" !in template) return template
        val out = StringBuilder(template.length + 16)
        var i = 0
        while (i < template.length) {
            val c = template[i]
            if (c == '{') {
                val close = template.indexOf('}', i + 1)
                // close > i + 1 rejects "{}" and a brace with no closing partner, where indexOf
                // gives -1; non-numeric text also gives null.
                val idx = if (close > i + 1) template.substring(i + 1, close).toIntOrNull() else null
                // For example, f("{0} and {2}", "x") gives "x and {2}".
                if (idx != null && idx in args.indices) { out.append(args[idx]); i = close + 1; continue }
            }
            out.append(c); i++
        }
        return out.toString()
    }
}
