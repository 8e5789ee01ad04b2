/*
 * Turns Elasticsearch highlight fragments into display strings in which the request's configured
 * pre and post tags become an `<e class="highlight">` opening tag and a `</e>` closing tag. The
 * constructor converts every fragment once and keeps the results in values, while the parent still
 * holds the unconverted fragments.
 */
package com.jalvonor.common.search.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.text.Text;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;

/**
 * 自动把高亮加上
 */
public class WrappedHighlightField extends HighlightField implements Serializable, ToXContentObject {
    private List<String> values = new ArrayList<>();

    public WrappedHighlightField(String name, Text[] frame, RequestContext context) {
        super(name, frame);
        String str = "";
        for (Text t : frame) {
            // Both tags are passed to replaceAll as regular expressions, so characters such as
            // '.', '*' or '[' inside them act as regex syntax and not as literal text.
            str = t.string().replaceAll(context.getHighlightPostTag(), "</e>").replaceAll(context.getHighlightPreTag(), "<e class=\"highlight\">");
            values.add(str);
        }

    }

    /**
     * Builds a wrapper from an existing field's name and fragments, converting them with the given
     * request's tags.
     */
    public static WrappedHighlightField wrap(HighlightField hightlightFields, RequestContext context) {
        return new WrappedHighlightField(hightlightFields.getName(), hightlightFields.getFragments(), context);

    }

    public boolean isFragment() {

        return false;
    }

    public List<String> getValues() {
        if (values == null) {

            return null;
        }
        return values;
    }

    public void setValues(List<String> values) {
        this.values = new ArrayList<>(values);
    }
}
