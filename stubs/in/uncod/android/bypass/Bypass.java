// Replacement for Bypass (in.uncod.android.bypass, a markdown renderer): the markdown is parsed by the served
// org.commonmark library, rendered to HTML and turned into a Spanned by android.text.Html.
package in.uncod.android.bypass;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.util.List;

public class Bypass {
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public Bypass(Context context) {
    }

    /** The text with its markdown applied; mentions (callers pass the field's options) are not used by commonmark. */
    public CharSequence markdownToSpannable(String markdown, List<String> mentions) {
        Spanned spanned = Html.fromHtml(renderer.render(parser.parse(markdown)), Html.FROM_HTML_MODE_LEGACY);
        int end = spanned.length();
        while (end > 0 && Character.isWhitespace(spanned.charAt(end - 1))) {
            end--;
        }
        return spanned.subSequence(0, end);
    }
}
