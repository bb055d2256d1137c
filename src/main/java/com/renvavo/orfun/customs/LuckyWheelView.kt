/*
 * Draws a wheel of equal slices, one per item, and spins the whole view so that a chosen slice
 * stops under the top pointer. setData copies the list and redraws. onDraw lays slice i clockwise
 * from twelve o'clock, then rotates the canvas to place its text and icon. A spin lasts one second
 * for each full turn set by setRound, and the listener is called from the animation's end action.
 */
package com.renvavo.orfun.customs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

/** A wheel of blocks, the first one starting at the top pointer and the others clockwise. */
class LuckyWheelView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var items: List<LuckyItem> = emptyList()
    private var round = 1
    private var listener: LuckyRoundItemSelectedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Told once when the wheel stops, with the landed block's position counted from 1. */
    interface LuckyRoundItemSelectedListener {
        fun luckyRoundItemSelected(index: Int)
    }

    fun setData(data: List<LuckyItem>) {
        // toList copies the list, so later changes to the caller's list do not alter the drawn
        // blocks until setData is called again.
        items = data.toList()
        invalidate()
    }

    fun setRound(round: Int) {
        this.round = round
    }

    fun setLuckyRoundItemSelectedListener(listener: LuckyRoundItemSelectedListener) {
        this.listener = listener
    }

    /** Turns [round] full turns and stops with the block at [index] under the pointer. */
    fun startLuckyWheelWithTargetIndex(index: Int) {
        val sweep = 360f / items.size
        // Brings the current angle back within one turn so the target below is always ahead of it;
        // otherwise angles left over from earlier spins could exceed the new target and the wheel
        // would turn backwards.
        rotation %= 360f
        // The end angle puts the middle of block index at the top. With 4 blocks (sweep 90), index
        // 1 and round 1, it is 360+360-135 = 585, which rests at 225 degrees. The block's middle,
        // drawn 135 degrees clockwise from the top, then moves to 360.
        animate().rotation(round * 360f + 360f - (index + 0.5f) * sweep)
            .setDuration(round * 1000L).setInterpolator(DecelerateInterpolator())
            .withEndAction { listener?.luckyRoundItemSelected(index + 1) }.start()
    }

    override fun onDraw(canvas: Canvas) {
        if (items.isEmpty()) return
        val size = minOf(width, height).toFloat()
        val radius = size / 2
        val box = RectF(0f, 0f, size, size)
        val sweep = 360f / items.size
        paint.textSize = radius / 8
        paint.textAlign = Paint.Align.CENTER
        items.forEachIndexed { i, item ->
            paint.color = item.color
            // Arc angles run clockwise from three o'clock, so subtracting 90 starts block 0 at the
            // top.
            canvas.drawArc(box, i * sweep - 90f, sweep, true, paint)
            canvas.save()
            // Rotating about the centre by the block's middle angle lets text and icon be drawn at
            // fixed upright spots above the centre; restore undoes the rotation before the next
            // block.
            canvas.rotate((i + 0.5f) * sweep, radius, radius)
            paint.color = Color.WHITE
            canvas.drawText(item.text, radius, radius / 3, paint)
            context.getDrawable(item.icon)?.run {
                setBounds((radius * 0.9f).toInt(), (radius * 0.4f).toInt(), (radius * 1.1f).toInt(), (radius * 0.6f).toInt())
                draw(canvas)
            }
            canvas.restore()
        }
    }
}
