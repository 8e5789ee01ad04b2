/*
 * Records one sub-index match for a main document and orders matches: Lombok @Data generates
 * accessors, equals and hashCode.
 */
package com.jalvonor.common.search.engine;

import lombok.Data;

/**
 * 一篇主要稿件匹配的子索引关系
 *
 *
 */
@Data
public class MatchingTitle implements Comparable<MatchingTitle> {

	private String name;
	private String hitText;
	private int hitIndex;
	private String extInfo;
	private double score;



	public MatchingTitle() {
	}

	public MatchingTitle(final String name, final String hitText, final int hitIndex, final String extInfo,
			final double score) {

		this.name = name;
		this.hitText = hitText;
		this.hitIndex = hitIndex;
		this.extInfo = extInfo;
		this.score = score;
	}

	public enum Verbosity {
		Top, Closest, All
	}

	/**
	 * 比较大小先判断得分。如果得分相等就判断匹配字段名，相等继续判断匹配位置。
	 */
	public int compareTo(MatchingTitle o) {
		// Orders by score descending, then name descending, then hitIndex ascending; with equal
		// scores, names "b" and "a" put "b" first.
		if (this.score == o.score) {
			if (this.name.equals(o.name)) {
				return Integer.compare(hitIndex, o.hitIndex);
			}

			return o.name.compareTo(this.name);
		} else {
			// 得分大的在前面
			return Double.compare(o.score, this.score);

		}
	}

	public String toString() {

		return "{score:" + score + ",field:" + name + ",index:" + hitIndex + ",ext:" + extInfo + ",text:" + hitText + "}";
	}
}
