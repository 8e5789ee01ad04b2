/*
 * Orders WordTokens by ascending index, restoring the original query order in the subsets kept by
 * the missing-word matcher.
 */
package com.jalvonor.common.search.engine.matcher;

import java.io.Serializable;
import java.util.Comparator;

public class WordTokenIndexComparator implements Comparator<WordToken>,
		Serializable {

	@Override
	public int compare(WordToken source, WordToken dest) {
		if (source.getIndex() > dest.getIndex())
			return 1;
		else if (source.getIndex() < dest.getIndex())
			return -1;
		else
			return 0;
	}

}
