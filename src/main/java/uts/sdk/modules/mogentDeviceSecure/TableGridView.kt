/*
 * Draws a fixed grid of text cells with a bold, shaded header row. setModel measures each cell,
 * asks CodeBlockCore.columnWidths for per-column widths, ellipsizes the text to fit, then requests
 * layout and redraw. onMeasure and onDraw both read the cells and widths that setModel stored.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import kotlin.math.ceil
import kotlin.math.max

class TableGridView(context: Context) : View(context) {
  private val density = resources.displayMetrics.density
  private val textPx = CodeBlockCore.TABLE_TEXT_DP * density
  private val cellPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = textPx; color = 0xff1c2d37.toInt() }
  private val headPaint = TextPaint(cellPaint).apply { isFakeBoldText = true }
  private val linePaint = Paint().apply { color = 0xffdde3e7.toInt(); strokeWidth = max(1f, density * 0.75f) }
  private val bandPaint = Paint().apply { color = 0xfff1f4f6.toInt() }
  private var cells: List<List<CharSequence>> = emptyList()
  private var widths: List<Float> = emptyList()
  /**
   * 34 dp per row; at density 2 that is 68 px.
   */
  private val row = TABLE_ROW_DP * density
  fun setModel(model: List<List<String>>) {
    // Header cells are measured with the bold paint. The 16 dp is the combined left and right
    // padding of a cell.
    widths = CodeBlockCore.columnWidths(model.mapIndexed { rowIndex, line -> line.map { text -> (if (rowIndex == 0) headPaint else cellPaint).measureText(text) } }, 16f * density, MAX_COLUMN_DP * density, MIN_COLUMN_DP * density)
    // Text is cut to the column width minus 16 dp because it is drawn 8 dp in from the column
    // edge.
    cells = model.mapIndexed { rowIndex, line -> line.mapIndexed { column, text -> TextUtils.ellipsize(text, if (rowIndex == 0) headPaint else cellPaint, widths[column] - 16f * density, TextUtils.TruncateAt.END) as CharSequence } }
    requestLayout(); invalidate()
  }
  /**
   * The measure specs are ignored. Width adds one stroke so the last vertical line fits, and
   * height adds 1 dp.
   */
  override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(ceil(widths.sum() + linePaint.strokeWidth).toInt(), ceil(cells.size * row + density).toInt())
  override fun onDraw(canvas: Canvas) {
    if (cells.isEmpty()) return
    // The shaded band covers only the header row.
    val width = widths.sum(); canvas.drawRect(0f, 0f, width, row, bandPaint)
    // Lines are shifted by half a stroke so the line at 0 is not clipped.
    val inset = linePaint.strokeWidth / 2f
    // n rows need n+1 horizontal lines, including the bottom border.
    for (i in 0..cells.size) canvas.drawLine(0f, i * row + inset, width, i * row + inset, linePaint)
    var x = 0f
    for (i in 0..widths.size) {
      canvas.drawLine(x + inset, 0f, x + inset, cells.size * row, linePaint)
      if (i < widths.size) x += widths[i]
    }
    cells.indices.forEach { rowIndex ->
      val paint = if (rowIndex == 0) headPaint else cellPaint
      // Centres the text vertically: with row 68, ascent −26 and descent 7, row 0's baseline is 34
      // + 9.5 = 43.5.
      val baseline = rowIndex * row + row / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
      var cellX = 0f
      cells[rowIndex].indices.forEach { column -> canvas.drawText(cells[rowIndex][column], 0, cells[rowIndex][column].length, cellX + PAD_DP * density, baseline, paint); cellX += widths[column] }
    }
  }
  companion object { const val TABLE_ROW_DP = 34f; private const val MIN_COLUMN_DP = 48f; private const val MAX_COLUMN_DP = 280f; private const val PAD_DP = 8f }
}
