/*
 * Shared base for fuzzy matchers that maps a minimum character count to the name of an n-gram
 * analyzer and groups terms by the field they matched. Each instance fills its own analyzer map in
 * the constructor, and getFuzzyAnalyzerName reads from that map. Subclasses can therefore pick an
 * analyzer by length without knowing the analyzer names.
 */
package com.jalvonor.common.search.engine.matcher;

import com.jalvonor.common.search.engine.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFuzzyMatcher extends AbstractMatcher {

	protected Map<CHARS_ANALYZER_TYPE, String> analyzerNameMap = new HashMap<>();

	/**
	 * Types with index 21 to 29 mirror 1 to 9 for values made only of letters, each with the same
	 * minimum length as its twin.
	 */
	protected enum CHARS_ANALYZER_TYPE {
		// 字符数量分析器
		LIMIT_THREE_CHARS(1, "最少三个字符"),
		LIMIT_FOUR_CHARS(2, "最少4个字符"),
		LIMIT_FIVE_CHARS(3, "最少5个字符"),
		LIMIT_SIX_CHARS(4, "最少6个字符"),
		LIMIT_SEVEN_CHARS(5, "最少7个字符"),
		LIMIT_EIGHT_CHARS(6, "最少8个字符"),
		LIMIT_MORE_CHARS(7, "不少于9个字符"),

		LIMIT_TWO_CHARS(8, "最少二个字符"),
		LIMIT_ONE_CHARS(9, "最少1个字符"),

		// 仅对字段值只包含字母的情况做匹配
		LIMIT_ALL_LETTER_THREE_CHARS(21, "最少三个字符"),
		LIMIT_ALL_LETTER_FOUR_CHARS(22, "最少4个字符"),
		LIMIT_ALL_LETTER_FIVE_CHARS(23, "最少5个字符"),
		LIMIT_ALL_LETTER_SIX_CHARS(24, "最少6个字符"),
		LIMIT_ALL_LETTER_SEVEN_CHARS(25, "最少7个字符"),
		LIMIT_ALL_LETTER_EIGHT_CHARS(26, "最少8个字符"),
		LIMIT_ALL_LETTER_MORE_CHARS(27, "不少于9个字符"),

		LIMIT_ALL_LETTER_TWO_CHARS(28, "最少二个字符"),
		LIMIT_ALL_LETTER_ONE_CHARS(29, "最少1个字符");

		private int index;

		private String desc;

		private CHARS_ANALYZER_TYPE(int index, String desc) {
			this.index = index;
			this.desc = desc;
		}
	}

	/**
	 * Registers only the nine plain length types, which are the only ones getFuzzyAnalyzerName
	 * looks up.
	 */
	public AbstractFuzzyMatcher() {

		// 模糊匹配的分析器
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_TWO_CHARS, "word_char_2_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_ONE_CHARS, "cutsomeword");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_THREE_CHARS, "word_char_3_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_FOUR_CHARS, "word_char_4_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_FIVE_CHARS, "word_char_5_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_SIX_CHARS, "word_char_6_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_SEVEN_CHARS, "word_char_7_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_EIGHT_CHARS, "word_char_8_10_ngram");
		analyzerNameMap.put(CHARS_ANALYZER_TYPE.LIMIT_MORE_CHARS, "word_char_9_10_ngram");
	}

	protected String getFuzzyAnalyzerName(int minCharLen) {
		String innerAnalyzerName;

		// Lengths 1 to 9 pick the type of that length. Anything else, such as 0, a negative number
		// or 12, falls to LIMIT_MORE_CHARS, so 12 gives "word_char_9_10_ngram".
		switch (minCharLen) {
		case 1:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_ONE_CHARS);
			break;
		case 2:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_TWO_CHARS);
			break;
		case 3:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_THREE_CHARS);
			break;
		case 4:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_FOUR_CHARS);
			break;
		case 5:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_FIVE_CHARS);
			break;
		case 6:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_SIX_CHARS);
			break;
		case 7:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_SEVEN_CHARS);
			break;
		case 8:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_EIGHT_CHARS);
			break;
		case 9:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_MORE_CHARS);
			break;
		default:
			innerAnalyzerName = analyzerNameMap.get(CHARS_ANALYZER_TYPE.LIMIT_MORE_CHARS);
			break;
		}
		return innerAnalyzerName;
	}

	protected final Map<String, List<Term>> splitTermIntoGroupByFieldName(List<Term> termList) {
		Map<String, List<Term>> termSplitByFieldNameMap = new HashMap<>();
		for (Term term : termList) {
			String fieldName = term.getMatchedFieldName();

			// Terms whose field name counts as empty share the "NONE" group, so a real field with
			// that name would be merged with them.
			if (StringUtils.isEmpty(fieldName)) {
				fieldName = "NONE";
			}

			List<Term> termGroupList = termSplitByFieldNameMap.get(fieldName);

			// Each group keeps its terms in input order; the order of groups in the returned
			// HashMap is unspecified.
			if (termGroupList == null) {
				termGroupList = new ArrayList<>();
				termSplitByFieldNameMap.put(fieldName, termGroupList);
			}

			termGroupList.add(term);
		}

		return termSplitByFieldNameMap;
	}

}
