/*
 * Turns a code string and a flat "start,length,colour" list into ordered colour spans, and turns a
 * JSON grid into a padded table model, with no Android types involved. One instance remembers the
 * last key, code and ranges. apply compares each new frame against them and returns a
 * CodeBlockFrame only when something changed, parsing the spans for it and asking for a scroll
 * reset when the key differs. The companion functions keep no state and are called directly by the
 * view for colours, table cells, column widths and wide-character runs.
 */
package uts.sdk.modules.mogentDeviceSecure

import org.json.JSONArray

/**
 * The Android-free part of the code block: span parsing, palette lookup, the table model and
 * the equality guard that decides whether a frame needs rebuilding at all.
 */
class CodeBlockCore {
	companion object {
		/** At most this many spans are taken from one ranges string. */
		const val MAX_SPANS = 1024

		/** Span colours, indexed by colour id; id 0 is the plain text colour. */
		val PALETTE = longArrayOf(
			0xFFE6EDF3L, 0xFFFF7B72L, 0xFFA5D6FFL, 0xFF8B949EL,
			0xFF79C0FFL, 0xFFD2A8FFL, 0xFF7EE787L
		)

		/**
		 * Reads "start,length,colour,..." and returns well-formed spans only: a range that
		 * escapes the text, overlaps the range before it, or names a colour outside 1..6 is
		 * skipped. A field that is not a number, or a field count that is not a multiple of
		 * three, yields no spans at all. Rejecting overlaps keeps the spans in order and
		 * non-overlapping for the SpannableString.
		 */
		fun parse(ranges: String, length: Int): List<CodeSpan> {
			if (ranges.isEmpty()) return emptyList()
			val fields = ranges.split(',')
			// For example "0,5,1,7" has four fields, so it yields nothing.
			if (fields.size % 3 != 0) return emptyList()
			val out = ArrayList<CodeSpan>()
			// floor is the end of the last accepted span, so a start below it would overlap. With
			// length 20, "0,5,1,3,4,2" keeps 0..5, sets floor to 5, then skips the span at 3.
			var floor = 0
			var index = 0
			// index + 2 < size guarantees a full triple. Once MAX_SPANS spans are accepted, the
			// remaining fields are never read, even if they are not numbers.
			while (index + 2 < fields.size && out.size < MAX_SPANS) {
				val start = fields[index].toIntOrNull()
				val len = fields[index + 1].toIntOrNull()
				val colour = fields[index + 2].toIntOrNull()
				index += 3
				// A bad number before the cap also throws away the spans already accepted.
				if (start == null || len == null || colour == null) return emptyList()
				val end = start + len
				// A negative start fails because floor starts at 0. An end equal to length is
				// allowed, since end is exclusive.
				if (start < floor || len <= 0 || end > length) continue
				if (colour !in 1..6) continue
				out.add(CodeSpan(start, end, colour))
				floor = end
			}
			return out
		}

		/**
		 * An id outside the palette's indices, including a negative one, falls back to colour 0.
		 * toInt keeps the low 32 bits, which turns the ARGB long into an Android colour int.
		 */
		fun colour(id: Int): Int = PALETTE.getOrElse(id) { PALETTE[0] }.toInt()

		// ========== 表格 ==========

		/** Caps on the grid a table payload may produce. */
		const val TABLE_MAX_ROWS = 200
		const val TABLE_MAX_COLUMNS = 20
		const val TABLE_TEXT_DP = 14f
		const val TABLE_ROW_DP = 34f
		const val TABLE_LINE_DP = 20f

		/** The cells of a JSON array of string arrays, short rows padded with empty cells to the
		 *  widest row. Null when the input is empty, malformed, or holds anything but strings. */
		fun tableModel(grid: String): List<List<String>>? {
			if (grid.isEmpty()) return null
			return try {
				val nested = JSONArray(grid)
				// An empty top-level array gives null rather than an empty table.
				if (nested.length() == 0) return null
				val rows = ArrayList<List<String>>()
				var columns = 0
				// Rows past TABLE_MAX_ROWS and cells past TABLE_MAX_COLUMNS are dropped silently
				// instead of rejecting the input.
				for (r in 0 until minOf(nested.length(), TABLE_MAX_ROWS)) {
					// One row that is not an array makes the whole result null.
					val row = nested.optJSONArray(r) ?: return null
					val cells = ArrayList<String>()
					for (c in 0 until minOf(row.length(), TABLE_MAX_COLUMNS)) {
						// A number, boolean or JSON null cell fails the String cast and nulls the
						// whole table.
						cells.add(row.opt(c) as? String ?: return null)
					}
					columns = maxOf(columns, cells.size)
					rows.add(cells)
				}
				// For example "[[]]" has no cells at all, so it gives null.
				if (columns == 0) return null
				// [["a","b"],["c"]] becomes [["a","b"],["c",""]].
				rows.map { cells ->
					if (cells.size == columns) cells else cells + List(columns - cells.size) { "" }
				}
			} catch (e: Exception) {
				null
			}
		}

		/**
		 * Per-column widths: the widest measured cell of each column plus padding, clamped to
		 * [min, max]. Rows missing a column count as zero width there.
		 */
		fun columnWidths(
			measured: List<List<Float>>,
			padding: Float,
			max: Float,
			min: Float
		): List<Float> {
			// maxOf below only runs when columns > 0, which means measured is non-empty, so it
			// cannot throw on an empty list.
			val columns = measured.maxOfOrNull { it.size } ?: 0
			// With measured [[30,50],[40]], padding 10, min 20 and max 100, the widths are 50 and
			// 60.
			return (0 until columns).map { c ->
				val widest = measured.maxOf { row -> if (c < row.size) row[c] else 0f }
				(widest + padding).coerceIn(min, max)
			}
		}

		/**
		 * The runs of characters above U+2E80 (CJK and everything after it), which are drawn
		 * full width and get their own horizontal scale.
		 */
		fun wideRuns(text: String): List<IntRange> {
			val out = ArrayList<IntRange>()
			var start = -1
			for (i in text.indices) {
				// This compares UTF-16 code units, so both surrogate halves count as wide and
				// supplementary characters fall inside runs.
				val wide = text[i].code > 0x2E80
				if (wide && start < 0) start = i
				if (!wide && start >= 0) {
					out.add(start until i)
					start = -1
				}
			}
			// Closes a run that reaches the end of the text; "ab中文c" gives [2..3].
			if (start >= 0) out.add(start until text.length)
			return out
		}
	}

	/**
	 * All three are null before the first apply, so the first call always produces a frame.
	 */
	private var key: String? = null
	private var code: String? = null
	private var ranges: String? = null

	/**
	 * Resolves one frame. Returns null when the key, the text and the ranges all equal the last
	 * ones, so nothing needs rebuilding; the scroll is reset only when the key changes.
	 */
	fun apply(key: String, code: String, ranges: String): CodeBlockFrame? {
		if (key == this.key && code == this.code && ranges == this.ranges) return null
		// Must be computed before the fields below are overwritten.
		val resetScroll = key != this.key
		this.key = key
		this.code = code
		this.ranges = ranges
		// Spans are bounded by this frame's code length.
		return CodeBlockFrame(code, parse(ranges, code.length), resetScroll)
	}

	/** The last code applied, or an empty string before the first frame. */
	fun current(): String = code ?: ""
}
