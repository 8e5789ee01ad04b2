/*
 * Checks that a GeneralFilter prepared from an InlineFilterConfig takes a filterValue of "$mark"
 * from the request context's mark attribute instead of using it literally.
 */
package com.jalvonor.common.search.engine.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.index.query.TermsQueryBuilder;
import org.junit.jupiter.api.Test;

class GeneralFilterTest {

    @Test
    void configuredValueWithDollarPrefixIsReadFromTheContextAttribute() {
        RequestContext context = new RequestContext("inception", "idx", "title", null, 0, 10);
        context.putAttribute("mark", "Movies");
        Map<String, Object> mainParams = new HashMap<>();
        mainParams.put("filterFieldName", "mark");
        mainParams.put("filterValue", "$mark");
        mainParams.put("filterType", "EQUAL");
        InlineFilterConfig config = new InlineFilterConfig();
        // The context travels on the config, so it is set before prepareByConfig reads the params.
        config.setContext(context);
        config.getParams().put("mainParams", mainParams);

        GeneralFilter filter = new GeneralFilter();
        filter.prepareByConfig(config);
        // The attribute holds "Movies" but the terms query gets "movies", so the resolved value is
        // lower-cased.
        assertEquals(Collections.singletonList("movies"), ((TermsQueryBuilder) filter.build()).values());
    }
}
