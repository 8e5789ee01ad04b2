/*
 * Reorders an Elasticsearch response so that hits matched by the named whole-query clause come
 * first, grouped by how well a sort field matches the query text, with all other hits after them
 * by score. execute reads the query and hits from the RequestContext and makes one pass per sort
 * field. Each pass ranks the hits it can place and hands the rest to the next pass. Per-hit
 * thresholds come from thresholdTypeValueMap, filled through appendThresholdTypeValueMap before
 * execute runs. The final order is written back into the same response.
 */
package com.jalvonor.common.search.api.ranker;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.ranker.AbstractPostScoreRanker;
import com.jalvonor.common.search.engine.util.CollectionUtils;
import com.jalvonor.common.search.engine.util.SearchUtils;
import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class TurningAllMatchRanker extends AbstractPostScoreRanker {
	private static final Logger logger = LoggerFactory.getLogger(TurningAllMatchRanker.class);
	
	public static final String DEFAULT_THRESHOLD_TYPE_NAME="default";
	
	public static final String KEY_ENABLE_TUNNING_RANKER_NEW_SORT ="enable-tunning-ranker-new-sort";
	
	/**
	 * Supplies the query text, the response hits, the alias query, the business config and the
	 * marks used by execute.
	 */
	private RequestContext context;
	
	/**
	 * Substring looked for in each hit's matched query names; any hit with such a name takes part
	 * in the field passes.
	 */
	private String searchName;

	/**
	 * Order matters: each entry is one pass, and a later field only sees hits the earlier passes
	 * could not place.
	 */
	private List<String> sortFieldNames=new ArrayList<>();

	/**
	 * Source field compared against the thresholds; it is also the field that is doubled for
	 * cut-off hits, so doubling changes later threshold checks.
	 */
	private String thresholdFieldName = "weight";
	
	/**
	 * Threshold per value of the type field, with the key "default" used for types that have no
	 * entry of their own.
	 */
	private Map<String, Float> thresholdTypeValueMap = new HashMap<>();

	/**
	 * Source field whose value picks the threshold entry in thresholdTypeValueMap.
	 */
	private String thresholdTypeFieldName = "mark";
	
	/**
	 * With two String arguments Java picks this constructor over the varargs one, so the second
	 * argument is taken as searchName, not as a sort field.
	 */
	public TurningAllMatchRanker(RequestContext context, String searchName, String sortFieldNames) {
		this.context=context;
		this.searchName=searchName;
		this.sortFieldNames.add(sortFieldNames);
	}

	public TurningAllMatchRanker(RequestContext context) {
		this.context=context;
		this.searchName="EntiretyMatcher"; 
		this.sortFieldNames.add(context.KEY_MAIN_INDEX_FIELD);
	}

	/**
	 * Allows several sort fields while keeping the default searchName used by the one-argument
	 * constructor.
	 */
	public TurningAllMatchRanker(RequestContext context, String ...sortFieldNames) {
		this.context=context;
		this.searchName="EntiretyMatcher"; 	
		this.sortFieldNames.addAll(Arrays.asList(sortFieldNames));
	}

	public String getThresholdTypeFieldName() {
		return thresholdTypeFieldName;
	}

	public Map<String, Float> getThresholdTypeValueMap() {
		return thresholdTypeValueMap;
	}
	/**
	 * Returns this so several types can be chained; a repeated name replaces the earlier value.
	 */
	public TurningAllMatchRanker appendThresholdTypeValueMap(String thresholdTypeName,float thresholdTypeValue) {
		this.thresholdTypeValueMap.put(thresholdTypeName, thresholdTypeValue);
		return this;
	}
	public TurningAllMatchRanker thresholdTypeFieldName(String thresholdTypeFieldName) {
		this.thresholdTypeFieldName = thresholdTypeFieldName;
		return this;
	}
	
	/**
	 * Hits whose matched queries do not contain searchName go straight to the trailing
	 * score-sorted group. Hits that fail a threshold or lack the field are deferred to the next
	 * field pass.
	 */
	public void execute() throws RuntimeException {
		SearchResponse response = this.context.getResponse();
        SearchHits hits = response.getHits();
        SearchHit[] hitDocs = hits.getHits();
		List<SearchHit> otherMatchHitList=new ArrayList<>();
        List<SearchHit> finalHits = new ArrayList<>();
        List<SearchHit> hasSameWordList=new ArrayList<>();
        List<SearchHit> sameWordSortedList=new ArrayList<>();
        List<SearchHit> willSortingDataList = new ArrayList<>();
        
        // Lowercased with the default locale and not trimmed, while titles are trimmed, so an
        // exact match needs q without surrounding spaces.
        String q = this.context.getQ().toLowerCase();

			//step1 加入全匹配的list
	        SearchHit topHit=null;
	        // Splits hits on whether any matched query name contains searchName; only the first
	        // group is ranked by field passes.
	        for (SearchHit hit : hitDocs) {
				if(hasAllMatchQuery(hit.getMatchedQueries())) {
					willSortingDataList.add(hit);
				} else {
					otherMatchHitList.add(hit);
				}
			}
	        List<SearchHit> notSortDataList = new ArrayList<>();
			//派序字段过顺
			for (String sortingFieldName : sortFieldNames) {
				List<SearchHit> hasSameWordAndPosList=new ArrayList<>();
				//清空临时缓存
				hasSameWordList=new ArrayList<>();
				List<SearchHit> extraAllMatchHitList=new ArrayList<>();
				//派序
				for (SearchHit hit : willSortingDataList) {
					//排序字段
	                Object fieldValue=hit.getSourceAsMap().get(sortingFieldName);
	                // A hit without this field cannot be classified here and is retried with the
	                // next field.
	                if(fieldValue==null) {
	                	notSortDataList.add(hit);
	                	continue;
	                }
	                List<String> titleList=null;
	                // A non-String value is treated as a list of strings, as for multi-valued
	                // fields.
	                if(fieldValue instanceof String) {
	                	titleList=new ArrayList<>();
	                	titleList.add( fieldValue.toString());
	                } else {
	                	titleList=(List<String>)fieldValue;
	                }
						//判定派序分类
					boolean isExtraAllMatch=false;
					boolean isHasSameWordandPos=false;
					String extraAliasQ= this.context.queryExecuteExtraWordAlias;
					if(!StringUtils.isEmpty(extraAliasQ)) {
						extraAliasQ=extraAliasQ.toLowerCase(Locale.ROOT).trim();
					}
		                // A title equal to q marks the hit as exact. A title containing q or the
		                // alias marks it as a partial match, unless an exact title was already
		                // seen. Exact wins whenever both flags are set.
		                for (String title : titleList) {
							title=title.toLowerCase().trim();
		                	if(title.equals(q)) {
		            			isExtraAllMatch=true;
		            			continue;
		            		}
		                	if(!isExtraAllMatch && (
							(title.indexOf(q)>=0
							||(!StringUtils.isEmpty(extraAliasQ) && title.indexOf(extraAliasQ)>=0)
		                	)
		                			)
		                			) {
		                		isHasSameWordandPos=true;
		                	}
						}

		                // Each hit that passes canApplyThreshold lands in exactly one of three
		                // lists: exact, partial, or field present but no match. A failing hit is
		                // deferred.
		                if(isExtraAllMatch) {
							if(canApplyThreshold(hit)) {
								extraAllMatchHitList.add(hit);
							} else {
								notSortDataList.add(hit);
							}
		                }else {
						if(isHasSameWordandPos) {
							if(!canApplyThreshold(hit)) {
								notSortDataList.add(hit);
							} else {
							hasSameWordAndPosList.add(hit);
							}
		                }else {
						if(canApplyThreshold(hit)) {
							hasSameWordList.add(hit);
						} else {
							notSortDataList.add(hit);
						}
		                }
		                }
					
				}

				//逻辑：检索数据的按分值降序排序，分为匹配部分和精确匹配部分
				//mathc的结果集（含精确匹配的结果）按weight字段降序排序

				//去尾过程，cutoff filter处理全匹配和相关结果weight排序的结果集，score score_i_value>score_max_value*threshold的首批数据，其他不进行weight排序
				//从原始数据集移除
				List<SearchHit>  cutoffList=new ArrayList<>();
				//先按照分值排序
				sameWordSortedList = new ArrayList<>();
				// Exact matches go in before partial ones; since List.sort is stable, they stay
				// ahead of partial matches with equal score and weight.
				sameWordSortedList.addAll(extraAllMatchHitList);//精确匹配
				sameWordSortedList.addAll(hasSameWordAndPosList);//匹配+派序字段过顺
				sameWordSortedList.sort(new ScoreDescComparator());
				//精确匹配+匹配+派序字段过顺的结果集的结果集 cutofff filter操作
				//操作后剩余的结果集再按weight降序排序
				filterHitsforSortByWeight(sameWordSortedList, cutoffList);
				// Hits cut off by the score filter have weight doubled in their source, for
				// example 4 becomes 8, before being retried in the next pass. A hit cut in several
				// passes is doubled each time.
				for (SearchHit hit : cutoffList) {
					//weight 字段x2
					hit.getSourceAsMap().put(
							"weight",
							Float.parseFloat(Objects.toString(hit.getSourceAsMap().get("weight"), "0")) * 2);
				}
				//将cutoffList的数据移动到当前处理的原始结果集合中
				notSortDataList.addAll(cutoffList);
				//topHit储存第一个全匹配的结果
				if(topHit==null) {
					// An exact match is remembered as topHit only if it does not already lead the
					// filtered score order. Otherwise the best exact match over all hits of this
					// pass is searched for instead.
					if(!CollectionUtils.isEmpty(extraAllMatchHitList)
							&& !extraAllMatchHitList.get(0).equals(sameWordSortedList.get(0))
							) {
						topHit=extraAllMatchHitList.get(0);
					} else {
						// Called before willSortingDataList is cleared, so it scans every hit of
						// this pass, including deferred ones.
						topHit= getTopHitDoc(willSortingDataList,q,sortingFieldName);
					}
				}
				//处理原始结果集移除已经处理过的匹配结果集
				willSortingDataList.clear();
				// Deferred and cut-off hits become the input of the next pass; the ones left after
				// the last pass join the trailing group.
				willSortingDataList.addAll(notSortDataList);

				//当前处理结果集数据重置，留着循环中继续写入
				notSortDataList.clear();
				//current sort rules
				if (this.context.getBizSysConfig().isEnableTurningRankerNewSort()) {
					if (this.context.getMarks().size() == 1 &&
							(this.context.getMarks().get(0).equalsIgnoreCase("movies") || this.context.getMarks().get(0).equalsIgnoreCase("series"))) {
						sameWordSortedList.sort(new MovieSeriesNewComparator());
						hasSameWordList.sort(new MovieSeriesNewComparator());
					}else if (this.context.getMarks().size() == 1 &&
							(this.context.getMarks().get(0).equalsIgnoreCase("celebs"))) {
						sameWordSortedList.sort(new CelebsNewComparator());
						hasSameWordList.sort(new CelebsNewComparator());
					} else {
						sameWordSortedList.sort(new WeightScoreDescComparator());
						hasSameWordList.sort(new WeightScoreDescComparator());
					}
				} else {
					sameWordSortedList.sort(new WeightScoreDescComparator());//精确匹配 匹配+最长匹配  降序排序
					hasSameWordList.sort(new WeightScoreDescComparator());
				}
				// Exact and partial matches of this pass precede hits that merely have the field.
				finalHits.addAll(sameWordSortedList);
				finalHits.addAll(hasSameWordList);
			}

			//非全匹配结果集补充到后边
			otherMatchHitList.addAll(willSortingDataList);
			otherMatchHitList.sort(new ScoreDescComparator());
			if(logger.isDebugEnabled()){
				for(Object o : finalHits.toArray()){
					SearchHit singleHit = (SearchHit)o;
					System.out.println("publicationYear,"+singleHit.getSourceAsMap().get("publicationYear")+",weight,"+singleHit.getSourceAsMap().get("weight")+",popularity,"+singleHit.getSourceAsMap().get("popularity")
							+",new score,"+singleHit.getSourceAsMap().get("newScore")+",hot,"+singleHit.getSourceAsMap().get("hot"));
				}
			}

			finalHits.addAll(otherMatchHitList);
			
			// topHit is pinned to the front only under the old sort rules; with the new sort the
			// comparator order stands.
			if (!this.context.getBizSysConfig().isEnableTurningRankerNewSort() && topHit!=null) {
				//有效的第一个全匹置顶
				finalHits.remove(topHit);
				finalHits.add(0, topHit);
			}
			// Any failure writing the hits back is logged and rethrown unchecked, so the caller
			// sees the ranking as failed.
			try {
				SearchUtils.replaceHits(hits, finalHits.toArray());
			} catch (Exception e) {
				logger.error("Error while repalce hits into response. Exception:", e);
				throw new RuntimeException(e);
			}
			
		}
	
	/**
	 * Assumes sourceList is sorted by score descending, so its first hit has the top score. Hits
	 * scoring above a tenth of it stay in sourceList in the same order, and the rest go to
	 * cutoffList. With a top score of 8, a hit scoring 0.8 is cut and 0.9 is kept.
	 */
	private void filterHitsforSortByWeight(List<SearchHit> sourceList,List<SearchHit> cutoffList ) {
		if (CollectionUtils.isEmpty(sourceList)) {
			return ;
		}
		double threshold=0.1;
		SearchHit topScoreHit=sourceList.get(0);
		List<SearchHit> result = new ArrayList<>();
		for(SearchHit hit:sourceList) {
				//threshold scoreThreshold = score_max_value * threshold
				//sourceList 已按score 降序排列    
				if(hit.getScore()>topScoreHit.getScore()*threshold) {
					result.add(hit);
				} else {
					cutoffList.add(hit);
				}
		}
		sourceList.clear();
		sourceList.addAll(result);
	}
	/**
	 * Returns true (no threshold) when the hit has no type value, when neither its type nor
	 * "default" has an entry, or when thresholdFieldName is empty. Otherwise the weight, read as 0
	 * if missing, must not be below the type's entry, or below the default entry when the type has
	 * none. With {"movies":5, "default":2}, a movies hit of weight 3 fails, and a hit of another
	 * type with weight 3 passes.
	 */
	private boolean canApplyThreshold(SearchHit hit) {
		String thresholdType=Objects.toString(hit.getSourceAsMap().get(this.thresholdTypeFieldName), "");
		if(StringUtils.isEmpty(thresholdType) 
				|| (this.thresholdTypeValueMap.get(thresholdType)==null && this.thresholdTypeValueMap.get(DEFAULT_THRESHOLD_TYPE_NAME)==null)
			|| StringUtils.isEmpty(this.thresholdFieldName)) {
			return true;
		}
		float thresholdFieldValue = Float.parseFloat(Objects.toString(hit.getSourceAsMap().get(this.thresholdFieldName), "0"));
		if((this.thresholdTypeValueMap.get(thresholdType)!=null
				&& thresholdFieldValue<this.thresholdTypeValueMap.get(thresholdType))
				|| (this.thresholdTypeValueMap.get(thresholdType)==null
				&& thresholdFieldValue<this.thresholdTypeValueMap.get(DEFAULT_THRESHOLD_TYPE_NAME))
			) {
			return false;
		}
		return true;
	}
	
	private float getCurrentScore(SearchHit hit) {
		return 1.0f;
	}
	
	/**
	 * Returns the highest-scoring hit that has a title equal to qStr and passes the threshold, or
	 * null if there is none. maxScore starts at -10, so any score above that can win.
	 */
	private SearchHit getTopHitDoc(List<SearchHit> soureHitsList,String qStr,String sourceFieldName){
		boolean isExtraAllMatch=false;
		float maxScore=-10.0f;
		SearchHit topHit=null;
		for (SearchHit hit : soureHitsList) {
			//排序字段
            Object fieldValue=hit.getSourceAsMap().get(sourceFieldName);
            if(fieldValue==null) {
            	continue;
            }
            List<String> titleList=null;
            if(fieldValue instanceof String) {
            	titleList=new ArrayList<>();
            	titleList.add( fieldValue.toString());
            } else {
            	titleList=(List<String>)fieldValue;
            }
					//判定派序分类
                for (String title : titleList) {
					title=title.toLowerCase();
                	if(title.trim().equals(qStr)) {
            			//全匹配名字
						if(maxScore <hit.getScore() && this.canApplyThreshold(hit)) {
							topHit=hit;
							maxScore=hit.getScore();
						}
						//threshold
						if(	this.canApplyThreshold(hit)) {
							break;
						}
            		}
				}
			
		}
		return topHit;
	}

	public List<String> sortFieldNames() {
		return this.sortFieldNames;
	}

	/**
	 * Matching is by substring, so any query name containing searchName counts.
	 */
	private boolean hasAllMatchQuery(String[] matchQueries) {
		boolean retVal=false;
		for(String matchQuery:matchQueries) {
			if(matchQuery.indexOf(this.searchName)!=-1) {
				return true;
			}
		}
		return retVal;
	}
	
	/**
	 * Null hits sort last. Hits without publicationYear sort first, and both popularity and weight
	 * must be present whenever the year is. The computed score is also written into each source as
	 * newScore, which the debug output prints.
	 */
	private static class MovieSeriesNewComparator implements Comparator<SearchHit>{

		@Override
		public int compare(SearchHit o1, SearchHit o2) {
			if(o1 == null) {
				if(o2 == null) {
					return 0;
				}else {
					return 1;
				}
			}else {
				if(o2 == null) {
					return -1;
				}
			}
			if(o1 == o2) {
				return 0;
			}

			if(o1.getSourceAsMap().get("publicationYear")==null && o2.getSourceAsMap().get("publicationYear")==null){
				return 0;
			}else if (o1.getSourceAsMap().get("publicationYear")==null) {
				return -1;
			}else if (o2.getSourceAsMap().get("publicationYear")==null) {
				return 1;
			}
			int item1year = Integer.parseInt(o1.getSourceAsMap().get("publicationYear").toString());
			double item1popularity = Double.parseDouble(o1.getSourceAsMap().get("popularity").toString());
			double item1weight = Double.parseDouble(o1.getSourceAsMap().get("weight").toString());
			// Year 2000, popularity 50000, weight 6 gives 10*0.4 + 0.5*0.3 + 0.5*0.3 = 4.3; higher
			// sorts first.
			double item1newScore = ((item1year-1900)/10.0)*0.4 + (item1popularity/100000.0)*0.3 + (item1weight/12.0)*0.3;

			int item2year = Integer.parseInt(o2.getSourceAsMap().get("publicationYear").toString());
			double item2popularity = Double.parseDouble(o2.getSourceAsMap().get("popularity").toString());
			double item2weight = Double.parseDouble(o2.getSourceAsMap().get("weight").toString());
			double item2newScore = ((item2year-1900)/10.0)*0.4 + (item2popularity/100000.0)*0.3 + (item2weight/12.0)*0.3;

			o1.getSourceAsMap().put("newScore", item1newScore);
			o2.getSourceAsMap().put("newScore", item2newScore);

			if(item1newScore == item2newScore) {
				return 0;
			}
			if(item1newScore > item2newScore) {
				return -1;
			}else{
				return 1;
			}
		}

	}

	/**
	 * Null hits sort last. Hits without hot sort after those with it. Negative hot counts as 0,
	 * and any hit with positive hot precedes one without, whatever the score.
	 */
	private static class CelebsNewComparator implements Comparator<SearchHit>{

		@Override
		public int compare(SearchHit o1, SearchHit o2) {
			if(o1 == null) {
				if(o2 == null) {
					return 0;
				}else {
					return 1;
				}
			}else {
				if(o2 == null) {
					return -1;
				}
			}
			if(o1 == o2) {
				return 0;
			}

			if(o1.getSourceAsMap().get("hot")==null && o2.getSourceAsMap().get("hot")==null){
				return 0;
			}else if (o1.getSourceAsMap().get("hot")==null) {
				return 1;
			}else if (o2.getSourceAsMap().get("hot")==null) {
				return -1;
			}
			double item1Hot = Double.parseDouble(o1.getSourceAsMap().get("hot").toString());
            item1Hot = item1Hot <= 0 ? 0 : item1Hot;
			double item1weight = Double.parseDouble(o1.getSourceAsMap().get("weight").toString());
			// Hot 1000 and weight 3 give 0.5*0.7 + 1*0.3 = 0.65. This is stored as newScore and
			// compared descending.
			double item1newScore = (item1Hot/2000.0)*0.7 + (item1weight/3.0)*0.3;

			double item2Hot = Double.parseDouble(o2.getSourceAsMap().get("hot").toString());
            item2Hot = item2Hot <= 0 ? 0 : item2Hot;
			double item2weight = Double.parseDouble(o2.getSourceAsMap().get("weight").toString());
			double item2newScore = (item2Hot/2000.0)*0.7 + (item2weight/3.0)*0.3;

			o1.getSourceAsMap().put("newScore", item1newScore);
			o2.getSourceAsMap().put("newScore", item2newScore);

			//hot>0的始终排在前面，否则小于hot>0的记录
			if(item1Hot > 0 && item2Hot <= 0){
				return -1;
			}else if(item2Hot > 0 && item1Hot <= 0){
				return 1;
			}

			if(item1newScore == item2newScore) {
				return 0;
			}
			if(item1newScore > item2newScore) {
				return -1;
			}else{
				return 1;
			}
		}

	}

	/**
	 * Null hits sort last, higher score first. On equal scores the higher weight wins, so every
	 * hit compared needs a weight in its source.
	 */
	private static class ScoreDescComparator implements Comparator<SearchHit> {

		@Override
		public int compare(SearchHit o1, SearchHit o2) {

			if(o1 == null) {
				if(o2 == null) {
					return 0;
				}else {
					return 1;
				}
			}else {
				if(o2 == null) {
					return -1;
				}
			}
			if(o1 == o2) {
				return 0;
			}
			//如果分公相等比较weight
			if(o1.getScore() == o2.getScore()) {
				float o1Weight=Float.parseFloat(o1.getSourceAsMap().get("weight").toString());
				float o2Weight=Float.parseFloat(o2.getSourceAsMap().get("weight").toString());
				//weight相等返回0
				if(o1Weight>o2Weight) {
					return -1;
				}else if(o1Weight<o2Weight) {
					return 1;
				}else {
					return 0;
				}
			}

			if (o1.getScore() > o2.getScore()) {
				return -1;
			} 

			return 1;
		}

	}
	
	/**
	 * Higher weight always wins. On equal weight the factor 75*w/(100+1.5w) is shared, so a
	 * positive weight orders by score. For example w=10 gives about 6.52, so score 2 becomes about
	 * 13.04. A weight of 0 makes the hits tie.
	 */
	private static class WeightScoreDescComparator implements Comparator<SearchHit> {

		@Override
		public int compare(SearchHit o1, SearchHit o2) {

			if(o1 == null) {
				if(o2 == null) {
					return 0;
				}else {
					return 1;
				}
			}else {
				if(o2 == null) {
					return -1;
				}
			}
			if(o1 == o2) {
				return 0;
			}
			
			//weight降序，weight相等时按加权分值降序
			float o1Weight=Float.parseFloat(o1.getSourceAsMap().get("weight").toString());
			float o2Weight=Float.parseFloat(o2.getSourceAsMap().get("weight").toString());
			double _score1= o1.getScore()*75/(100+o1Weight*1.5);
			double _score2= o2.getScore()*75/(100+o2Weight*1.5);
			double newScore1=_score1* o1Weight;
			double newScore2=_score2* o2Weight;
			if(o1Weight>o2Weight) {
				return -1;
			} else if(o1Weight==o2Weight) {
				if(newScore1>newScore2) {
					return -1;
				}else if(newScore1<newScore2) {
					return 1;
				} else {
					return 0;
				}
			} else {
				return 1;
			}
			
		}

	}

}
