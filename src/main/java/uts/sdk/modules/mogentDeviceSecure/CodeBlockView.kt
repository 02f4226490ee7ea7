/*
 * Hosts a code block or table inside a uni-app native element. bind creates the view and attaches
 * it, after which render or renderTable is called once per frame. Both go through one
 * CodeBlockCore, whose apply returns null for an unchanged frame, so the view is then left alone.
 * A single TextView shows code and also the plain-text table fallback, restyled by theme, while
 * TableGridView draws parsed tables; showGrid keeps only one of them visible. copyText and
 * isTable, set by the last render, decide what a long press puts on the clipboard and which label
 * it uses.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ScaleXSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSAndroid
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * One code block or table: a horizontally scrolling view holding either a single coloured
 * TextView or a table grid. Long-pressing anywhere copies the source text.
 */
class CodeBlockView(context: Context) : HorizontalScrollView(context) {
	companion object {
		/**
		 * The pixel area above which no hardware layer is used. wantsLayer multiplies as Long so
		 * large sizes cannot overflow Int.
		 */
		const val LAYER_MAX_PIXELS = 2_527_200L

		@JvmStatic
		fun bind(element: Any): CodeBlockView {
			// The cast throws if the element is not a UniNativeViewElement. Without a native
			// context the activity is used, and without either the bind fails.
			val uiElement = element as UniNativeViewElement
			val view = CodeBlockView(
				uiElement.nativeContext ?: UTSAndroid.getUniActivity()
					?: throw IllegalStateException("code_block_context_unavailable")
			)
			uiElement.bindAndroidView(view)
			return view
		}

		/** A hardware layer only for a non-empty view whose area stays within LAYER_MAX_PIXELS. */
		fun wantsLayer(width: Int, height: Int): Boolean =
			width > 0 && height > 0 &&
				width.toLong() * height <= LAYER_MAX_PIXELS
	}

	private val core = CodeBlockCore()

	private val text = TextView(context)
	private val grid = TableGridView(context)
	private val content = FrameLayout(context)
	/**
	 * Stays empty until the first render, so an early long press copies empty text.
	 */
	private var copyText = ""
	/**
	 * false matches the code style set up in init, which lets theme skip its first call from
	 * render.
	 */
	private var isTable = false

