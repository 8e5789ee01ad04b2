/*
 * Scores and orders search hits of mixed kinds with one comparator. prepareByConfig keeps one
 * expression config per type (movieSeries, celebs, others), and appendSysParams overrides the
 * per-model constants that the constructor sets. computeScore picks a branch from the hit's mark
 * field. It builds the JEP variables from the hit's fields, that model's constants and the
 * relevance score, then stores the result as newScore in the hit's source map. compare reads
 * newScore back and puts higher scores first, so each hit must be scored before sorting.
 */
package com.jalvonor.common.search.engine.ranker.comparator;

import com.jalvonor.common.search.engine.facade.config.ComputeExpressConfig;
import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多模型合一比较器，用于根据不同的类型计算排序评分公式<p>
 * 根据不同的{@link com.jalvonor.common.search.engine.facade.config.ComputeExpressConfig}配置，调用不同模型<p>
 * 目前实现类型包括（电影，电视剧，明星，其它）<p>
 * 模型参数来自{@link BizModelParams}<p>
 */
public class AllInOneComparator extends AbstractRankerComparator {

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set by prepareByConfig from the entry whose type is movieSeries and used for hits marked
     * movies or series. It stays null until such an entry is given.
     */
    private ComputeExpressConfig moviesScoreExpressConfig;

    /**
     * Set from the celebs entry; used for hits marked celebs.
     */
    private ComputeExpressConfig celebsScoreExpressConfig;

    /**
     * Set from the others entry and used for every hit whose mark is not movies, series or celebs,
     * including a hit with no mark.
     */
    private ComputeExpressConfig otherScoreExpressConfig;


    /**
     * Constants of the hot-weight model, keyed by short names such as hotRate, which become JEP
     * variables of the same name in the celebs branch.
     */
    private Map<String, Number> hotWeightModelBizParams = new HashMap<>();

    /**
     * Constants of the movie-series model for the movies and series branch, keyed the same way.
     */
    private Map<String, Number> movieSeriesModelBizParams = new HashMap<>();

    /**
     * Constants of the score-weight model for the others branch: scoreScale and weightRate.
     */
    private Map<String, Number> scoreWeightModelBizParams = new HashMap<>();

