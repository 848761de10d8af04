/*
 * Models styled runs of text for the segmented text composable, with a helper that cuts a string
 * into plain and highlighted runs.
 */
package com.brivitra.patientengagement.core.compose

import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/** How a text segment is emphasised beyond its ramp step. */
enum class MyChartTextSegmentAttribute {
    BOLD
}

/** A run of text with its ramp step, drawn in one line of text with the runs beside it. */
data class MyChartTextSegment(
    val text: String,
    val style: FontRamp,
    val attributes: List<MyChartTextSegmentAttribute> = emptyList()
) {
    companion object {
        /**
         * Splits [full] into segments: each occurrence of [highlight] styled like [highlighted], the
         * rest like [normal] (their own text is ignored).
         */
        fun highlightSubstring(
            full: String,
            highlight: String,
            normal: MyChartTextSegment,
            highlighted: MyChartTextSegment
        ): List<MyChartTextSegment> {
            // An empty highlight would match at every index without advancing start, looping
            // forever, so the whole string becomes one normal run.
            if (highlight.isEmpty()) return listOf(normal.copy(text = full))
            val segments = mutableListOf<MyChartTextSegment>()
            var start = 0
            while (true) {
                val index = full.indexOf(highlight, start)
                if (index < 0) break
                // Skips empty normal runs, such as between two matches that touch.
                if (index > start) segments += normal.copy(text = full.substring(start, index))
                segments += highlighted.copy(text = highlight)
                // Matches do not overlap, because the search resumes after the whole match. E.g.
                // "aaa" with highlight "aa" gives highlighted "aa", then normal "a".
                start = index + highlight.length
            }
            if (start < full.length) segments += normal.copy(text = full.substring(start))
            return segments
        }
    }
}
