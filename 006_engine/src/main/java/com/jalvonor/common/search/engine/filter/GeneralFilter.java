/*
 * Turns a list of field conditions into an Elasticsearch query, and each condition is compared
 * with a FilterFuncEnum operator. Conditions come from the constructors, from the chained append
 * methods, or from prepareByConfig, which parses a params map and resolves "$" placeholders
 * against the RequestContext. build() converts each condition through internalBuild into a term,
 * terms, range or bool query and joins several by func. build(target) attaches that result as a
 * filter clause, and from copies an existing GeneralFilterBase into a new instance.
 */
package com.jalvonor.common.search.engine.filter;

import com.alibaba.fastjson.JSONArray;
import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class GeneralFilter extends GeneralFilterBase implements InlineFilter {
    /**
     * Joins several conditions in build, with OR as should clauses and AND as must clauses. It
     * also decides how internalBuild builds a multi-value EQUAL condition.
     */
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
     * Defaults to OR; it is changed by the four-argument array constructor or by opFunc in
     * prepareByConfig.
     */
    private Func func = Func.OR;

    /**
     * Left empty for from, which fills the inherited fields afterwards.
     */
    public GeneralFilter(){
    }

    public GeneralFilter(String filterFieldName, String filterValue, FilterFuncEnum filterType, RequestContext context) {
        super(filterFieldName, filterValue, filterType, context);
    }

    public GeneralFilter(String filterFieldName, String filterValue, FilterFuncEnum filterType) {
        super(filterFieldName, filterValue, filterType);
    }

    public GeneralFilter(String filterFieldName, String topValue, String buttomValue, RequestContext context) {
        super(filterFieldName, topValue, buttomValue, context);
    }

    public GeneralFilter(String filterFieldName, String topValue, String buttomValue) {
        super(filterFieldName, topValue, buttomValue);
    }

    public GeneralFilter(String filterFieldName, String[] values) {
        super(filterFieldName, values);
    }

    public GeneralFilter(String filterFieldName, String[] values, FilterFuncEnum filterType) {
        super(filterFieldName, values, filterType);
    }

    /**
     * The only constructor that sets func, so a multi-value filter can start as AND.
     */
    public GeneralFilter(String filterFieldName, String[] values, FilterFuncEnum filterType, Func func) {
        super(filterFieldName, values, filterType);
        this.func = func;
    }

  // 将GeneralFilterBase实例转化为GeneralFilter对象
  public static GeneralFilter from(InlineFilterBase inlineFilterBase) {
      // The cast throws ClassCastException for any other InlineFilterBase type, and the conditions
      // are added to the new filter's list.
      GeneralFilterBase generalFilterBase = (GeneralFilterBase) inlineFilterBase;
      GeneralFilter generalFilter = new GeneralFilter();
      generalFilter.filterName = generalFilterBase.getFilterName();
      generalFilter.filterConditionList.addAll(generalFilterBase.getFilterConditionList());
      generalFilter.inLintFilterConfig = generalFilterBase.getInLintFilterConfig();
      generalFilter.mainFilterFieldName = generalFilterBase.getMainFilterFieldName();
      generalFilter.context = generalFilterBase.getContext();
      return generalFilter;
  }

  /**
   * These overrides only narrow the return type to GeneralFilter, so chained calls keep the
   * subclass methods.
   */
  @Override
  public GeneralFilter append(String value, FilterFuncEnum filterType) {
      super.append(value, filterType);
      return this;
  }

  @Override
  public GeneralFilter append(String[] values) {
      super.append(values);
      return this;
  }

  @Override
  public GeneralFilter appendRange(String topValue, String buttomValue) {
      super.appendRange(topValue, buttomValue);
      return this;
  }

  @Override
  public GeneralFilter append(String filterFieldName, String value, FilterFuncEnum filterType) {
      super.append(filterFieldName, value, filterType);
      return this;
  }

  /**
   * An empty field name falls back to the overload without a field. prepareByConfig passes "" when
   * a config entry has no filterFieldName, so those entries take this path.
   */
  @Override
  public GeneralFilter append(String filterFieldName, String[] values) {
      if(StringUtils.isEmpty(filterFieldName)) {
          super.append(values);
      } else {
          super.append(filterFieldName, values);
      }
      return this;
  }

  /**
   * Uses the same empty-name fallback as the array append above.
   */
  @Override
  public GeneralFilter appendRange(String filterFieldName, String topValue, String buttomValue) {
      if(StringUtils.isEmpty(filterFieldName)) {
          super.appendRange(topValue, buttomValue);
      } else {
          super.appendRange(filterFieldName, topValue, buttomValue);
      }
      return this;
  }

  /**
   * Returns the target unchanged when there are no conditions, when the first condition has no
   * filterType, or when build yields null. Otherwise the target becomes the must clause and the
   * conditions become a non-scoring filter clause.
   */
  @Override
  public QueryBuilder build(QueryBuilder targetQueryBuilder) {
      if (this.filterConditionList.size() == 0 || this.filterConditionList.get(0).filterType == null) {
          return targetQueryBuilder;
      }
      QueryBuilder filterBuilder = build();
      if(filterBuilder != null) {
          BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
          return boolQueryBuilder.must(targetQueryBuilder).filter(filterBuilder);
      } else {
          return targetQueryBuilder;
      }
  }

  /**
   * A single condition is returned bare, with no bool wrapper. With AND, the conditions [status
   * EQUAL "1", price LT "100"] give bool{must:[term status=1, range price<100]}; with OR the same
   * parts become should clauses and minimum_should_match is set to 0.
   */
  @Override
  public QueryBuilder build() {
      if(this.filterConditionList.size() == 1) {
        return internalBuild(this.filterConditionList.get(0));
      } else {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        if(func.equals(Func.OR)) {
          for(FilterCondition filterCondition: this.filterConditionList) {
            boolQueryBuilder.should(internalBuild(filterCondition));
          }
          return boolQueryBuilder.minimumShouldMatch(0);
        } else {
          for(FilterCondition filterCondition: this.filterConditionList) {
            boolQueryBuilder.must(internalBuild(filterCondition));
          }
          return boolQueryBuilder;
        }
      }
  }

    /**
     * Checks each condition first: it needs a field name, and RANGE needs both bounds. Other
     * operators need filterValue, or a non-empty values array when multiValueFilter is set, and
     * any failed check throws RuntimeException.
     */
    private QueryBuilder internalBuild(
            FilterCondition filterCondition
    ) {
        QueryBuilder queryBuilder = null;
        if (StringUtils.isEmpty(filterCondition.filterFieldName)) {
            throw new RuntimeException("Filter fieldName must not null");
        }
        if (filterCondition.filterType == FilterFuncEnum.RANGE) {
            if (StringUtils.isEmpty(filterCondition.topValue) || StringUtils.isEmpty(filterCondition.buttomValue)) {
                throw new RuntimeException("Filter value must not null");
            }
        } else {
            if (!filterCondition.multiValueFilter) {
                if (StringUtils.isEmpty(filterCondition.filterValue)) {
                    throw new RuntimeException("Filter value must not null");
                }
            } else {
                if (filterCondition.values == null || filterCondition.values.length == 0) {
                    throw new RuntimeException("Filter values must not null or empty");
                }
            }
        }
        // A multi-value EQUAL follows func: AND requires every value as its own must term, while
        // OR uses one terms query that matches any of the values.
        if (filterCondition.filterType == FilterFuncEnum.EQUAL) {
            if (!filterCondition.multiValueFilter) {
                queryBuilder = QueryBuilders.termQuery(filterCondition.filterFieldName, filterCondition.filterValue);
            } else {
                if (func.equals(Func.AND)) {
                    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
                    for (String value : filterCondition.values) {
                        boolQueryBuilder.must(QueryBuilders.termQuery(filterCondition.filterFieldName, value));
                    }
                    queryBuilder = boolQueryBuilder;
                } else {
                    queryBuilder = QueryBuilders.termsQuery(filterCondition.filterFieldName, filterCondition.values);
                }
            }
        } else if (filterCondition.filterType == FilterFuncEnum.LT) {
            // The one-sided comparisons read only filterValue.
            queryBuilder = QueryBuilders.rangeQuery(filterCondition.filterFieldName).lt(filterCondition.filterValue);
        } else if (filterCondition.filterType == FilterFuncEnum.GT) {
            queryBuilder = QueryBuilders.rangeQuery(filterCondition.filterFieldName).gt(filterCondition.filterValue);
        } else if (filterCondition.filterType == FilterFuncEnum.GTE) {
            queryBuilder = QueryBuilders.rangeQuery(filterCondition.filterFieldName).gte(filterCondition.filterValue);
        } else if (filterCondition.filterType == FilterFuncEnum.LTE) {
            queryBuilder = QueryBuilders.rangeQuery(filterCondition.filterFieldName).lte(filterCondition.filterValue);
        } else if (filterCondition.filterType == FilterFuncEnum.RANGE) {
            // Both bounds are inclusive, so top 100 and bottom 10 keep documents where 10 <= field
            // <= 100.
            queryBuilder = QueryBuilders.rangeQuery(filterCondition.filterFieldName).lte(filterCondition.topValue).gte(filterCondition.buttomValue);
        } else if (filterCondition.filterType == FilterFuncEnum.NOTEQUAL) {
            if (!filterCondition.multiValueFilter) {
                // NOTEQUAL wraps the term or terms query in must_not, so a multi-value condition
                // excludes documents that match any of its values.
                queryBuilder = QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(filterCondition.filterFieldName, filterCondition.filterValue));
            } else {
                queryBuilder = QueryBuilders.boolQuery().mustNot(QueryBuilders.termsQuery(filterCondition.filterFieldName, filterCondition.values));
            }
        }
        // Stays null when filterType is null, because no branch matches.
        return queryBuilder;
    }

  /**
   * context is set first because getFilterValueFromContext needs it for the "$" values read below.
   * opFunc, when present, must be a Func name. mainParams supplies filterFieldName, filterValue (a
   * String or a list) and filterType (a FilterFuncEnum name), and these always become the first
   * condition; a lone String is wrapped so the condition is always built from an array. Every
   * exception, including failed casts and missing keys, is rethrown wrapped in a RuntimeException.
   */
  @Override
  public void prepareByConfig(InlineFilterConfig config) {
      this.context = config.getContext();
      if (!StringUtils.isEmpty(config.getOpFunc())) {
          this.func = Func.valueOf(config.getOpFunc());
      }
      this.inLintFilterConfig = config;
      this.filterName = config.getIdName();
      try {
          Map<String, Object> mainParams = (Map<String, Object>) config.getParams().get("mainParams");
          String filterFieldName = mainParams.get("filterFieldName").toString();
          this.mainFilterFieldName = filterFieldName;
          Object objFilterValue = mainParams.get("filterValue");
          List<Object> values = new ArrayList<>();
          if (objFilterValue instanceof String) {
              values.add(objFilterValue.toString());
          } else {
              values = (List<Object>) objFilterValue;
          }

          String filterType = mainParams.get("filterType").toString();
          this.filterConditionList.add(new FilterCondition(
                  filterFieldName,
                  values.stream().map(a -> getFilterValueFromContext(a.toString())).toArray(String[]::new),
                  FilterFuncEnum.valueOf(filterType))
          );
          // Without an appendParams list, only the main condition is kept.
          Object appendParams = config.getParams().get("appendParams");
          if (!(appendParams instanceof List)) {
              return;
          }
          List<Map<String, Object>> listAppendParams = (List<Map<String, Object>>) appendParams;
          // Each item names a method and its params, and items are applied in list order. "append"
          // is matched case-sensitively and "appendRange" case-insensitively, and any other method
          // name is skipped.
          for (Map<String, Object> paramItem : listAppendParams) {
              Map<String, Object> appendMethodParams = (Map<String, Object>) paramItem.get("params");
              Object appendFilterFieldName = appendMethodParams.get("filterFieldName");
              Object filterValue = appendMethodParams.get("filterValue");
              String methodName = paramItem.get("method").toString();
              if ("append".equals(methodName)) {
                  // An array value must come without filterType and a String value must come with
                  // one; any other value type throws.
                  if (filterValue instanceof JSONArray) {
                      if (StringUtils.isEmpty(appendMethodParams.get("filterType"))) {
                          append(
                                  (appendFilterFieldName == null ? "" : appendFilterFieldName.toString()),
                                  ((JSONArray) filterValue).stream().map(a -> {
                                      String strFilterValue = a.toString();
                                      return getFilterValueFromContext(strFilterValue);
                                  }).toArray(String[]::new)
                          );
                      } else {
                          throw new RuntimeException(getFilterName() + "appendParams  error");
                      }
                  } else if (filterValue instanceof String) {
                      Object appendFilterType = appendMethodParams.get("filterType");
                      if (!StringUtils.isEmpty(appendFilterType)) {
                          String strFilterValue = filterValue.toString();
                          strFilterValue = getFilterValueFromContext(strFilterValue);
                          append(
                                  (appendFilterFieldName == null ? "" : appendFilterFieldName.toString()),
                                  strFilterValue,
                                  FilterFuncEnum.valueOf(appendFilterType.toString()));
                      } else {
                          throw new RuntimeException(getFilterName() + "appendParams  error");
                      }
                  } else {
                      throw new RuntimeException(getFilterName() + "appendParams error");
                  }
              } else if ("appendRange".equalsIgnoreCase(methodName)) {
                  // filterType must be absent and both topValue and buttomValue present, and each
                  // bound is resolved through the context before appendRange.
                  try {
                      if (!StringUtils.isEmpty(appendMethodParams.get("filterType"))) {
                          throw new RuntimeException(getFilterName() + "appendParams  filterType must empty in appendRange ");
                      }
                      Object topValue = appendMethodParams.get("topValue");
                      Object bottomValue = appendMethodParams.get("buttomValue");
                      if (StringUtils.isEmpty(topValue)
                              || StringUtils.isEmpty(bottomValue)) {
                          throw new RuntimeException(getFilterName() + "appendParams error");
                      } else {
                          String strTopValue = getFilterValueFromContext(topValue.toString());
                          String strButtomValue = getFilterValueFromContext(bottomValue.toString());
                          appendRange((appendFilterFieldName == null ? "" : appendFilterFieldName.toString()), strTopValue, strButtomValue);
                      }
                  } catch (Exception e) {
                      // Wrapped here and wrapped again by the outer catch, so the original cause
                      // sits two levels deep.
                      throw new RuntimeException(e);
                  }
              }
          }
      } catch (Exception e) {
          throw new RuntimeException(e);
      }
  }

  /**
   * Values starting with "$" are placeholders. "$q", in any case, becomes the request's q as it
   * is; any other placeholder has every "$" removed, is looked up as a context attribute and is
   * lowercased, so "$city" gives getAttribute("city") in lower case. A placeholder throws when
   * there is no context, and other values pass through unchanged.
   */
  private String getFilterValueFromContext(String strFilterValue) {
      if (strFilterValue.startsWith("$")) {
          if( context != null ) {
              if ("$q".equalsIgnoreCase(strFilterValue)) {
                  strFilterValue = context.getQ();
              } else {
                  strFilterValue = strFilterValue.replaceAll("\\$", "");
                  strFilterValue = context.getAttribute(strFilterValue).toLowerCase();
              }
          } else {
              throw new RuntimeException(strFilterValue + " filterValue is error");
          }
      }
      return strFilterValue;
  }

  @Override
  public String getFilterName() {
      return filterName;
  }

  @Override
  public int getFilterType() {
      return super.getFilterType();
  }

  /**
   * Reports the runtime class, so a subclass names itself rather than GeneralFilter.
   */
  @Override
  public String getInlineFilterClassName() {
      return this.getClass().getName();
  }
}
