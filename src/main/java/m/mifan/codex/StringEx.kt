/*
 * Cuts out the text between two markers. An empty marker stands for the string's start or end, and
 * a marker that is not found gives "".
 */
package m.mifan.codex

fun String.substring(start: String, end: String): String {
    val fromIndex = if (start.isEmpty()) 0 else indexOf(start)
    if (fromIndex < 0) return ""
    // The end search begins after the start marker: "a[b]c".substring("[", "]") gives "b", and
    // "x=1".subLeft("=") gives "1".
    val toIndex = if (end.isEmpty()) length else indexOf(end, fromIndex + start.length)
    if (toIndex < 0) return ""
    return substring(fromIndex + start.length, toIndex)
}

fun String.subLeft(char: String): String = substring(char, "")

fun String.subRight(char: String): String = substring("", char)