	init {
		// 10dp inset on every side of the text.
		val density = resources.displayMetrics.density
		// At density 2.75 this is 27 px, since 27.5 is truncated.
		val inset = (10f * density).toInt()
		isHorizontalScrollBarEnabled = false
		isFillViewport = true
		setBackgroundColor(0xFF1F2933.toInt())
		text.setTypeface(Typeface.MONOSPACE)
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
		// setLineHeight is API 28; below that the equivalent adds the per-line surplus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			text.setLineHeight((18f * density).toInt())
		} else {
			val fm = text.paint.fontMetricsInt
			text.setLineSpacing(18f * density - (fm.descent - fm.ascent), 1f)
		}
		text.setTextColor(CodeBlockCore.colour(0))
		text.setHorizontallyScrolling(true)
		text.gravity = Gravity.TOP or Gravity.START
		text.setPadding(inset, inset, inset, inset)
		text.setIncludeFontPadding(false)
		// Both children share one container, so the same scroll range serves code and table.
		content.addView(text, FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		))
		// The grid starts hidden, so a fresh view shows the empty code text.
		content.addView(grid, FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		))
		grid.visibility = android.view.View.GONE
		addView(content, ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		))

		// Holding the block copies it.
		setOnLongClickListener { copy(); true }
		// Children consume their own long presses, so each one needs the listener, not just the
		// scroll view.
		text.setOnLongClickListener { copy(); true }
		grid.setOnLongClickListener { copy(); true }
	}

	/** Switches the hardware layer on or off as the size crosses the wantsLayer limit. */
	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		val layer = if (wantsLayer(w, h)) android.view.View.LAYER_TYPE_HARDWARE else android.view.View.LAYER_TYPE_NONE
		// Changes the layer only on a real switch, so resizes within the same side of the limit
		// leave it alone.
		if (layerType != layer) setLayerType(layer, null)
	}

	/** One frame of {code, "start,length,colour,..."}: a single Spannable over the whole string. */
	fun render(key: String, code: String, ranges: String) {
		val frame = core.apply(key, code, ranges) ?: return
		val spannable = SpannableString(frame.code)
		for (span in frame.spans) {
			spannable.setSpan(
				ForegroundColorSpan(CodeBlockCore.colour(span.colour)),
				span.start, span.end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
			)
		}
		// Restores the code size, colour and background when the previous frame was a table.
		theme(false)
		showGrid(false)
		copyText = frame.code
		text.text = spannable
		// With the same key only the text and colours update, and the scroll position is kept.
		if (frame.resetScroll) scrollTo(0, 0)
	}

	/** Grid and text share one scroll range; at most one of them is ever visible. */
	private fun showGrid(on: Boolean) {
		grid.visibility = if (on) android.view.View.VISIBLE else android.view.View.GONE
		text.visibility = if (on) android.view.View.GONE else android.view.View.VISIBLE
	}

	/**
	 * One table frame. The plain table text is always what gets copied. When the grid JSON parses
	 * into a table model the grid is drawn; otherwise the table text is shown instead.
	 */
	fun renderTable(key: String, table: String, grid: String) {
		// Parsed before apply, so this work happens even when the frame turns out to be unchanged.
		val model = CodeBlockCore.tableModel(grid)
		// The "table:" prefix keeps table keys apart from code keys, so a switch between modes
		// under one key rebuilds and resets the scroll. The NUL joins table and grid so a change
		// in either counts. Empty ranges give no spans.
		val frame = core.apply("table:" + key, table + "\u0000" + grid, "") ?: return
		copyText = table
		if (model != null) {
			theme(true)
			// Grid mode replaces theme's light grey with white.
			setBackgroundColor(0xFFFFFFFF.toInt())
			this.grid.setModel(model)
			showGrid(true)
			if (frame.resetScroll) scrollTo(0, 0)
			return
		}
		showGrid(false)
		theme(true)
		val spannable = SpannableString(table)
		// Scale wide runs so one wide character takes exactly the width of two "0"s.
		val latin = text.paint.measureText("0")
		val cjk = text.paint.measureText("中")
		if (latin > 0f && cjk > 0f) {
			// If "0" measures 7 px and the wide glyph 16 px, the scale is 0.875. Within 1% of 1 it
			// is skipped.
			val scale = latin * 2f / cjk
			if (abs(scale - 1f) > 0.01f) {
				for (run in CodeBlockCore.wideRuns(table)) {
					spannable.setSpan(
						ScaleXSpan(scale),
						run.first, run.last + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
					)
				}
			}
		}
		theme(true)
		setBackgroundColor(0xFFF1F4F6.toInt())
		text.text = spannable
		if (frame.resetScroll) scrollTo(0, 0)
	}

	/**
	 * Switches the shared TextView between the code style (mono 12/18dp on dark) and the table
	 * style (14/20dp on light); does nothing when the style is already the requested one.
	 */
	private fun theme(table: Boolean) {
		// Skips reapplying the size and line height when the style is unchanged.
		if (table == isTable) return
		isTable = table
		setBackgroundColor(if (table) 0xFFF1F4F6.toInt() else 0xFF1F2933.toInt())
		text.setTextColor(if (table) 0xFF1C2D37.toInt() else CodeBlockCore.colour(0))
		val density = resources.displayMetrics.density
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (table) CodeBlockCore.TABLE_TEXT_DP else 12f)
		val line = if (table) CodeBlockCore.TABLE_LINE_DP else 18f
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			text.setLineHeight((line * density).toInt())
		} else {
			val fm = text.paint.fontMetricsInt
			text.setLineSpacing(line * density - (fm.descent - fm.ascent), 1f)
		}
	}

	private fun copy() {
		// Returns without a toast when no clipboard service is available.
		val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
			as ClipboardManager? ?: return
		clipboard.setPrimaryClip(
			ClipData.newPlainText(if (isTable) "table" else "code", copyText)
		)
		Toast.makeText(
			context, if (isTable) "已复制表格" else "已复制代码", Toast.LENGTH_SHORT
		).show()
	}
}
