package app.hop.android.ui.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** Badge and text share one line when the text fits beside the badge; otherwise the badge sits
 *  on its own line with the third child placed underneath it. */
internal object BadgeThenTextMeasurePolicy : MeasurePolicy {
    /**
     * Children are badge, one-line text and wrapped text; the third is measured only when
     * wrapping.
     */
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Children may be smaller than the incoming minimum size.
        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val badge = measurables[0].measure(childConstraints)
        // Width left for the text beside the badge.
        val availableTextWidth = (childConstraints.maxWidth - badge.width).coerceAtLeast(0)
        // An unbounded width always keeps everything on one line.
        val needsWrap = childConstraints.maxWidth != Constraints.Infinity &&
            measurables[1].maxIntrinsicWidth(badge.height) > availableTextWidth
        if (needsWrap) {
            val text = measurables[2].measure(childConstraints)
            // The wrapped layout is as wide as its wider line.
            val width = maxOf(badge.width, text.width)
            return layout(width, badge.height + text.height) {
                badge.place(0, 0)
                text.place(0, badge.height)
            }
        }
        val text = measurables[1].measure(
            childConstraints.copy(
                maxWidth = if (childConstraints.maxWidth == Constraints.Infinity) {
                    Constraints.Infinity
                } else {
                    availableTextWidth
                },
            ),
        )
        val height = maxOf(badge.height, text.height)
        return layout(badge.width + text.width, height) {
            // Both children are centred vertically; e.g. height 40 with a 24-high badge places the
            // badge at y = 8.
            badge.place(0, (height - badge.height) / 2)
            text.place(badge.width, (height - text.height) / 2)
        }
    }
}
