/*
 * Orders WordTokens longest first; equal lengths compare as 0, so a stable List.sort keeps tied
 * words in their query order.
 */
package com.jalvonor.common.search.engine.matcher;

import java.io.Serializable;
import java.util.Comparator;

public class WordTokenLengthComparator implements Comparator<WordToken>, Serializable {
	
	@Override
	public int compare(WordToken source, WordToken dest) {		
		if(source.getToken().length() > dest.getToken().length())
			return -1;
		else if(source.getToken().length() < dest.getToken().length())
			return 1;
		else
			return 0;
	}

}
