/*
 * Holds one word or phrase to match, together with its field name, analyzer, fuzzy distance,
 * boost, operator and optional year list, and is created and filled by the matchers as they build
 * queries. Equality and the hash look only at text and field name, ignoring case, and at years.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.util.CollectionUtils;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.index.query.Operator;

/**
 * 匹配词，支持模糊搜索
 *  
 *
 */
public class Term {
	private String termStr;
	private String analyzer;
	/**
	 * Stays 0 unless a constructor or setter gives a distance.
	 */
	private int fuzzyDistance = 0;
	/**
	 * Starts at -1 until setMatchRate is called.
	 */
	private float matchRate = -1.0F;
	private String matchedFieldName = "";
	private float boost = 1.0F;
	//匹配年份
	private List<String> yearList;
	
	/**
	 * OR unless a constructor or setOperator says otherwise.
	 */
	private Operator operator = Operator.OR;
	
	public Term(String termStr) {
		this.termStr = termStr;
	}
	
	public Term(String termStr,Operator operator) {
		this.termStr = termStr;
		this.operator = operator;
	}
	
	public Term(String termStr, String analyzer, int fuzzyDistance) {
		this.termStr = termStr;
		this.analyzer = analyzer;
		this.fuzzyDistance = fuzzyDistance;
		this.operator = Operator.OR;
	}
	
	public Term(String termStr, String analyzer, int fuzzyDistance,Operator operator) {
		this.termStr = termStr;
		this.analyzer = analyzer;
		this.fuzzyDistance = fuzzyDistance;
		this.operator = operator;
	}
	
	public List<String> getYearList() {
		return yearList;
	}
	public void setYearList(List<String> yearList) {
		this.yearList = yearList;
	}
	public String getMatchedFieldName() {
		return matchedFieldName;
	}
	public void setMatchedFieldName(String matchedFieldName) {
		this.matchedFieldName = matchedFieldName;
	}

	/**
	 * Falls back to defFieldNam when the given name is null or empty.
	 */
	public void setMatchedFieldName(String matchedFieldName, String defFieldNam) {
		this.matchedFieldName = ((matchedFieldName != null) && (!matchedFieldName.isEmpty())) ? matchedFieldName
				: defFieldNam;
	}

	public float getMatchRate() {
		return matchRate;
	}
	public void setMatchRate(float matchRate) {
		this.matchRate = matchRate;
	}
	public String getTermStr() {
		return termStr;
	}
	public void setTermStr(String termStr) {
		this.termStr = termStr;
	}
	public String getAnalyzer() {
		return analyzer;
	}
	public void setAnalyzer(String analyzer) {
		this.analyzer = analyzer;
	}
	public int getFuzzyDistance() {
		return fuzzyDistance;
	}
	public void setFuzzyDistance(int fuzzyDistance) {
		this.fuzzyDistance = fuzzyDistance;
	}
	public float getBoost() {
		return boost;
	}
	public void setBoost(float boost) {
		this.boost = boost;
	}
	public Operator getOperator() {
		return operator;
	}
	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	/**
	 * Terms are equal when text and field name match ignoring case, and both have no years or both
	 * have equal year lists; analyzer, boost, distance and operator are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if(o  == null)
			return false;
		
		if(!(o instanceof Term))
			return false;
		
		boolean isEqual = true;
		Term t = (Term)o;
		
		if(CollectionUtils.isEmpty(t.yearList) && !CollectionUtils.isEmpty(this.yearList))
			return false;
		
		if(CollectionUtils.isEmpty(this.yearList) && !CollectionUtils.isEmpty(t.yearList))
			return false;
			
		isEqual = t.getTermStr().equalsIgnoreCase(this.getTermStr()) && t.getMatchedFieldName().equalsIgnoreCase(this.getMatchedFieldName());
		if(!CollectionUtils.isEmpty(yearList) && !CollectionUtils.isEmpty(t.getYearList()))
			isEqual = isEqual & t.getYearList().equals(this.getYearList());

		return isEqual;
	}

	/**
	 * Hashes a space-joined, lower-cased string of field name, text and years, the parts equals
	 * compares.
	 */
	@Override
	public int hashCode() {	
		StringBuffer retVal = new StringBuffer();
		retVal.append(this.matchedFieldName).append(" ")
				.append(this.termStr).append(" ");
		
		if(!CollectionUtils.isEmpty(yearList))
			retVal.append(Arrays.toString(yearList.toArray())).toString().hashCode();

		return retVal.toString().toLowerCase().hashCode();
	}
}
