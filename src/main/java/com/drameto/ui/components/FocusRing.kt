/*
 * Draws a focus ring for clickable content: the factory gives each interaction source its own
 * node, which listens for focus and unfocus events and redraws only when the focused state
 * changes. When focused, the node draws the content first, then a faint fill and a stroke of the
 * shape's outline in the color from LocalFocusRingColor. Equality by shape lets Compose keep
 * existing nodes when an equal factory is passed again.
 */
package com.drameto.ui.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

class FocusRing(private val shape: Shape) : IndicationNodeFactory {

    private companion object {
        val RING = 2.5f.dp
    }

    private class Node(
        private val interactions: InteractionSource,
        private val shape: Shape,
    ) : Modifier.Node(), CompositionLocalConsumerModifierNode, DrawModifierNode {

        /**
         * Starts false, so nothing extra is drawn until a Focus interaction arrives.
         */
        private var focused = false

        override fun onAttach() {
            coroutineScope.launch {
                // Press, hover and other interactions return early and leave the state untouched.
                interactions.interactions.collect { interaction ->
                    val next = when (interaction) {
                        is FocusInteraction.Focus -> true
                        is FocusInteraction.Unfocus -> false
                        else -> return@collect
                    }

                    // Skipping equal states avoids a redraw when the same focus event repeats.
                    if (next != focused) {
                        focused = next
                        invalidateDraw()
                    }
                }
            }
        }

        override fun ContentDrawScope.draw() {
            drawContent()

            if (!focused) return

            val color = currentValueOf(LocalFocusRingColor)
            val outline = shape.createOutline(size, layoutDirection, this)
            // An alpha of 0.14 tints the whole shape faintly beneath the ring.
            drawOutline(outline, color = color.copy(alpha = 0.14f))

            // A stroke is centered on the outline, so doubling RING gives 5dp, with 2.5dp falling
            // outside the shape's edge and 2.5dp inside.
            drawOutline(
                outline,
                color = color,
                style = Stroke(width = RING.toPx() * 2),
            )
        }
    }

    override fun create(interactionSource: InteractionSource): DelegatableNode {
        return Node(interactionSource, shape)
    }

    override fun equals(other: Any?): Boolean {
        return other is FocusRing && other.shape == this.shape
    }

    override fun hashCode(): Int {
        return shape.hashCode()
    }
}
