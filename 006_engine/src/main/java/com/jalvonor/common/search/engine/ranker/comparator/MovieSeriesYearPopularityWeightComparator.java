/*
 * Ranks search hits for a movie-series model. computeScore evaluates the configured score
 * expression for each hit, using rounded hit fields, the raw search score and six tunable rate and
 * scale parameters. It stores the result as newScore in the hit's source map, and compare then
 * orders hits by that stored value, highest first. prepareByConfig must supply the expression
 * before computeScore runs, and appendSysParams may replace the parameter defaults set by the
 * constructor. Both scoring and comparing stamp a tag into the source map that records which
 * ranker handled the hit.
 */
package com.jalvonor.common.search.engine.ranker.comparator;

import com.jalvonor.common.search.engine.facade.config.ComputeExpressConfig;
import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;

/**
 * 电影系列词年/流行度/权重比较器
 */
public class MovieSeriesYearPopularityWeightComparator extends AbstractRankerComparator implements
		Comparator<SearchHit> {
	/**
	 * Expression variables shared by every computeScore call. Keys are the model's parameter names
	 * with the model-name prefix removed; values start at the model defaults and are replaced by
	 * appendSysParams.
	 */
	private Map<String, Number> bizParams = new HashMap<>();
	private ComputeExpressConfig computeExpressConfig;

	/**
	 * Seeds all six parameters with defaults, so computeScore has values even if appendSysParams
	 * is never called or is given an empty map.
	 */
	public MovieSeriesYearPopularityWeightComparator() {
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""), BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_POPULARITY_RATE);
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""), BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_POPULARITY_SCALE);
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""), BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_PUBLICATION_YEAR_RATE);
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""), BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_PUBLICATION_YEAR_SCALE);
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""), BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_WEIGHT_RATE);
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", "" ), BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_WEIGHT_SCALE);
	}

	/**
	 * Null hits sort after non-null ones, and the same instance compares equal without reading its
	 * source.
	 */
	public int compare(SearchHit o1, SearchHit o2) {
		if (o1 == null) {
			if (o2 == null)
				return 0;
			else
				return 1;
		}

		if (o2 == null)
			return -1;

		if (o1 == o2)
			return 0;

		// newScore is written only by computeScore, so each hit must have been scored before it is
		// sorted.
		Float o1Score = Float.parseFloat(o1.getSourceAsMap().get("newScore").toString());
		Float o2Score = Float.parseFloat(o2.getSourceAsMap().get("newScore").toString());
		// NaN counts as 0. Float.compare treats NaN as greater than every number, so without this
		// a NaN hit would land at the top of the descending order.
		o1Score = o1Score.isNaN() ? 0 : o1Score;
		o2Score = o2Score.isNaN() ? 0 : o2Score;
		o1.getSourceAsMap().put("sortBy", "movieSeriesYearPopularityWeight");
		o2.getSourceAsMap().put("sortBy", "movieSeriesYearPopularityWeight");
		// The arguments are swapped to sort descending: newScore 3.5 against 2.0 gives a negative
		// result, so the 3.5 hit comes first.
		return Float.compare(o2Score, o1Score);
	}

	/**
	 * @return the computeExpressConfig
	 */
	public ComputeExpressConfig getComputeExpressConfig() {
		return computeExpressConfig;
	}

	/**
	 * @return the bizParams
	 */
	public Map<String, Number> getBizParams() {
		return bizParams;
	}

	@Override
	public void appendSysParams(Map<String, Object> sysParams) {
		// A null or empty map keeps whatever values are already in bizParams.
		if (CollectionUtils.isEmpty(sysParams)) {
			return;
		}
		// Each parameter is looked up by its full, prefixed name. A missing one falls back to the
		// model default rather than to the previous value. Any value is parsed as a Float through
		// its string form, so a non-numeric value throws NumberFormatException.
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""),
				Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_RATE_PARAM_NAME, BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_POPULARITY_RATE).toString()));
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""),
				Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_SCALE_PARAM_NAME, BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_POPULARITY_SCALE).toString()));
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""),
				Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_SCALE_PARAM_NAME, BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_WEIGHT_SCALE).toString()));
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""),
				Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_RATE_PARAM_NAME, BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_WEIGHT_RATE).toString() ));
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""),
				Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_SCALE_PARAM_NAME, BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_PUBLICATION_YEAR_SCALE).toString()));
		bizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.MODEL_NAME + ".", ""),
				Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_RATE_PARAM_NAME, BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_PUBLICATION_YEAR_RATE).toString()));
	}

	@Override
	public void prepareByConfig(List<ComputeExpressConfig> computeExpressMapList) {
		// Null or empty input leaves the previous config in place; otherwise only the first entry
		// is used.
		if (CollectionUtils.isEmpty(computeExpressMapList)) {
			return;
		}
		this.computeExpressConfig = computeExpressMapList.get(0);
	}

	@Override
	public float computeScore(SearchHit hit) {
		Map<String, Number> jepParams = new HashMap<>();
		for (String name : computeExpressConfig.getParamsName()) {
			// Missing fields default to 0. Values are rounded up to two decimals and then clamped
			// at 0: 1.234 gives ceil(123.4)/100 = 1.24, and -0.5 becomes 0.
			Object objValue = hit.getSourceAsMap().getOrDefault(name, "0");
			double val = objValue == null ? 0D : Math.ceil(Double.parseDouble(objValue.toString()) * 100D) / 100D;
			jepParams.put(name, val < 0D ? 0D : val);
		}
		jepParams.put("score", (double) hit.getScore());
		// Added last, so a parameter whose key matches a hit field name or "score" overrides that
		// value in the expression.
		jepParams.putAll(bizParams);
		float newScore = getNewScore(jepParams, computeExpressConfig.getScoreExpress());

		// 为埋点 以及计算分数提供所需的相应参数 start
		hit.getSourceAsMap().put("computeScoreBy", "movieSeriesYearPopularityWeight");
		hit.getSourceAsMap().put("newScore",newScore);
		// Replaces any earlier attachmentMap in the source with one holding only cNewScore.
		Map<String, Object> attachmentMap = new HashMap<>();
		attachmentMap.put("cNewScore", newScore);
		hit.getSourceAsMap().put("attachmentMap",attachmentMap);
		// 为埋点 以及计算分数提供所需的相应参数 end
		return newScore;
	}

}
