/*
 * Folds modifier elements into one PaddingModifier, adding each padding element onto it and
 * leaving the accumulator untouched for other elements, so it stays null when no padding appears.
 */
package androidx.glance.layout

import androidx.glance.GlanceModifier

/** Accumulator for collecting padding modifiers while folding. */
private object CollectPaddingAccumulator :
    Function2<PaddingModifier?, GlanceModifier.Element, PaddingModifier?> {
    override fun invoke(
        acc: PaddingModifier?,
        modifier: GlanceModifier.Element
    ): PaddingModifier? = if (modifier is PaddingModifier) {
        (acc ?: PaddingModifier()).plus(modifier)
    } else {
        acc
    }
}
