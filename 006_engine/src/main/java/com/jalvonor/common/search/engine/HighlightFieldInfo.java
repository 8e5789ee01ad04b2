/*
 * Holds one highlight hit: the field name, hit text, position, matched source text and the key to
 * read from the source, plus extra info. copyFrom makes a field-by-field copy. equals compares
 * field names without regard to case and treats an empty hit text or source on the argument as
 * matching anything. hitSource is transient, so Java serialization leaves it out.
 */
package com.jalvonor.common.search.engine;

import com.jalvonor.common.search.engine.util.StringUtils;

import java.io.Serializable;
import java.util.Locale;

public class HighlightFieldInfo implements Serializable {

	private String hitFieldName;

	private String hitText;

	private int hitIndex;

	// 匹配到的原文
	private transient String hitSource;

	// 索引字段的名字，即要实际从source中取值时的key 因为有些highlightName 用的是 subindexname
	private String sourceFieldName;

	/**
	 * Never null through the setter, which turns null into "".
	 */
	private String extInfo = "";

	public HighlightFieldInfo() {

	}

	public HighlightFieldInfo(String fieldName, String hitText, int hitIndex, String hitSource, String sourceFieldName) {
		super();
		this.hitFieldName = fieldName;
		this.hitText = hitText;
		this.hitIndex = hitIndex;
		this.hitSource = hitSource;
		this.sourceFieldName = sourceFieldName;
	}

	/**
	 * Copies every field, including the transient hitSource, into a new instance.
	 */
	public static HighlightFieldInfo copyFrom(HighlightFieldInfo source) {
		HighlightFieldInfo targetInfo = new HighlightFieldInfo();

		targetInfo.setHitSource(source.getHitSource());
		targetInfo.hitIndex = source.hitIndex;
		targetInfo.hitText = source.hitText;
		targetInfo.hitFieldName = source.hitFieldName;
		targetInfo.extInfo = source.extInfo;
		targetInfo.sourceFieldName = source.sourceFieldName;

		return targetInfo;
	}

	public String getHitFieldName() {
		return this.hitFieldName;
	}

	public void setHitFieldName(String hitFieldName) {
		this.hitFieldName = hitFieldName;
	}

	public String getHitText() {
		return this.hitText;
	}

	public void setHitText(String hitText) {
		this.hitText = hitText;
	}

	public int getHitIndex() {
		return this.hitIndex;
	}

	public void setHitIndex(int hitIndex) {
		this.hitIndex = hitIndex;
	}

	public String getHitSource() {
		return hitSource;
	}

	public void setHitSource(String hitSource) {
		this.hitSource = hitSource;
	}

	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public void setSourceFieldName(String sourceFieldName) {
		this.sourceFieldName = sourceFieldName;
	}

	public String getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(String extInfo) {
		if (extInfo == null) {
			this.extInfo = "";
		} else {
			this.extInfo = extInfo;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof HighlightFieldInfo)) {
			return false;
		}

		HighlightFieldInfo targetObj = (HighlightFieldInfo) o;

		// For example, an argument with field "Title", index 3 and empty hitText passes the field,
		// index and text checks against a "title" entry at index 3, whatever that entry's text.
		if (targetObj.hitFieldName.equalsIgnoreCase(hitFieldName) && targetObj.hitIndex == this.hitIndex
				&& (StringUtils.isEmpty(targetObj.hitText) ? true : targetObj.hitText.equals(this.hitText))
				&& (StringUtils.isEmpty(targetObj.hitSource) ? true : targetObj.hitSource.equals(this.hitSource))
				&& (StringUtils.isEmpty(targetObj) ? true : targetObj.extInfo.equals(this.extInfo))) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// only what equals always compares: the field name in any case (an empty hit text or source matches any)
		StringBuffer buffer = new StringBuffer();
		// A null field name appends the text "null"; Locale.ROOT keeps the lowercase form the same
		// under any default locale.
		buffer.append(hitFieldName == null ? null : hitFieldName.toLowerCase(Locale.ROOT)).append(hitIndex).append(extInfo);

		return buffer.toString().hashCode();
	}

}
