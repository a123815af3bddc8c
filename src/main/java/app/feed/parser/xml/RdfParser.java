package app.feed.parser.xml;

import android.content.Context;

/** Reads RDF feeds: root element <rdf:RDF>, items <item>. */
public class RdfParser extends XmlFeedParser {

    public RdfParser(Context context) {
        super(context, "rdf:RDF", "item");
    }
}
