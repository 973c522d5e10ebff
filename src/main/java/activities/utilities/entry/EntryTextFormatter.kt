/*
 * Turns format-bar taps into text spans on the focused EditText, and converts those spans to and
 * from a tagged string for storage. setup binds each button to a tag code that reaches
 * applyFormatting, which picks cursor or selection handling; both first try removeFormat to toggle
 * a matching span off and otherwise call setSpanFromHtml to add one. toHtml and cleanTextToHtml
 * write spans out as tags inside an outer span, and formatOutput and removeHtmlTags read such
 * strings back, taking a leading '<' as the sign of markup. The "show_editor" preference, written
 * by setEditorShow and read by setup, decides whether the bar is shown, and kiosk mode skips
 * markup and hides the bar.
 */
package activities.utilities.entry

import activities.abstracts.AbstractActivity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.ParcelableSpan
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import mirovan.tpsllc.peiggs.mirovan.R
import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import org.jsoup.safety.Whitelist
import utilities.app.BaseApp

class EntryTextFormatter {

    companion object {

        /**
         * Acts only when the focused view is an EditText; null or any other view is ignored. A
         * selection formats exactly the selected range, while a bare cursor (selStart equal to
         * selEnd) sets up formatting for text typed next.
         */
        internal fun applyFormatting(selectedView: View?, code: String) {
            if (selectedView != null && selectedView is EditText) {
                val editText = selectedView
                val selStart = editText.selectionStart
                val selEnd = editText.selectionEnd
                if (editText.hasSelection()) {
                    formatSelection(editText, code, selStart, selEnd)
                } else {
                    formatOpenEnded(editText, code, selStart, selEnd)
                }
            }
        }

        /**
         * Scanning from the end means replacing one character with four never shifts the positions
         * still to be checked. For example "a\nb" becomes "a<br>b".
         */
        private fun convertLineBreaksToHtml(span: SpannableStringBuilder) {
            for (i in span.length - 1 downTo 0) {
                if (span[i] == '\n') {
                    span.replace(i, i + 1, "<br>")
                }
            }
        }

        /**
         * toHtml calls this before any tag is inserted, so only the user's own characters are
         * escaped. For example "a<b" becomes "a&lt;b".
         */
        private fun escapeHtml(span: SpannableStringBuilder) {
            // Replacing one character keeps the spans around it, so each span still covers its text.
            for (i in span.length - 1 downTo 0) {
                when (span[i]) {
                    '&' -> span.replace(i, i + 1, "&amp;")
                    '<' -> span.replace(i, i + 1, "&lt;")
                    '>' -> span.replace(i, i + 1, "&gt;")
                }
            }
        }

        /**
         * Both removeFormat bounds are the cursor position. If nothing was toggled off, a
         * zero-length INCLUSIVE_INCLUSIVE span is set at the cursor so that it grows over the text
         * typed there.
         */
        private fun formatOpenEnded(editText: EditText, code: String, selStart: Int, selEnd: Int) {
            val span = editText.text
            if (!removeFormat(code, span, selEnd, selEnd, true)) {
                setSpanFromHtml(editText, code, selStart, selEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }

        /**
         * EXCLUSIVE_EXCLUSIVE keeps the new span from spreading to text typed at either edge of
         * the selection.
         */
        private fun formatSelection(editText: EditText, code: String, selStart: Int, selEnd: Int) {
            val span = editText.text
            if (!removeFormat(code, span, selStart, selEnd, false)) {
                setSpanFromHtml(editText, code, selStart, selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * Picks the highlight colour from the current theme background value, and any value
         * outside 1 to 6 gets the default. toHtml writes the same lookup into the stored tag, so a
         * saved highlight keeps the colour of the theme that was active when saving.
         */
        private fun getHighlightColor(): String {
            return when (AbstractActivity.themeBackground) {
                1 -> "#474747"
                2 -> "#A0AEBA"
                3 -> "#BDABAA"
                4 -> "#3D3D52"
                5 -> "#474747"
                6 -> "#A89C7D"
                else -> "#CCCCCC"
            }
        }

        /**
         * The closing tag is placed at e plus the opening tag's length, because the first insert
         * shifted everything after s. For example s=2, e=5 and "<b>" put "</b>" at 8.
         */
        private fun insertTag(spanBuilder: SpannableStringBuilder, s: Int, e: Int, open: String, tag: String) {
            spanBuilder.insert(s, open)
            spanBuilder.insert(e + open.length, "</$tag>")
        }

        /**
         * Returns true when at least one matching span in range was trimmed, split or closed,
         * which tells both callers to toggle formatting off instead of adding a span. "ul" matches
         * no span type, so a list tap always falls through to insertion.
         */
        private fun removeFormat(tag: String, span: Editable, selStart: Int, selEnd: Int, isOpenEnded: Boolean): Boolean {
            var toReturn = false
            for (candidate in span.getSpans(selStart, selEnd, Any::class.java)) {
                // A span that already ends at the cursor and does not grow there is closed, so it
                // does not count as formatting that is on at the cursor.
                if (isOpenEnded && span.getSpanEnd(candidate) == selEnd && span.getSpanFlags(candidate) != Spanned.SPAN_INCLUSIVE_INCLUSIVE) continue
                // An underline match sets the result here, because the chain below has no
                // underline case and reaches its final continue for it.
                if (tag === "u" && candidate is UnderlineSpan) {
                    removeSpan(span, candidate as ParcelableSpan, isOpenEnded, selStart, selEnd)
                    toReturn = true
                }
                // Bold and italic share StyleSpan, so the style value decides: a bold request
                // skips italic spans and the reverse.
                if (tag === "b" && candidate is StyleSpan) {
                    if (candidate.style != Typeface.BOLD) continue
                    removeSpan(span, candidate as ParcelableSpan, isOpenEnded, selStart, selEnd)
                } else if (tag === "i" && candidate is StyleSpan) {
                    if (candidate.style != Typeface.ITALIC) continue
                    removeSpan(span, candidate as ParcelableSpan, isOpenEnded, selStart, selEnd)
                } else if (tag === "del" && candidate is StrikethroughSpan) {
                    removeSpan(span, candidate as ParcelableSpan, isOpenEnded, selStart, selEnd)
                } else if (tag === "h1" && candidate is RelativeSizeSpan) {
                    removeSpan(span, candidate as ParcelableSpan, isOpenEnded, selStart, selEnd)
                } else if (tag === "span" && candidate is BackgroundColorSpan) {
                    removeSpan(span, candidate as ParcelableSpan, isOpenEnded, selStart, selEnd)
                } else {
                    continue
                }
                // Reached only after one of the removeSpan calls in the chain above.
                toReturn = true
            }
            return toReturn
        }

        /**
         * A Spannable keeps one range per span object, so a split needs a fresh span with the same
         * settings for its second part. Other types give null, and that second part is then
         * dropped.
         */
        private fun copySpan(style: ParcelableSpan): ParcelableSpan? {
            return when (style) {
                is StyleSpan -> StyleSpan(style.style)
                is UnderlineSpan -> UnderlineSpan()
                is StrikethroughSpan -> StrikethroughSpan()
                is RelativeSizeSpan -> RelativeSizeSpan(style.sizeChange)
                is BackgroundColorSpan -> BackgroundColorSpan(style.backgroundColor)
                else -> null
            }
        }

        /**
         * In cursor mode the span stays on the existing text, but SPAN_MARK_MARK stops it growing
         * over text typed at its end. In selection mode the selected part is cut out of the span.
         */
        private fun removeSpan(span: Editable, style: ParcelableSpan, isOpenEnded: Boolean, selStart: Int, selEnd: Int) {
            if (isOpenEnded) {
                val openStart = span.getSpanStart(style)
                val openEnd = span.getSpanEnd(style)
                // For example, a span over 2..10 with the cursor at 5 becomes 2..5 with MARK_MARK,
                // plus a copy over 5..10 with EXCLUSIVE_EXCLUSIVE.
                if (openStart < selEnd && selEnd < openEnd) {
                    // With the cursor inside the span, it is split at the cursor so that text
                    // typed there joins neither part.
                    span.setSpan(style, openStart, selEnd, Spanned.SPAN_MARK_MARK)
                    copySpan(style)?.let { span.setSpan(it, selEnd, openEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                } else {
                    // With the cursor at or outside an edge, the span keeps its whole range and
                    // only its flags change.
                    span.setSpan(style, openStart, openEnd, Spanned.SPAN_MARK_MARK)
                }
            } else {
                val end = span.getSpanEnd(style)
                val start = span.getSpanStart(style)
                // The parts of the span outside the selection are kept. For example, a span over
                // 2..10 with a selection of 0..5 becomes 5..10, and a selection covering the whole
                // span removes it.
                if (selStart > start && selEnd < end) {
                    // A selection strictly inside splits the span: 2..10 with a selection of 4..6
                    // leaves 2..4 and 6..10.
                    span.setSpan(style, start, selStart, Spanned.SPAN_MARK_MARK)
                    copySpan(style)?.let { span.setSpan(it, selEnd, end, Spanned.SPAN_MARK_MARK) }
                } else if (selEnd < end) {
                    span.setSpan(style, selEnd, end, Spanned.SPAN_MARK_MARK)
                } else if (selStart > start) {
                    span.setSpan(style, start, selStart, Spanned.SPAN_MARK_MARK)
                } else {
                    span.removeSpan(style)
                }
            }
        }

        /**
         * Glide loads the bitmap asynchronously. When it is ready, the text "[img=filePath]" is
         * inserted at start and covered by an ImageSpan that draws the bitmap at its intrinsic
         * size. start is the offset given at call time and is not adjusted for edits made while
         * loading.
         */
        private fun setBackgroundImage(context: Context, span: Editable, start: Int, filePath: String) {
            Glide.with(context).load(filePath).asBitmap().into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                    val tag = "[img=$filePath]"
                    span.insert(start, tag)
                    val resources = context.resources
                    val d = BitmapDrawable(resources, resource)
                    d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
                    val imageSpan = ImageSpan(d)
                    span.setSpan(imageSpan, start, start + tag.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                }
            })
        }

        /**
         * Stores and returns the new show state. With showEditor true it flips the stored value,
         * whose default is true, so true becomes false and false becomes true. With showEditor
         * false it always stores false.
         */
        internal fun setEditorShow(context: Context, showEditor: Boolean): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val ed = prefs.edit()
            var toReturn = false
            if (showEditor) {
                if (prefs.getBoolean("show_editor", true)) {
                    toReturn = false
                } else {
                    toReturn = true
                }
            }
            // apply writes in the background, so callers use the returned value instead of reading
            // the preference again.
            ed.putBoolean("show_editor", toReturn)
            ed.apply()
            return toReturn
        }

        /**
         * Focus is read at click time, so a button acts on whichever field is focused when it is
         * tapped. A null clickView gets no listener.
         */
        private fun setFormatListener(activity: AppCompatActivity, clickView: View?, tag: String) {
            clickView?.setOnClickListener {
                val selectedView = activity.currentFocus
                applyFormatting(selectedView, tag)
            }
        }

        /**
         * Adds a span for the code over start..end with the caller's flags, and unknown codes do
         * nothing. "h1" scales text by 1.25. "ul" inserts bullet text instead of a span, with a
         * newline first unless the cursor is at offset 0.
         */
        private fun setSpanFromHtml(editText: EditText, code: String, start: Int, end: Int, flag: Int) {
            when (code) {
                "b" -> editText.text.setSpan(StyleSpan(Typeface.BOLD), start, end, flag)
                "i" -> editText.text.setSpan(StyleSpan(Typeface.ITALIC), start, end, flag)
                "u" -> editText.text.setSpan(UnderlineSpan(), start, end, flag)
                "del" -> editText.text.setSpan(StrikethroughSpan(), start, end, flag)
                "h1" -> editText.text.setSpan(RelativeSizeSpan(1.25f), start, end, flag)
                "span" -> editText.text.setSpan(BackgroundColorSpan(Color.parseColor(getHighlightColor())), start, end, flag)
                "ul" -> if (start > 0) {
                    editText.text.insert(start, "\n• ")
                } else {
                    editText.text.insert(start, "• ")
                }
            }
        }

        /**
         * Plain text is returned in kiosk mode, for empty text, and for text with no spans that
         * does not start with '<'.
         */
        private fun toHtml(text: Editable): String {
            if (BaseApp.isKiosk) {
                return text.toString()
            }
            if (text.isEmpty()) {
                return ""
            }

            val spanBuilder = SpannableStringBuilder(text)
            val spans = text.getSpans(0, text.length, Any::class.java)
            if (spans.isEmpty() && text[0] != '<') {
                return spanBuilder.toString()
            }
            // The user's own '&', '<' and '>' are escaped so that the markup shows them as text.
            // Plain text starting with '<' is stored as markup too, or it would be read as markup.
            escapeHtml(spanBuilder)
            var isMarkupAdded = text[0] == '<'
            // Walk backwards so inserted tags don't shift the offsets of spans still to be handled
            for (i in spans.size - 1 downTo 0) {
                val span = spans[i]
                val flags = spanBuilder.getSpanFlags(span)
                // These are the flag values this class applies: SPAN_INCLUSIVE_INCLUSIVE
                // (cursor formatting), SPAN_EXCLUSIVE_EXCLUSIVE (selection formatting) and
                // SPAN_MARK_MARK (trimmed or closed spans). Spans with any other flags are
                // not written out as tags.
                if (flags == Spanned.SPAN_INCLUSIVE_INCLUSIVE || flags == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE || flags == Spanned.SPAN_MARK_MARK) {
                    val s = spanBuilder.getSpanStart(span)
                    val e = spanBuilder.getSpanEnd(span)
                    // Start and end are read before the span is removed, so the span cannot grow
                    // over the tags inserted for it.
                    spanBuilder.removeSpan(span)
                    if (span is StyleSpan) {
                        if (span.style == Typeface.BOLD) {
                            insertTag(spanBuilder, s, e, "<b>", "b")
                        } else if (span.style == Typeface.ITALIC) {
                            insertTag(spanBuilder, s, e, "<i>", "i")
                        } else {
                            // Style spans other than bold or italic get no tags and do not set
                            // isMarkupAdded.
                            continue
                        }
                    } else if (span is UnderlineSpan) {
                        insertTag(spanBuilder, s, e, "<u>", "u")
                    } else if (span is StrikethroughSpan) {
                        insertTag(spanBuilder, s, e, "<del>", "del")
                    } else if (span is RelativeSizeSpan) {
                        // Headline spans are written as big, which Html.fromHtml in formatOutput
                        // reads back as enlarged text.
                        insertTag(spanBuilder, s, e, "<big>", "big")
                    } else if (span is BackgroundColorSpan) {
                        insertTag(spanBuilder, s, e, "<span style=\"background-color:" + getHighlightColor() + "; opacity=0\">", "span")
                    } else {
                        continue
                    }
                    isMarkupAdded = true
                }
            }

            // Tags and <br> are added only when at least one span was converted or the text starts
            // with '<'; otherwise the plain text is stored. The outer <span> makes the result start
            // with '<', which formatOutput and removeHtmlTags use to tell markup from plain text.
            if (isMarkupAdded) {
                convertLineBreaksToHtml(spanBuilder)
                spanBuilder.insert(0, "<span>")
                spanBuilder.append("</span>")
            }

            // Without markup, the original text is returned, so the escaping applied to
            // spanBuilder is dropped.
            return if (isMarkupAdded) spanBuilder.toString() else text.toString()
        }

        /**
         * Double quotes become two single quotes and backslashes are removed. For example
         * style="…" is stored as style=''…''. formatOutput turns each '' back into a double quote
         * before parsing.
         */
        fun cleanTextToHtml(text: Editable): String {
            return toHtml(text).replace("\"", "''").replace("\\", "")
        }

        /**
         * Only a string starting with '<' outside kiosk mode is parsed as markup. Anything else
         * comes back as a span-free SpannableString, and empty input returns at once.
         */
        fun formatOutput(answer: String): Spanned {
            if (answer.isEmpty()) {
                return SpannableString(answer)
            }
            var cleaned: Spanned = SpannableString(answer)
            if (answer[0] == '<' && !BaseApp.isKiosk) {
                // The overload that takes flags exists from API 24. FROM_HTML_MODE_COMPACT
                // separates block elements with single newlines.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cleaned = Html.fromHtml(answer.replace("''", "\""), Html.FROM_HTML_MODE_COMPACT)
                } else {
                    @Suppress("DEPRECATION")
                    cleaned = Html.fromHtml(answer.replace("''", "\""))
                }
            }
            return cleaned
        }

        /**
         * Gives plain text from a stored answer. Kiosk answers and strings not starting with '<'
         * are returned unchanged.
         */
        fun removeHtmlTags(answer: String): String {
            if (BaseApp.isKiosk) {
                return answer
            }
            var result = answer
            if (answer.isNotEmpty()) {
                if (answer[0] == '<') {
                    // An empty whitelist strips every tag and keeps only the text content, whose
                    // escaped characters are turned back into plain text.
                    result = Parser.unescapeEntities(Jsoup.clean(answer, Whitelist.none()), false)
                }
            }
            return result
        }

        /**
         * Binds the seven buttons to their tag codes, and the collapse button hides the bar and
         * stores false. On start, kiosk mode hides both views. Otherwise the preference, true by
         * default, decides. INVISIBLE keeps the placeholder's layout space without drawing it,
         * while GONE frees that space.
         */
        fun setup(activity: AppCompatActivity) {
            val formatBar = activity.findViewById<View>(R.id.format_bar)
            val placeholder = activity.findViewById<View>(R.id.placeholder_format_bar)
            setFormatListener(activity, formatBar.findViewById(R.id.iv_bold), "b")
            setFormatListener(activity, formatBar.findViewById(R.id.iv_italic), "i")
            setFormatListener(activity, formatBar.findViewById(R.id.iv_underline), "u")
            setFormatListener(activity, formatBar.findViewById(R.id.iv_highlight), "span")
            setFormatListener(activity, formatBar.findViewById(R.id.iv_strike), "del")
            setFormatListener(activity, formatBar.findViewById(R.id.iv_list), "ul")
            setFormatListener(activity, formatBar.findViewById(R.id.iv_headline), "h1")
            activity.findViewById<View>(R.id.iv_collapse).setOnClickListener {
                formatBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_out_fast))
                formatBar.visibility = View.GONE
                placeholder.visibility = View.GONE
                setEditorShow(activity, false)
            }
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            when {
                BaseApp.isKiosk -> {
                    formatBar.visibility = View.GONE
                    placeholder.visibility = View.GONE
                }
                prefs.getBoolean("show_editor", true) -> {
                    formatBar.visibility = View.VISIBLE
                    placeholder.visibility = View.INVISIBLE
                }
                else -> {
                    formatBar.visibility = View.GONE
                    placeholder.visibility = View.GONE
                }
            }
        }

        /**
         * Toggles through setEditorShow(activity, true) and returns the new state. The bar is
         * animated only when its visibility actually changes, so a bar that already matches the
         * stored state is left as it is.
         */
        fun showOrHideTextEditor(activity: AppCompatActivity): Boolean {
            val formatBar = activity.findViewById<View>(R.id.format_bar)
            if (setEditorShow(activity, true)) {
                if (formatBar.visibility == View.GONE) {
                    formatBar.visibility = View.VISIBLE
                    formatBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_in_fast))
                    val placeholder = activity.findViewById<View>(R.id.placeholder_format_bar)
                    placeholder.visibility = View.INVISIBLE
                }
                return true
            } else {
                if (formatBar.visibility == View.VISIBLE) {
                    formatBar.visibility = View.GONE
                    formatBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_out_fast))
                    val placeholder = activity.findViewById<View>(R.id.placeholder_format_bar)
                    placeholder.visibility = View.GONE
                }
                return false
            }
        }
    }
}
