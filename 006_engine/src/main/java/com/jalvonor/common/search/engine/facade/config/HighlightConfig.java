/*
 * Highlighting settings: an on/off switch, entries that pair a field with a highlight type, tags
 * placed around matched text, a fallback type of "unified" and a suffix for extension field names.
 */
package com.jalvonor.common.search.engine.facade.config;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class HighlightConfig implements Serializable {
    /**
     * 开启还是关闭，默认关闭
     */
    private boolean enable;
    /**
     * 查询字段
     */
    private List<HighlightItemConfig> highlightFieldNames;

    /**
     * 结果匹配前缀，一般紧贴匹配内容头部
     */
    private String preTag;
    /**
     * 结果匹配后缀，一般紧贴匹配内容尾部
     */
    private String postTag;
    /**
     * 高亮查询方式
     */
    private String defaultType = "unified";
    /**
     * 扩展字段名后缀
     */
    private String extFieldNameSuffix;

    @Data
    public static class HighlightItemConfig implements Serializable {
        /**
         * 查询字段
         */
        private String field;
        /**
         * 高亮类型
         */
        private String type;
        /**
         * Because this constructor is declared, Lombok adds no no-arg constructor, so every item
         * must be built with both a field and a type.
         */
        public HighlightItemConfig(String field,String type){
            this.field = field;
            this.type = type;
        }
    }
}
