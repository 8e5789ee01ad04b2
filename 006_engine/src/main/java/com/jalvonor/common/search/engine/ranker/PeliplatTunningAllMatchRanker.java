/*
 * Reorders the hits of an Elasticsearch response after scoring, putting first the hits that
 * matched a named query whose configured text fields equal or contain the user's query. `execute`
 * sorts those hits into tiers: exact title matches, titles containing the query or its alias, and
 * other matches. Each tier is filtered by per-category weight thresholds, then scored and sorted
 * by a comparator chosen from the request's marks. Hits that fail a threshold, lack the field or
 * did not match the named query are scored by `ScoreDescComparator`, boosted by popularity and
 * hot, and placed last. The new order is written back into the response. `prepareByConfig` (or a
 * constructor) must run first to set the fields, thresholds and comparators that `execute` reads.
 */
package com.jalvonor.common.search.engine.ranker;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.PostRankerConfig;
import com.jalvonor.common.search.engine.facade.config.RankerComparatorConfig;
import com.jalvonor.common.search.engine.ranker.comparator.AbstractRankerComparator;
import com.jalvonor.common.search.engine.ranker.comparator.CelebsHotWeightComparator;
import com.jalvonor.common.search.engine.ranker.comparator.MovieSeriesYearPopularityWeightComparator;
import com.jalvonor.common.search.engine.ranker.comparator.ScoreDescComparator;
import com.jalvonor.common.search.engine.ranker.comparator.ScoreWeightDescComparator;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.nfunk.jep.JEP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对命中结果进行重新排序，
 *  基于用户搜索的query词的分值的重新排序：
 *	1.	文档与查询词完全一致或包含查询词，并且权重达到阀值的文档，根据配置的比较器排序
 *	2.	其它全匹配并且权重达到阀值的文档，根据配置的比较器排序
 *	3.	其余文档按分数排序
 */
public class PeliplatTunningAllMatchRanker extends AbstractPostScoreRanker{
	
	private static Logger logger = LoggerFactory.getLogger(PeliplatTunningAllMatchRanker.class);

	public static final String KEY_ENABLE_TUNNING_RANKER_NEW_SORT = "enable-tunning-ranker-new-sort";

	private String searchName;
	private List<String> sortFieldNames = new ArrayList<String>();
	
	/**
	 * 权重值字段，分数值将与该值对应的阀值进行比较
	 */
	private String thresholdFieldName = "weight";
	public static final String DEFAULT_THRESHOLD_TYPE_NAME = "default";
	
	/**
	 * Minimum weight per category value, keyed by the value of the category field; the "default"
	 * entry is used for categories without their own entry.
	 */
	private Map<String,Float> thresholdTypeValueMap = new HashMap<String,Float>();
	
	/**
	 * 类目Field 名字
	 */
	private String thresholdTypeFieldName = "mark";
	
	/**
	 * Comparators by id: four built-ins are registered by `initComparator`, and `prepareByConfig`
	 * can add more or replace them under the same keys that `execute` looks up.
	 */
	private Map<String, Comparator> comparatorMap = new HashMap<String,Comparator>();
	/**
	 * When true, the comparator is chosen from the request marks and the exact-match top hit is
	 * not forced to the front; when false, `NormalComparator` is always used and the top hit is
	 * moved to position 0.
	 */
	private boolean enableTunningRankerNewSort = true;
	
	public PeliplatTunningAllMatchRanker() {
		
	}
	
	/**
	 * Takes the sort field from the context attribute `normal_full_text_field`; the new sort is
	 * enabled only if the attribute `enable-tunning-ranker-new-sort` is "true", ignoring case, so
	 * a missing attribute disables it.
	 */
	public PeliplatTunningAllMatchRanker(RequestContext context) {
		this.context = context;
		this.searchName = "EntiretyMatcher";
		this.sortFieldNames.add(context.getAttribute("normal_full_text_field"));
		if("true".equalsIgnoreCase(context.getAttribute(KEY_ENABLE_TUNNING_RANKER_NEW_SORT ))) {
			enableTunningRankerNewSort = true;
		}
		else {
			enableTunningRankerNewSort = false;
		}
		initComparator();
	}
	
