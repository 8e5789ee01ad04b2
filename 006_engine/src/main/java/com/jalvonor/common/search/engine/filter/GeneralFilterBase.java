/*
 * Builds an ordered list of filter conditions and later turns itself into an executable filter.
 * Each condition is a field name plus either one value with a filter function, a pair of range
 * bounds, or an array of values. A constructor seeds the list with one condition on
 * mainFilterFieldName, and the append methods add more in call order, either on that field or on a
 * named one, returning this so calls chain. The single-value paths refuse FilterFuncEnum.RANGE, so
 * range conditions come only from the range constructors and appendRange, and
 * convertToInlineFilter hands this object by reflection to the class getInlineFilterClassName
 * names.
 */
package com.jalvonor.common.search.engine.filter;

import com.jalvonor.common.search.engine.RequestContext;
import com.jalvonor.common.search.engine.facade.config.InlineFilterConfig;

import java.util.ArrayList;
import java.util.List;

public class GeneralFilterBase implements InlineFilterBase {

    /**
     * Set only by the constructors that take a RequestContext; every other constructor leaves it
     * null.
     */
    protected RequestContext context;
    /**
     * 主过滤字段名称
     */
    protected String mainFilterFieldName;

    /**
     * Leaves the condition list empty and mainFilterFieldName null, so the main-field append
     * methods then record conditions whose field name is null.
     */
    public GeneralFilterBase() {
    }

    /**
     * 一个过滤条件
     */
    public static class FilterCondition {
        /**
         * 过滤字段名称
         */
        protected String filterFieldName;
        /**
         * 过滤字段值,范围过滤时为空
         */
        protected String filterValue;
        /**
         * 过滤函数
         */
        protected FilterFuncEnum filterType;
        /**
         * 顶部范围值,仅用于 filterType = FilterFuncEnum.RANGE
         */
        protected String topValue;
        /**
         * 底部范围值,仅用于 filterType = FilterFuncEnum.RANGE
         */
        protected String buttomValue;

        /**
         * values 和 filterValue是一对互斥变量，不可并存
         */
        protected String[] values;

        /**
         * 该条件是否为多值条件 (由 values 构造)
         */
        protected boolean multiValueFilter = false;


        /**
         * Callers pass "" for the parts that do not apply (the bounds of a value condition, the
         * value of a range condition), so those stay non-null; values stays null and
         * multiValueFilter false here.
         */
        protected FilterCondition(String filterFieldName, String filterValue, String topValue, String buttomValue, FilterFuncEnum filterType) {
            super();
            this.buttomValue = buttomValue;
            this.filterType = filterType;
            this.topValue = topValue;
            this.filterValue = filterValue;
            this.filterFieldName = filterFieldName;
        }


        protected FilterCondition(String filterFieldName, String[] values, FilterFuncEnum filterType) {
            super();
            this.filterType = filterType;
            this.multiValueFilter = true;
            // Copies the caller's array, so later writes to it do not change this condition; a
            // null array throws NullPointerException at values.length, and filterValue and both
            // bounds stay null.
            this.values = new String[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
            this.filterFieldName = filterFieldName;
        }

    }

    protected List<FilterCondition> filterConditionList = new ArrayList<>();

    protected InlineFilterConfig inLintFilterConfig = null;

    public GeneralFilterBase(String mainFilterFieldName, String filterValue, FilterFuncEnum filterType, RequestContext context) {
        // The check runs before any field is set, and a null filterType throws
        // NullPointerException here rather than being stored.
        if (filterType.equals(FilterFuncEnum.RANGE)) {
            throw new RuntimeException("Cant not construct  Range filter  ,pls choose another constructor to create it");
        }
        this.context = context;
        this.mainFilterFieldName = mainFilterFieldName;
        this.filterConditionList.add(new FilterCondition(mainFilterFieldName, filterValue, "", "", filterType));
    }

    public GeneralFilterBase(String mainFilterFieldName, String filterValue, FilterFuncEnum filterType) {
        if (filterType.equals(FilterFuncEnum.RANGE)) {
            throw new RuntimeException("Cant not construct  Range filter  ,pls choose another constructor to create it");
        }
        this.mainFilterFieldName = mainFilterFieldName;
        this.filterConditionList.add(new FilterCondition(mainFilterFieldName, filterValue, "", "", filterType));
    }


