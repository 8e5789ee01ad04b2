/*
 * Combines one main inline filter with any number of sub-filters into a single Elasticsearch bool
 * query, joined by OR as should clauses or by AND as must clauses. It is built either through the
 * constructors and append, or from a CompositeFilterBase via from, which converts each base part.
 * build() produces the combined query, and build(target) attaches that query as a filter clause
 * beside the caller's query. equals and hashCode ignore the order of sub-filters.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;
import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class CompositeFilter implements InlineFilter {
  private InlineFilter mainFilter;
  private List<InlineFilter> subFilterList = new ArrayList<>();

  /**
   * Defaults to OR and is changed only by the constructors that take a Func and by from.
   */
  private Func func = Func.OR;

  /**
   * Used only by from, which assigns every field itself.
   */
  private CompositeFilter() {

  }

  public CompositeFilter(InlineFilter mainFilter) {
    if(mainFilter==null) {
      throw new RuntimeException("main filter must not null");
    }
    this.mainFilter = mainFilter;
  }

  public CompositeFilter(InlineFilter mainFilter, Func func) {
    if(mainFilter==null) {
      throw new RuntimeException("main filter must not null");
    }
    this.mainFilter = mainFilter;
    this.func = func;
  }

  /**
   * Element 0 becomes mainFilter and the rest become sub-filters in order, so [a, b, c] gives main
   * a with subs [b, c]; an empty list throws.
   */
  public CompositeFilter(Func func, List<InlineFilter> filterList) {
    if(CollectionUtils.isEmpty(filterList)) {
      throw new RuntimeException("main filter must not null");
    }
    this.func = func;
    this.mainFilter = filterList.get(0);
    for(int index=1;index<filterList.size();index++) {
      this.subFilterList.add(filterList.get(index));
    }
  }

  public enum Func {
    OR(1, "或"),
    AND(2, "并且");

    private int value;
    private String desc;

    private Func(int v, String desc) {
      this.value = v;
      this.desc = desc;
    }
  }

  /**
   * Any input other than a CompositeFilterBase fails the cast with ClassCastException; Func is
   * mapped by constant name, so both Func enums must keep identical names, and sub-filter order is
   * kept.
   */
  public static CompositeFilter from(InlineFilterBase inlineFilterBase) {
    CompositeFilterBase compositeFilterBase = (CompositeFilterBase)inlineFilterBase;
    CompositeFilter compositeFilter = new CompositeFilter();
    compositeFilter.func = Func.valueOf(compositeFilterBase.func.name());
    compositeFilter.mainFilter = (InlineFilter) compositeFilterBase.mainFilter.convertToInlineFilter();
    for(InlineFilterBase subFilterBase: compositeFilterBase.subFilterList) {
      compositeFilter.subFilterList.add((InlineFilter) subFilterBase.convertToInlineFilter());
    }
    return compositeFilter;
  }

  /**
   * Null sub-filters are skipped, and the method returns this so calls can be chained.
   */
  public CompositeFilter append(InlineFilter subFilter) {
    if(subFilter!=null) {
      this.subFilterList.add(subFilter);
    }
    return this;
  }

  @Override
  public String getFilterName() {
    return null;
  }

  /**
   * The caller's query goes into must and the composite into filter, so documents must match both
   * while the composite adds nothing to the score.
   */
  @Override
  public QueryBuilder build(QueryBuilder targetQueryBuilder) {
    if(this.mainFilter == null) {
      return targetQueryBuilder;
    }
    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
    return boolQueryBuilder.must(targetQueryBuilder).filter(build());
  }

  @Override
  public QueryBuilder build() {
    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
    List<QueryBuilder> conditionList = new ArrayList<>();
    conditionList.add(mainFilter.build());

    if(func.value == Func.OR.value) {
      for(QueryBuilder builder: conditionList) {
        boolQueryBuilder.should(builder);
      }
      for(InlineFilter filter: subFilterList) {
        boolQueryBuilder.should(filter.build());
      }
      boolQueryBuilder.minimumShouldMatch(0);
    } else {
      for(QueryBuilder builder: conditionList) {
        boolQueryBuilder.must(builder);
      }
      for(InlineFilter filter: subFilterList) {
        boolQueryBuilder.must(filter.build());
      }
    }
    return boolQueryBuilder;
  }

  @Override
  public void prepareByConfig(InlineFilterConfig config) {
  }

  /**
   * Two filters are equal when their func values and main filters match, both sub-filter lists
   * have the same size, and each of this filter's sub-filters is contained in the other list, so
   * [x, y] matches [y, x].
   */
  @Override
  public boolean equals(Object o) {
    if(o==null) {
      return false;
    }
    if(!(o instanceof  CompositeFilter)) {
      return false;
    }
    CompositeFilter targetFilter = (CompositeFilter)o;
    if(this.func.value != targetFilter.func.value
        || !this.mainFilter.equals(targetFilter.mainFilter)) {
      return false;
    }

    if(this.subFilterList == null && targetFilter.subFilterList == null) {
      return true;
    } else if(this.subFilterList != null && targetFilter.subFilterList != null) {
      if(this.subFilterList.size() == targetFilter.subFilterList.size()) {
        boolean same = true;
        for(InlineFilter curSubFilter: this.subFilterList) {
          same &= targetFilter.subFilterList.contains(curSubFilter);
        }
        return same;
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * Joins the decimal hash strings of func, mainFilter and a HashSet of the sub-filters, then
   * hashes the joined text; for example parts 12, 34 and 56 give "123456".hashCode(). The set
   * makes sub-filter order irrelevant, in line with equals.
   */
  @Override
  public int hashCode() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(getObjectHashCode(func))
        .append(getObjectHashCode(mainFilter))
        .append(new HashSet<>(this.subFilterList).hashCode());
    return stringBuffer.toString().hashCode();
  }

  /**
   * Null counts as 0, and a collection is hashed by its toString text.
   */
  private int getObjectHashCode(Object obj) {
    if(obj==null) return 0;
    if(obj instanceof Collection) {
      return obj.toString().hashCode();
    } else {
      return obj.hashCode();
    }
  }
}
