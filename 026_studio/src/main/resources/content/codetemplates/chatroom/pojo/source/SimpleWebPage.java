import java.util.List;

/**
 * An HTML page: a title, the lines of a segment and a form that posts a message to it.
 */
public class SimpleWebPage {

    private final String title;
    private final String user;
    private final String segment;
    private final List<String> lines;

    public SimpleWebPage(String title, String user, String segment, List<String> lines) {
        this.title = title;
        this.user = user;
        this.segment = segment;
        this.lines = lines;
    }

    public String toHtml() {
        StringBuilder html = new StringBuilder();
        html.append("<html><head><title>").append(escape(title)).append("</title></head><body>\n");
        html.append("<h1>").append(escape(title)).append("</h1>\n<ul>\n");
        for (String line : lines) {
            html.append("<li>").append(escape(line)).append("</li>\n");
        }
        html.append("</ul>\n<form method=\"post\">\n");
        html.append("user <input name=\"user\" value=\"").append(escape(user)).append("\"/>\n");
        // A null segment shows an empty field, because escape would throw on null.
        html.append("segment <input name=\"segment\" value=\"").append(escape(segment == null ? "" : segment)).append("\"/>\n");
        // The form has no action, so it posts back to the page's own URL with its query. Its body
        // fields then replace those query parameters.
        html.append("message <input name=\"msg\"/> <input type=\"submit\" value=\"Send\"/>\n");
        html.append("</form></body></html>\n");
        return html.toString();
    }

    private static String escape(String s) {
        // The & is replaced first; otherwise the & of the entities added later would be escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