    /**
     * The bounds are stored as given, with no check that buttomValue lies below topValue, and
     * filterValue becomes "".
     */
    public GeneralFilterBase(String mainFilterFieldName, String topValue, String buttomValue, RequestContext context) {
        this.context = context;
        this.mainFilterFieldName = mainFilterFieldName;
        this.filterConditionList.add(new FilterCondition(mainFilterFieldName, "", topValue, buttomValue, FilterFuncEnum.RANGE));
    }

    public GeneralFilterBase(String mainFilterFieldName, String topValue, String buttomValue) {
        this.mainFilterFieldName = mainFilterFieldName;
        this.filterConditionList.add(new FilterCondition(mainFilterFieldName, "", topValue, buttomValue, FilterFuncEnum.RANGE));
    }


    /**
     * Without a function the values default to EQUAL, e.g. ("genre", {"a","b"}) gives one
     * multi-value EQUAL condition on genre.
     */
    public GeneralFilterBase(String mainFilterFieldName, String[] values) {
        this.mainFilterFieldName = mainFilterFieldName;
        this.filterConditionList.add(new FilterCondition(mainFilterFieldName, values, FilterFuncEnum.EQUAL));
    }

    public GeneralFilterBase(String mainFilterFieldName, String[] values, FilterFuncEnum filterType) {
        this.mainFilterFieldName = mainFilterFieldName;
        this.filterConditionList.add(new FilterCondition(mainFilterFieldName, values, filterType));
    }


    //--------------------------------------- append by mainFilterFieldName
    public GeneralFilterBase append(String filterValue, FilterFuncEnum filterType) {
        // Adds a value condition on the main field, e.g. new GeneralFilterBase("title", "x",
        // EQUAL).append("y", EQUAL) ends with two conditions, both on title.
        if (filterType.equals(FilterFuncEnum.RANGE)) {
            throw new RuntimeException("bad filterFuncNum");
        }
        this.filterConditionList.add(new FilterCondition(this.mainFilterFieldName, filterValue, "", "", filterType));
        return this;
    }

    public GeneralFilterBase append(String[] values) {
        this.filterConditionList.add(new FilterCondition(this.mainFilterFieldName, values, FilterFuncEnum.EQUAL));
        return this;
    }

    public GeneralFilterBase appendRange(String topValue, String buttomValue) {
        this.filterConditionList.add(new FilterCondition(this.mainFilterFieldName, "", topValue, buttomValue, FilterFuncEnum.RANGE));
        return this;
    }

    //--------------------------------------- append by filerFieldName
    public GeneralFilterBase append(String filterFieldName, String filterValue, FilterFuncEnum filterType) {
        if (filterType.equals(FilterFuncEnum.RANGE)) {
            throw new RuntimeException("bad filterFuncNum");
        }
        this.filterConditionList.add(new FilterCondition(filterFieldName, filterValue, "", "", filterType));
        return this;
    }

    public GeneralFilterBase append(String filterFieldName, String[] values) {
        this.filterConditionList.add(new FilterCondition(filterFieldName, values, FilterFuncEnum.EQUAL));
        return this;
    }

    public GeneralFilterBase appendRange(String filterFieldName, String topValue, String buttomValue) {
        this.filterConditionList.add(new FilterCondition(filterFieldName, "", topValue, buttomValue, FilterFuncEnum.RANGE));
        return this;
    }


    @Override
    public String getFilterName() {
        // No constructor sets filterName, so this is null unless the field is assigned directly,
        // as main does.
        return filterName;
    }

    @Override
    public String getInlineFilterClassName() {
        // convertToInlineFilter loads this class by name, so it must be on the classpath and
        // declare a static from(InlineFilterBase) method.
        return "com.jalvonor.common.search.engine.filter.GeneralFilter";
    }

    protected String filterName;


    public RequestContext getContext() {
        return context;
    }

    public String getMainFilterFieldName() {
        return mainFilterFieldName;
    }

    public List<FilterCondition> getFilterConditionList() {
        // Returns the live list, not a copy, so callers that add or remove entries change this
        // filter's conditions.
        return filterConditionList;
    }

    public InlineFilterConfig getInLintFilterConfig() {
        return inLintFilterConfig;
    }

    public static void main(String[] args) {
        // Builds an empty base, names it, converts it and casts the result to GeneralFilter, which
        // holds only because getInlineFilterClassName names that class; the append and build then
        // run on the converted object.
        GeneralFilterBase generalFilterBase = new GeneralFilterBase();
        generalFilterBase.filterName = "dddd";
        GeneralFilter generalFilter = (GeneralFilter) generalFilterBase.convertToInlineFilter();
        generalFilter.append("title", new String[]{"ff"});
        System.out.println(generalFilter.build());
    }

}