	/**
	 * Unlike the other context constructors, this one does not read the new-sort attribute, so the
	 * flag keeps its default of true.
	 */
	public PeliplatTunningAllMatchRanker(RequestContext context, String searchName,
			String sortFieldName) {
		this.context = context;
		this.searchName = searchName;
		this.sortFieldNames.add(sortFieldName);
		initComparator();
	}
	
	public PeliplatTunningAllMatchRanker(RequestContext context, String... sortFieldName) {
		this.context = context;
		this.searchName = "EntiretyMatcher";
		this.sortFieldNames.addAll(Arrays.asList(sortFieldName));
		if("true".equalsIgnoreCase(context.getAttribute(KEY_ENABLE_TUNNING_RANKER_NEW_SORT ))) {
			enableTunningRankerNewSort = true;
		}
		else {
			enableTunningRankerNewSort = false;
		}
		initComparator();
	}
	/**
	 * Parses a sample JEP conditional expression with the standard functions and fixed variable
	 * values, then prints any parse error and the computed value.
	 */
	public static void main(String[] args) {
        JEP jep = new JEP();
		jep.addStandardFunctions();
        jep.addVariable("popularity",99000.0);
        jep.addVariable("hot",99990.0);
		jep.parseExpression("if(popularity>9900000,log(popularity)/log(1.5),if(hot>99000,log(hot)/log(1.5),0))");
		System.out.println(jep.getErrorInfo());
		System.out.println(jep.getValue());
	}
	/**
	 * Registers the built-in comparators under the ids that `execute` uses when choosing how to
	 * sort.
	 */
	private void initComparator() {
		comparatorMap.put("CelebsComparator", new CelebsHotWeightComparator());
		comparatorMap.put("MovieSeriesComparator", new MovieSeriesYearPopularityWeightComparator());
		comparatorMap.put("NormalComparator", new ScoreWeightDescComparator());
		comparatorMap.put("ScoreDescComparator", new ScoreDescComparator());
	}
	public String getThresholdTypeFieldName() {
		return thresholdTypeFieldName;
	}

	public Map<String, Float> getThresholdTypeValueMap() {
		return thresholdTypeValueMap;
	}

	/**
	 * Fluent setter: adds or overwrites the minimum weight for one category value and returns this
	 * ranker for chaining.
	 */
	public PeliplatTunningAllMatchRanker appendThresholdTypeValueMap(String thresholdTypeName, float thresholdTypeValue) {
		this.thresholdTypeValueMap.put(thresholdTypeName, thresholdTypeValue);
		return this;
	}

	public PeliplatTunningAllMatchRanker thresholdTypeFieldName(String thresholdTypeFieldName) {
		this.thresholdTypeFieldName = thresholdTypeFieldName;
		return this;
	}
	
