/*
 * Holds the parameter names and default values of three scoring models, each in its own nested
 * class. Full names carry the model name as a prefix, for example modelHotWeight.01.hotRate. The
 * comparators look up these full names in system parameters and strip the prefix to get the JEP
 * variable name.
 */
package com.jalvonor.common.search.engine.ranker.comparator;

/**
 *系统评分模型参数模块<P>
 * 包括各评分业务模型的参数名与默认值
 *
 */
public final class BizModelParams {

    /**
     * 基础类<p>
     *  子类通过{@link BASIC_MODEL#getModelName()}给出模型名称<p>
     */
    public abstract static class BASIC_MODEL{
        /**
         * 其ModelName
         * @return  其ModelName
         */
        public static String getModelName(){
            // Static, so it is hidden rather than overridden: the class named at the call site
            // decides, and only a call through BASIC_MODEL returns this empty string.
            return "";
        }
        /**
         * 去掉与 getModelName() + "." 匹配的前缀
         * @return    去掉前缀后的参数名
         */
        public static String getRealName(String name) {
            // Keeps the text after the last dot, so modelHotWeight.01.hotRate gives hotRate. A
            // name with no dot is returned whole, and a null name throws NullPointerException.
            return name.substring(name.lastIndexOf('.') + 1);
        }

    }

    /**
     * 热度加权公式<p>
     * 用在明星中<p>
     */
    public static class MODEL_HOT_WEIGHT_01 extends BASIC_MODEL{
        /**
         * With the defaults, hot = 500 and weight = 2 give 500/1000*0.7 + 2/3*0.3 = 0.35 + 0.2 =
         * 0.55.
         */
        public static final String SCORE_EXPRESS  = "hot / hotScale * hotRate + weight / weightScale * weightRate";
        public static final String MODEL_NAME  = "modelHotWeight.01";
        public static final String HOT_SCALE_PARAM_NAME = MODEL_NAME + ".hotScale";
        public static final String HOT_RATE_PARAM_NAME = MODEL_NAME + ".hotRate";
        public static final String WEIGHT_SCALE_PARAM_NAME = MODEL_NAME + ".weightScale";
        public static final String WEIGHT_RATE_PARAM_NAME = MODEL_NAME + ".weightRate";
        /**
         * These defaults apply until system parameters override them; the two rates, 0.7 and 0.3,
         * sum to 1.
         */
        public static final float DEFAULT_HOT_SCALE =1000f;
        public static final float DEFAULT_WEIGHT_SCALE =3f;
        public static final float DEFAULT_HOT_RATE =0.7f;
        public static final float DEFAULT_WEIGHT_RATE =0.3f;
        public static String getModelName(){
            return MODEL_NAME;
        }

    }

    /**
     * 美剧与电影评价模型<p>
     * 用在电影与美剧中<p>
     *
     */
    public static class MODEL_MOVIE_SERIES_01 extends BASIC_MODEL{
        public static final String MODEL_NAME = "movieSeriesModel.01";
        /**
         * 上映年份权重占比
         */
        public static final String PUBLICATION_YEAR_RATE_PARAM_NAME = MODEL_NAME + ".publicationYearRate";
        /**
         * 热度权重占比
         */
        public static final String POPULARITY_RATE_PARAM_NAME = MODEL_NAME + ".popularityRate";
        /**
         * 权重占比
         */
        public static final String WEIGHT_RATE_PARAM_NAME = MODEL_NAME + ".weightRate";
        public static final String PUBLICATION_YEAR_SCALE_PARAM_NAME = MODEL_NAME + ".publicationYearScale";
        public static final String POPULARITY_SCALE_PARAM_NAME = MODEL_NAME + ".popularityScale";
        public static final String WEIGHT_SCALE_PARAM_NAME = MODEL_NAME + ".weightScale";
        /**
         * These defaults apply until system parameters override them; the three rates, 0.3, 0.4
         * and 0.3, sum to 1.
         */
        public static final float  DEFAULT_WEIGHT_SCALE =12f;
        public static final float  DEFAULT_PUBLICATION_YEAR_SCALE =10f;
        public static final float  DEFAULT_POPULARITY_SCALE =100000f;
        public static final float  DEFAULT_WEIGHT_RATE =0.3f;
        public static final float  DEFAULT_PUBLICATION_YEAR_RATE =0.4f;
        public static final float  DEFAULT_POPULARITY_RATE =0.3f;

        public static String getModelName(){
            return MODEL_NAME;
        }
    }

    /**
     * 评分与权重加权<p>
     *  用在其它类型中<p>
     */
    public static class MODEL_SCORE_WEIGHT_01 extends BASIC_MODEL{
        public static final String MODEL_NAME = "scoreWeightModel.01";
        public static final String SCORE_SCALE_PARAM_NAME = MODEL_NAME + ".scoreScale";
        public static final String WEIGHT_RATE_PARAM_NAME = MODEL_NAME + ".weightRate";


        /**
         * Defaults for the score-weight model, which has a score scale but no weight scale.
         */
        public static final float  DEFAULT_SCORE_SCALE =75f;
        public static final float  DEFAULT_WEIGHT_RATE =1.5f;
        public static String getModelName(){
            return MODEL_NAME;
        }
    }

}
