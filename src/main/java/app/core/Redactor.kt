/*
 * Scrubs free text line by line: any line matching a credential-like key or a memory-map entry is
 * dropped whole, and each kept line has emails, URLs, long tokens, stack-frame pcs, named
 * addresses and hex literals swapped for placeholders.
 */
package app.core

object Redactor {
    private val sensitiveKeyPattern = Regex(
        "(?i)(bearer|token|password|authorization|cookie|credential|accountname|account_name)",
    )
    private val emailPattern = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")
    private val urlPattern = Regex("(?i)https?://[^\\s<>]+")
    private val secretPattern = Regex("(?<![A-Za-z0-9])[A-Za-z0-9_+/=\\-]{40,}(?![A-Za-z0-9])")

    // 0x hex literals, and hex values following offset/addr/register names in "name[=:] value" shapes
    private val hexPattern = Regex("0[xX][0-9a-fA-F]{4,}")
    private val addressPattern =
        Regex("(?i)\\b(off(set)?|base|addr(ess)?|rva|vtable|ptr|pc|lr|sp|fp)\\b(\\s*[=:]\\s*|\\s+)(0[xX])?[0-9a-fA-F]{3,}")
    private val mappingLinePattern = Regex("(?i)\\b[0-9a-f]{8,16}-[0-9a-f]{8,16}\\s+[r-][w-][x-][ps]\\b")
    private val stackFramePattern = Regex("(?i)#\\d+\\s+pc\\s+[0-9a-f]{6,16}")

    fun redact(text: String): String {
        // lineSequence also splits on CR and CRLF, but output is rejoined with LF only; dropped
        // lines leave no marker.
        return text.lineSequence()
            .filterNot { sensitiveKeyPattern.containsMatchIn(it) }
            .filterNot { mappingLinePattern.containsMatchIn(it) }
            .map(::redactLine)
            .joinToString("\n")
    }

    private fun redactLine(line: String): String {
        var redacted = line
        redacted = emailPattern.replace(redacted, "[email]")
        redacted = urlPattern.replace(redacted, "[url]")
        // Runs before the address steps, so a 40-character hex run becomes [id] rather than 0x….
        redacted = secretPattern.replace(redacted, "[id]")

        // Addresses, after identifiers: "#07 pc <hex>" stack frames first, then named values,
        // then any remaining 0x literals
        redacted = stackFramePattern.replace(redacted, "#pc …")
        // Keeps the name, so "offset: 0x1a2b" becomes "offset=…".
        redacted = addressPattern.replace(redacted) { "${it.groupValues[1]}=…" }
        redacted = hexPattern.replace(redacted, "0x…")

        return redacted
    }
}
