package com.velmeren.Helpers.Extensions

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/**
 * The text with every occurrence of part in the given colour. An empty part colours nothing.
 */
fun createColorSpanText(text: String, part: String, color: Int): SpannableString {
    val result = SpannableString(text)
    if (part.isEmpty()) {
        return result
    }
    var start = text.indexOf(part)
    while (start >= 0) {
        result.setSpan(ForegroundColorSpan(color), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        start = text.indexOf(part, start + part.length)
    }
    return result
}