    public AllInOneComparator(){
        //默认参数
        hotWeightModelBizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""), BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_HOT_RATE);
        hotWeightModelBizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""), BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_WEIGHT_RATE);
        hotWeightModelBizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""), BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_HOT_SCALE);
        hotWeightModelBizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_HOT_WEIGHT_01.getModelName() + ".", ""), BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_WEIGHT_SCALE);
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.getModelName()+".",""),BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_POPULARITY_RATE);
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.getModelName()+".",""),BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_POPULARITY_SCALE);
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.getModelName()+".",""),BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_PUBLICATION_YEAR_RATE);
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.getModelName()+".",""),BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_PUBLICATION_YEAR_SCALE);
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.getModelName()+".",""),BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_WEIGHT_RATE);
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_MOVIE_SERIES_01.getModelName()+".",""),BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_WEIGHT_SCALE);
        scoreWeightModelBizParams.put(BizModelParams.MODEL_SCORE_WEIGHT_01.SCORE_SCALE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_SCORE_WEIGHT_01.getModelName()+".",""),BizModelParams.MODEL_SCORE_WEIGHT_01.DEFAULT_SCORE_SCALE);
        scoreWeightModelBizParams.put(BizModelParams.MODEL_SCORE_WEIGHT_01.WEIGHT_RATE_PARAM_NAME.replaceFirst(BizModelParams.MODEL_SCORE_WEIGHT_01.getModelName()+".",""),BizModelParams.MODEL_SCORE_WEIGHT_01.DEFAULT_WEIGHT_RATE);

    }

    /**
     * 通过系统参数，重新计算的评分参数<P>
     * 并且重新配置
     * @param sysParams
     */
    @Override
    public void appendSysParams(Map<String,Object> sysParams ){
        // A null or empty map keeps the current values; otherwise every key below is rewritten.
        if(CollectionUtils.isEmpty(sysParams)){
            return;
        }
        // Looks up the full prefixed name in sysParams. A missing key writes the model default
        // back, so a non-empty map without that key resets any earlier override. The value goes
        // through toString and parseFloat, so 2 or "2.5" work, while a non-numeric string throws
        // NumberFormatException.
        hotWeightModelBizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.getRealName(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_RATE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_RATE_PARAM_NAME,BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_HOT_RATE).toString()));
        hotWeightModelBizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.getRealName(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_SCALE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_HOT_WEIGHT_01.HOT_SCALE_PARAM_NAME,BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_HOT_SCALE).toString()));
        hotWeightModelBizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.getRealName(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_SCALE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_SCALE_PARAM_NAME,BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_WEIGHT_SCALE).toString()));
        hotWeightModelBizParams.put(BizModelParams.MODEL_HOT_WEIGHT_01.getRealName(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_RATE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_HOT_WEIGHT_01.WEIGHT_RATE_PARAM_NAME,BizModelParams.MODEL_HOT_WEIGHT_01.DEFAULT_WEIGHT_RATE).toString()));
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.getRealName(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_RATE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_RATE_PARAM_NAME,BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_POPULARITY_RATE).toString()));
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.getRealName(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_SCALE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.POPULARITY_SCALE_PARAM_NAME,BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_POPULARITY_SCALE).toString()));
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.getRealName(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_SCALE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_SCALE_PARAM_NAME,BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_WEIGHT_SCALE).toString()));
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.getRealName(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_RATE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.WEIGHT_RATE_PARAM_NAME,BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_WEIGHT_RATE).toString()));
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.getRealName(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_SCALE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_SCALE_PARAM_NAME,BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_PUBLICATION_YEAR_SCALE).toString()));
        movieSeriesModelBizParams.put(BizModelParams.MODEL_MOVIE_SERIES_01.getRealName(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_RATE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_MOVIE_SERIES_01.PUBLICATION_YEAR_RATE_PARAM_NAME,BizModelParams.MODEL_MOVIE_SERIES_01.DEFAULT_PUBLICATION_YEAR_RATE).toString()));
        scoreWeightModelBizParams.put(BizModelParams.MODEL_SCORE_WEIGHT_01.getRealName(BizModelParams.MODEL_SCORE_WEIGHT_01.WEIGHT_RATE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_SCORE_WEIGHT_01.WEIGHT_RATE_PARAM_NAME,BizModelParams.MODEL_SCORE_WEIGHT_01.DEFAULT_WEIGHT_RATE).toString()));
        scoreWeightModelBizParams.put(BizModelParams.MODEL_SCORE_WEIGHT_01.getRealName(BizModelParams.MODEL_SCORE_WEIGHT_01.SCORE_SCALE_PARAM_NAME),
                Float.parseFloat(sysParams.getOrDefault(BizModelParams.MODEL_SCORE_WEIGHT_01.SCORE_SCALE_PARAM_NAME,BizModelParams.MODEL_SCORE_WEIGHT_01.DEFAULT_SCORE_SCALE).toString()));
    }


    /**
     * 根据配置值，设置评分的jep表达式<p>
     * 这里根据不同的type进行划分<p>
     * @param computeExpressMapList
     */
    @Override
    public void prepareByConfig(List<ComputeExpressConfig> computeExpressMapList) {
        // A null or empty list leaves earlier configs in place. Types match case-insensitively, a
        // later entry of the same type replaces an earlier one, and other types are ignored.
        if(!CollectionUtils.isEmpty(computeExpressMapList)){
            for(ComputeExpressConfig expressConfig: computeExpressMapList ){
                if("movieSeries".equalsIgnoreCase(expressConfig.getType())){
                    moviesScoreExpressConfig = expressConfig;
                }else if("celebs".equalsIgnoreCase(expressConfig.getType())){
                    celebsScoreExpressConfig = expressConfig;
                }else if("others".equalsIgnoreCase(expressConfig.getType())){
                    otherScoreExpressConfig = expressConfig;
                }
            }
        }
    }

    /**
     * 通过比较相应的字段newScore，来动态确定每个元素之间的的平分高低<p>
     * 比较字段为newScore<p>
     * 取得值进行相应的比较，越大的评分越高<p>
     * 结果一样的评分，原来的结果等级不变<p>
     * @param o1
     * @param o2
     * @return  如果小于0  负数，o1在o2的前面，如果等于0，那么原来的顺序不变，如果大于0 正数，o1在o2的后面
     */
    @Override
    public int compare(SearchHit o1, SearchHit o2) {
        // Null hits sort after non-null ones; two nulls are equal.
        if(o1 == null) {
            if(o2 == null) {
                return 0;
            } else {
               return 1;
            }
        } else if(o2 == null) {
            return -1;
        }
        // newScore must already have been stored by computeScore; a hit without it fails on
        // toString. NaN counts as 0.
        Float o1Score =   Float.parseFloat(o1.getSourceAsMap().get("newScore").toString());
        Float o2Score = Float.parseFloat(o2.getSourceAsMap().get("newScore").toString());
        o1Score = o1Score.isNaN()?0:o1Score;
        o2Score =o2Score.isNaN()?0:o2Score;
        // Side effect: both hits are tagged with the comparator that ordered them.
        o1.getSourceAsMap().put("sortBy","allInOne");
        o2.getSourceAsMap().put("sortBy","allInOne");

        // Sorts descending by score: 0.8 against 0.5 returns -1, which puts o1 first. Equal scores
        // return 0, so a stable sort keeps their earlier order.
        if (o1Score.floatValue() == o2Score.floatValue()) {
            return 0;
        } else if (o1Score > o2Score) {
            //是负数，o1在o2前面
            return -1;
        }else{
            //是正数，o1在o2后面
            return 1;
        }
    }

    /**
     * 根据记录的mark选择对应的评分表达式计算新评分<p>
     * 并把结果写入记录的newScore字段
     * @param item
     * @return
     */
    @Override
    public float computeScore(SearchHit item) {
        try{
            // The relevance score from the search engine, passed to every expression as the
            // variable score.
            double score =  item.getScore();
            // A missing mark becomes the empty string and so falls through to the others branch.
            String mark = item.getSourceAsMap().getOrDefault("mark","").toString();
            if("movies".equalsIgnoreCase(mark)||"series".equalsIgnoreCase(mark)){
                Map<String, Number> jepParams = new HashMap<>();
                // Each parameter the config names is read from the hit's source. An absent field
                // counts as "0" and an explicit null as 0.
                for (String name : moviesScoreExpressConfig.getParamsName()) {
                    Object objValue =   item.getSourceAsMap().getOrDefault(name,"0");
                    // Rounds up to two decimals: 3.141 gives ceil(314.1)/100 = 3.15. A value of
                    // -2.5 stays -2.5 here, and the next line clamps it to 0.
                    double val = objValue == null? 0: (float)Math.ceil(Double.parseDouble(objValue.toString())*100)/100f;
                    val =val < 0 ? 0: val;
                    jepParams.put(name,val);
                }
                // Model constants go in after the hit fields, so a source field with the same name
                // as a constant, such as weightRate, is overwritten.
                jepParams.putAll(movieSeriesModelBizParams);
                // Put last, so the hit's relevance score wins over any field or constant also
                // named score.
                jepParams.put("score",score);
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(item.getId()).append(",");
                // Records which branch scored the hit.
                item.getSourceAsMap().put("computeScoreBy","allInOne.moviesSeries");
                float newScore =  getNewScore(jepParams,moviesScoreExpressConfig.getScoreExpress());
                item.getSourceAsMap().put("newScore",newScore);
                return newScore;
            }else if("celebs".equalsIgnoreCase(mark)){
                Map<String, Number> jepParams = new HashMap<>();
                for (String name : celebsScoreExpressConfig.getParamsName()) {
                    Object objValue =   item.getSourceAsMap().getOrDefault(name,"0");
                    float val = objValue == null? 0: (float)Math.ceil(Double.parseDouble(objValue.toString())*100)/100f;
                    val = val < 0 ? 0: val;
                    jepParams.put(name,val);
                }
                jepParams.putAll(hotWeightModelBizParams);
                //加入评分参数
                jepParams.put("score",score);
                item.getSourceAsMap().put("computeScoreBy","allInOne.celebs");
                float newScore =  getNewScore(jepParams,celebsScoreExpressConfig.getScoreExpress());
                item.getSourceAsMap().put("newScore",newScore);
                return newScore;
            }else{
                Map<String, Number> jepParams = new HashMap<>();
                for (String name : otherScoreExpressConfig.getParamsName()) {
                    Object objValue =   item.getSourceAsMap().getOrDefault(name,"0");
                    double val = objValue == null? 0: (float)Math.ceil(Double.parseDouble(objValue.toString())*100)/100f;
                    val =val < 0 ? 0: val;
                    jepParams.put(name,val);
                }
                jepParams.putAll(scoreWeightModelBizParams);
                //加入评分参数
                jepParams.put("score",score);
                item.getSourceAsMap().put("computeScoreBy","allInOne.others");
                float newScore =  getNewScore(jepParams,otherScoreExpressConfig.getScoreExpress());
                item.getSourceAsMap().put("newScore",newScore);
                return newScore;
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
}