	@Override
	public void execute() throws RuntimeException {
		SearchResponse response = context.getResponse();
		SearchHits hits = response.getHits();
		SearchHit[] hitDocs = hits.getHits();
		List<SearchHit> otherMatchHitList = new ArrayList<SearchHit>();
		List<SearchHit> finalHits = new ArrayList<SearchHit>();
		List<SearchHit> glanceList = new ArrayList<SearchHit>();
		List<SearchHit> topHitList = new ArrayList<SearchHit>();
		List<SearchHit> willSortingDataList = new ArrayList<SearchHit>();
		
		// The query is lowercased and stripped of accents so it compares against titles that are
		// normalized the same way below.
		String q = context.getQ().toLowerCase();
		q = StringUtils.stripAccents(q);
		
		SearchHit topHit = null;
		

		// Hits whose matched query names contain `searchName` are candidates for the tiered
		// ordering; all others go straight to the score-ordered tail.
		for (SearchHit hit : hitDocs) {
			if (hasAllMatchQuery(hit.getMatchedQueries())) {
				willSortingDataList.add(hit);
			} else {
				otherMatchHitList.add(hit);
			}
		}
		List<SearchHit> notSortDataList = new ArrayList<SearchHit>();
		List<SearchHit> hasSameWordAndPosList = new ArrayList<SearchHit>();
		List<SearchHit> hasSameWordList = new ArrayList<SearchHit>();
		List<SearchHit> extraAllMatchHitList = new ArrayList<SearchHit>();
		List<SearchHit> sameWordSortedList = new ArrayList<SearchHit>();
		// Each sort field is a separate pass; only the hits left unsorted by earlier passes are
		// re-examined under the next field.
		for (String sortingFieldName : sortFieldNames) {
			for (SearchHit hit : willSortingDataList) {
				// A field may hold one string or a list of strings; a hit without it cannot be
				// classified in this pass and waits for the next field or the tail.
				Object obj = hit.getSourceAsMap().get(sortingFieldName);
				if (obj == null) {
					notSortDataList.add(hit);
					continue;
				}
				List<String> titleList = null;
				if (obj instanceof String) {
					titleList = new ArrayList<>();
					titleList.add(obj.toString());
				} else {
					titleList = (List<String>) obj;
				}
				boolean isExtraAllMatch = false;
				boolean isHasSameWordandPos = false;
				// The alias query is only used for the containment test, never for exact equality.
				String extraAliasQ = context.getAttribute("execute_extraword_alis_query");
				if (!com.jalvonor.common.search.engine.util.StringUtils.isEmpty(extraAliasQ)) {
					extraAliasQ = extraAliasQ.toLowerCase(Locale.ROOT).trim();
					extraAliasQ = StringUtils.stripAccents(extraAliasQ);
				}
				for (String s : titleList) {
					s = s.toLowerCase().trim();
					s = StringUtils.stripAccents(s);
					// An exact match outranks containment: once one title equals the query, the
					// later titles are not tested for containment, and the hit lands in the
					// exact-match tier.
					if (s.equals(q)) {
						isExtraAllMatch = true;
						continue;
					} else {
						//判断是否包含查询词或别名查询词
						if (!isExtraAllMatch && (s.indexOf(q) >= 0 ||
								(!com.jalvonor.common.search.engine.util.StringUtils.isEmpty(extraAliasQ) && s.indexOf(extraAliasQ) >= 0))) {
							isHasSameWordandPos = true;
						}
					}

				}
				// Three buckets: exact match, containment of query or alias, and neither; a hit
				// failing its weight threshold goes to the unsorted list in every case, and the
				// `contains` checks keep each hit at most once per list.
				if (!isExtraAllMatch) {
					if (isHasSameWordandPos) {
						if (canApplyThreshold(hit)) {
							if (!hasSameWordAndPosList.contains(hit)) {
								hasSameWordAndPosList.add(hit);
							}
						}  else {
							if (!notSortDataList.contains(hit)) {
								notSortDataList.add(hit);
							}
						}
					}
					else {
						if (canApplyThreshold(hit)) {
							if (!hasSameWordList.contains(hit)) {
								hasSameWordList.add(hit);
							}
						} else  {
							if (!notSortDataList.contains(hit)) {
								notSortDataList.add(hit);
							}
						}
					}
				} else {
					if (canApplyThreshold(hit)) {
						if (!extraAllMatchHitList.contains(hit)) {
							extraAllMatchHitList.add(hit);
						}
					} else {
						if (!notSortDataList.contains(hit)) {
							notSortDataList.add(hit);
						}
					}
				}
			}
			List<SearchHit> cutoffList = new ArrayList<SearchHit>();
			// These lists persist across passes, so hits already accepted by an earlier field are
			// removed here to avoid appending them twice.
			extraAllMatchHitList.removeAll(sameWordSortedList);
			hasSameWordAndPosList.removeAll(sameWordSortedList);
			
			//增加match type的信息
			extraAllMatchHitList.forEach(m -> m.getSourceAsMap().put("matchType", "extractSameWord"));
			hasSameWordAndPosList.forEach(m -> m.getSourceAsMap().put("matchType", "sameWord"));
			
			sameWordSortedList.addAll(extraAllMatchHitList);
			sameWordSortedList.addAll(hasSameWordAndPosList);
			// Exact-match hits come first, then containment hits; any whose engine score is at
			// most a tenth of the first hit's score is moved to `cutoffList`.
			sameWordSortedList = filterHitsforSortByWeight(sameWordSortedList,cutoffList);
			for(SearchHit sh:cutoffList) {
				// Cut-off hits get their weight doubled, e.g. 3 becomes 6.0; when
				// `thresholdFieldName` is "weight", that doubled value is what `canApplyThreshold`
				// sees if a later field pass re-examines the hit.
				sh.getSourceAsMap().put("weight", Float.parseFloat(Objects.toString(sh.getSourceAsMap().get("weight"), "0")) * 2); // weight乘以2
			}
			cutoffList.removeAll(notSortDataList);
			notSortDataList.addAll(cutoffList);
			
			// The top hit is fixed on the first pass that finds one. A newly added exact match
			// becomes the top hit only when it is not already the first element of the accumulated
			// list, as happens when earlier passes put hits ahead of it. Otherwise the
			// highest-scoring exact title among this pass's candidates is taken.
			if(topHit == null) {
				if((!CollectionUtils.isEmpty(extraAllMatchHitList)
                        && !extraAllMatchHitList.get(0).equals(sameWordSortedList.get(0)))) {
                    topHit = extraAllMatchHitList.get(0);
				}
				else {
					 topHit = getTopHitDoc(willSortingDataList,q, sortingFieldName);
				}
			}
			// Leftovers (missing field, below threshold, cut off) become the candidates for the
			// next sort field.
			willSortingDataList.clear();
			willSortingDataList.addAll(notSortDataList);
			notSortDataList.clear();
					
		}
		
		AbstractRankerComparator comparator;
		// The comparator depends on the marks: exactly one mark of movies or series, celebs, or
		// article/user/video each selects its own comparator; every other case, including one with
		// "meta", uses `NormalComparator`.
		if(enableTunningRankerNewSort) {
			if(context.getMarks().size() == 1 && ("movies".equalsIgnoreCase(context.getMarks().get(0)) 
					|| "series".equalsIgnoreCase(context.getMarks().get(0))) ) {
				comparator = (AbstractRankerComparator) comparatorMap.get("MovieSeriesComparator");
			}
			else if(context.getMarks().size() == 1 && "celebs".equalsIgnoreCase(context.getMarks().get(0))) {
				comparator = (AbstractRankerComparator) comparatorMap.get("CelebsComparator");
			} else if (context.getMarks().size() == 1 && ("article".equalsIgnoreCase(context.getMarks().get(0)) 
					                                      || "user".equalsIgnoreCase(context.getMarks().get(0))
					                                      || "video".equalsIgnoreCase(context.getMarks().get(0)))) {
				comparator = (AbstractRankerComparator) comparatorMap.get("ScoreDescComparator");
			} else if (context.getMarks().size() > 0 && context.getMarks().contains("meta")) {
				comparator = (AbstractRankerComparator) comparatorMap.get("NormalComparator");
			}
			else {
				comparator = (AbstractRankerComparator) comparatorMap.get("NormalComparator");
			}	
		}
		else {
			comparator = (AbstractRankerComparator) comparatorMap.get("NormalComparator");
		}
		 
		// `computeScore` writes `newScore` into each hit's source map, and NaN is stored as 0. The
		// result is copied into an `ArrayList` because `Collectors.toList` does not promise a
		// mutable list and the list is sorted next.
		sameWordSortedList =  new ArrayList<>(sameWordSortedList.parallelStream().map(m->{
			comparator.computeScore(m);
			Float newScore = Float.parseFloat(m.getSourceAsMap().get("newScore").toString());
			if(newScore.isNaN()) {
				newScore = 0f;
			}
			m.getSourceAsMap().put("newScore", newScore);
			m.getSourceAsMap().put("rankerType", "sameWord"); 
			return m;
		}).collect(Collectors.toList()));
		// Hits that only matched the named query, without the query text in their titles, form a
		// second tier tagged as low credit; they are scored and sorted by the same comparator.
		hasSameWordList =new ArrayList<>(hasSameWordList.stream().parallel().map(m->{
			comparator.computeScore(m);
			Float newScore = Float.parseFloat(m.getSourceAsMap().get("newScore").toString());
			if(newScore.isNaN()) {
				newScore = 0f;
			}
			m.getSourceAsMap().put("newScore", newScore);
			m.getSourceAsMap().put("rankerType", "lowCreditSameWord");
			m.getSourceAsMap().put("matchType", "includeSameWord");
			return m;
		}).collect(Collectors.toList()));
		sameWordSortedList.sort(comparator);
		hasSameWordList.sort(comparator);
		finalHits.addAll(sameWordSortedList);
		finalHits.addAll(hasSameWordList);
		
		otherMatchHitList.addAll(willSortingDataList);
		// Hits that did not match the named query, plus all leftovers, are always ordered by
		// `ScoreDescComparator`, whatever the flag says.
		AbstractRankerComparator otherComparator = (AbstractRankerComparator) comparatorMap.get("ScoreDescComparator");
		otherMatchHitList = otherMatchHitList.parallelStream().map(m->{
			otherComparator.computeScore(m);
			raiseScoreByPopularityAndHot(m); // 按热度调整分数
			m.getSourceAsMap().put("rankerType", "other");
			m.getSourceAsMap().put("matchType", "other");
			return m;
		}).collect(Collectors.toList());
		otherMatchHitList.sort(otherComparator);

		// Prints the tiered hits only, since the tail is not appended yet, with one
		// comma-separated line per hit on standard output.
		if(logger.isDebugEnabled()) {
			for(Object shObj:finalHits.toArray()) {
				SearchHit sh = (SearchHit)shObj;
				System.out.println("publicationYear,"+sh.getSourceAsMap().get("publicationYear")+",weight,"
						+sh.getSourceAsMap().get("weight")+",popularity,"+sh.getSourceAsMap().get("popularity")
						+",new score,"+sh.getSourceAsMap().get("newScore")+",hot,"+sh.getSourceAsMap().get("hot"));
			}
		}
		finalHits.addAll(otherMatchHitList);

		// With the old sort, the exact-match top hit is removed from its place and reinserted
		// first so it does not appear twice.
		if (!enableTunningRankerNewSort) {
			if (topHit != null) {
				finalHits.remove(topHit);
				finalHits.add(0, topHit);
			}
		}

		
		// The new order is written back into the response hits; any failure is logged and rethrown
		// unchecked.
		try {
			SearchUtils.replaceHits(hits, finalHits.toArray());
		} catch (Exception e) {
			logger.error("Error while repalce hits into response. Exception:", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the first matched query name containing "prefix" or "check_defaultcompensator"
	 * (case-insensitive) triggers a boost, and the `break` applies the boost at most once per hit.
	 * Popularity above 9980000 multiplies `newScore` by 1 + excess/7000, e.g. 9987000 gives ×2.
	 * Hot above 98000 then multiplies the result by 1 + excess/700, e.g. 98700 gives ×2. If
	 * popularity or hot is missing or unparsable, that step is skipped.
	 */
	private void raiseScoreByPopularityAndHot(SearchHit hit) {
          for(String matchedQuerie:hit.getMatchedQueries()) {
              if(!com.jalvonor.common.search.engine.util.StringUtils.isEmpty(matchedQuerie)
                     && (matchedQuerie.toLowerCase().indexOf("prefix") != -1
                     || matchedQuerie.toLowerCase().indexOf("check_defaultCompensator".toLowerCase()) != -1)) {
                  float newScore = Float.parseFloat(hit.getSourceAsMap().get("newScore").toString());
                  try {
                      float popularity = Float.parseFloat(hit.getSourceAsMap().get("popularity").toString());
					// popularity 超过阀值时按超出部分放大分数
					if(popularity > 9980000) {
						   newScore = newScore * (1 + (popularity - 9980000)/ 7000);
						   hit.getSourceAsMap().put("newScore", newScore);
						   hit.getSourceAsMap().put("reComputeScoreBy","other");
					}
                  } catch (Exception e) {

                  }

                  try {
                      float hot = Float.parseFloat(hit.getSourceAsMap().get("hot").toString());
					// hot 超过阀值时按超出部分放大分数
					if(hot > 98000) {
						   newScore = newScore * (1 + (hot - 98000)/ 700);
						   hit.getSourceAsMap().put("newScore", newScore);
						   hit.getSourceAsMap().put("reComputeScoreBy","other");

					}
                  } catch (Exception e) {

                  }
                  break;
              }

          }
	}

	/**
	 * Walks the given hits in order and, for each entry in the "topGroups" config parameter, takes
	 * up to `takeCount` hits whose "mark" equals one of the comma-separated item types, ignoring
	 * case. Taken hits are removed from the working copy, so later groups cannot take them again.
	 * A missing `takeCount` means 0 hits, and any exception while reading "topGroups" yields an
	 * empty list.
	 */
	private List<SearchHit> buildTopGroup(List<SearchHit> finalHits) {
		List<SearchHit> topGroupItemList = new ArrayList<SearchHit>();
		Map<String,Object> configParams = this.postRankerConfig.getParams();
		List<Map<String,Object>> topGroupConfigList = null;
		try {
			topGroupConfigList = (List<Map<String,Object>>)configParams.get("topGroups");
		}
		catch(Exception e) {
 			return new ArrayList<>();
		}
		List<SearchHit> workHitList = new ArrayList<>(finalHits);
		
		
		/**
		 * ========配置格式========
		 * topGroups:'[{"itemType":"celebs","thresholdValues":{"score":"0.85","hot":"500000"},"takeCount":1},
		 *           {"itemType":"movies,series","thresholdValues":{"score":"0.85"},"takeCount":1}]',
		 */
		String itemTypeConfig = null;
		Integer takeCount = null;
		Map<String,BigDecimal> thresholds = null;
		if(!CollectionUtils.isEmpty(topGroupConfigList)) {
			for(Map<String,Object> configItem:topGroupConfigList) {
				itemTypeConfig = configItem.get("itemType").toString();
				takeCount = Integer.parseInt(configItem.getOrDefault("takeCount","0").toString());
				thresholds = (Map<String,BigDecimal>)configItem.get("thresholdValues");
				List<String> itemTypeList = CollectionUtils.arrayToList(itemTypeConfig.split(","));
				int count = 0;
				List<SearchHit> groupItems = new ArrayList<>();
				for(SearchHit hit:workHitList) {
					if(count >= takeCount) {
						break;
					}
					for(String itemType:itemTypeList) {
						if(count >= takeCount) {
							break;
						}
						if(hit.getSourceAsMap().getOrDefault("mark","").toString().equalsIgnoreCase(itemType)) {
								groupItems.add(hit);
								count++;
						}
					}
				}
				//将groupItem从workHitList中删除
				workHitList.removeAll(groupItems);
				topGroupItemList.addAll(groupItems);
			}
		}
		
		return topGroupItemList;
	}

	/**
	 *
	 * @param sourceList 待过滤的列表，分数不高于首个文档分数10%的文档移入cutoffList
	 * @param cutoffList 低分的cutoffList
	 * @return 过滤后的sourceList
	 */
	private List<SearchHit> filterHitsforSortByWeight(List<SearchHit> sourceList,List<SearchHit> cutoffList) {
		
		if(CollectionUtils.isEmpty(sourceList))
			return sourceList;
		SearchHit topScoreHit = sourceList.get(0);
		List<SearchHit> weightSortList = new ArrayList<SearchHit>();
		for(SearchHit hit:sourceList) {
			if(hit.getScore() > (topScoreHit.getScore()*0.1)) {
				weightSortList.add(hit);
			}
			else {
				cutoffList.add(hit);
			}
		}
		sourceList.clear();
		sourceList.addAll(weightSortList);
		
		return sourceList;
	}

	/**
	 * A hit passes when its category value is empty, when neither its category nor "default" has a
	 * threshold, or when `thresholdFieldName` is empty. Otherwise its weight (missing counts as 0)
	 * must reach the category's own threshold, falling back to the default threshold. Example:
	 * with {movies:5, default:2}, a movie of weight 3 fails and a celeb of weight 3 passes. A
	 * non-numeric weight throws `NumberFormatException`.
	 */
	private boolean canApplyThreshold(SearchHit hit) {
		String thresholdType = Objects.toString(hit.getSourceAsMap().get(this.thresholdTypeFieldName), "");
		if(com.jalvonor.common.search.engine.util.StringUtils.isEmpty(thresholdType)) {
			return true;
		} else {
			if(thresholdTypeValueMap.get(thresholdType) != null
					|| thresholdTypeValueMap.get(DEFAULT_THRESHOLD_TYPE_NAME) != null) {
				if(!com.jalvonor.common.search.engine.util.StringUtils.isEmpty(thresholdFieldName)) {
					float f = Float.parseFloat(Objects.toString(hit.getSourceAsMap().get(thresholdFieldName), "0"));
					if((thresholdTypeValueMap.get(thresholdType) != null && f < thresholdTypeValueMap.get(thresholdType))
							|| ((thresholdTypeValueMap.get(thresholdType) == null && f < thresholdTypeValueMap.get(DEFAULT_THRESHOLD_TYPE_NAME)))) {
						return false;
					}
					else {
						return true;
					}
				} else {
					return true;
				}

			} else {
				return true;
			}
		}
	}
	
	private float getCurrentScore(SearchHit hit) {
		return 1f;
	}
	
	/**
	 * Returns the highest-scoring hit that has a title equal to the query after lowercasing,
	 * accent stripping and trimming, and that passes its weight threshold; it returns null when
	 * there is none. Because `maxScore` starts at -10, any score above -10 can win.
	 */
	private SearchHit getTopHitDoc(List<SearchHit> soureHitsList, String qStr, String sourceFieldName) {
		boolean isExtraAllMatch = false;
		float maxScore = -10f;
		SearchHit topHit = null;
		for(SearchHit hit:soureHitsList) {
			Object obj = hit.getSourceAsMap().get(sourceFieldName);
			if(obj == null) {
				continue;
			}
			List<String> titleList = null;
			if(obj instanceof String) {
				titleList = new ArrayList<>();
				titleList.add(obj.toString());
			}
			else
			    titleList = (List<String>)obj;
			for (String s : titleList) {
				s = StringUtils.stripAccents(s.toLowerCase());
				if (s.trim().equals(qStr)) {
					if(maxScore < hit.getScore() && canApplyThreshold(hit)) {
						topHit = hit;
						maxScore = hit.getScore(); 
					}
					if (canApplyThreshold(hit)) {
						break;
					} else {
						continue;
					}
				}
			}
		}
		return topHit;

	}
	
	@Override
	public List<String> sortFieldNames() {
		return sortFieldNames;
	}

	/**
	 * Returns true as soon as one matched query name contains `searchName` as a substring.
	 */
	private boolean hasAllMatchQuery(String[] matchQueries) {
		boolean retVal = false;
		
		for(String str:matchQueries) {
			if(str.indexOf(searchName) != -1) {
				return true;
			}
		}
		return retVal;
	}

	@Override
	public void prepareByConfig(PostRankerConfig config) {
		this.postRankerConfig = config;
		Map<String, Object> params = config.getParams();
		this.searchName = params.getOrDefault("SearchName", "EntiretyMatcher").toString();
		this.thresholdTypeFieldName = params.getOrDefault("thresholdTypeFieldName", "mark").toString();
        this.thresholdFieldName = params.getOrDefault("thresholdFieldName", "weight").toString();
        this.enableTunningRankerNewSort = Boolean.valueOf(params.getOrDefault("enableTunningRankerNewSort","true").toString());
		List<String> sortedFieldNameList = (List<String>) params.get("sortFieldNames");
		sortFieldNames.clear();
		sortFieldNames.addAll(sortedFieldNameList);

		Object objItem = params.get("thresholdTypeValue");
		if (objItem instanceof List<?>) {
			List<Map<String, Object>> thresholdTypeValueMapList = (List<Map<String, Object>>) objItem;
			this.thresholdTypeValueMap.clear();
			for (Map<String, Object> thresholdTypeValueMap :
					thresholdTypeValueMapList) {
				String name = thresholdTypeValueMap.get("name").toString();
				float value = Float.parseFloat(thresholdTypeValueMap.get("value").toString());
				this.thresholdTypeValueMap.put(name, value);
			}
		}

		for (RankerComparatorConfig rankerComparatorConfig : config.getComparators()) {
			if (com.jalvonor.common.search.engine.util.StringUtils.isEmpty(rankerComparatorConfig.getFullClassName())) {
				throw new RuntimeException("PostRanker class name must not empty!");
			}
			try {
				Class clz = Class.forName(rankerComparatorConfig.getFullClassName());
				AbstractRankerComparator abstractRankerComparator = (AbstractRankerComparator) clz.newInstance();
				abstractRankerComparator.prepareByConfig(rankerComparatorConfig.getComputeExpress());
				abstractRankerComparator.appendSysParams(Collections.EMPTY_MAP);
				this.comparatorMap.put(rankerComparatorConfig.getIdName(), abstractRankerComparator);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		this.inited = true;
	}
	
}
