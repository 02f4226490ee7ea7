/*
 * Stands in for the app's markdown plug-in (package uts.sdk.modules.uniCmark), which is not to be
 * had: initMd2html readies the converter and md2html turns markdown into HTML. Both hand on to
 * commonmark-java with GFM tables, strikethrough and task list items.
 */
package uts.sdk.modules.uniCmark

import io.dcloud.uts.UTSPromise
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

private val extensions by lazy {
    listOf(TablesExtension.create(), StrikethroughExtension.create(), TaskListItemsExtension.create())
}
private val parser by lazy { Parser.builder().extensions(extensions).build() }
private val renderer by lazy { HtmlRenderer.builder().extensions(extensions).build() }

/** Resolves once the converter is built; rejects with the failure if it cannot be. */
fun initMd2html(): UTSPromise<Unit> = UTSPromise { resolve, _ ->
    parser
    renderer
    resolve(Unit)
}

/** The HTML of one markdown text. */
fun md2html(markdown: String): String = renderer.render(parser.parse(markdown))
