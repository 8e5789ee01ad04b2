/*
 * Splits one long word into two-part candidates and checks each part against English, Spanish and
 * Portuguese Hunspell dictionaries. The dictionaries are static: they are loaded from resources
 * when the class is initialised and shared by all instances.
 */
package com.jalvonor.common.search.engine.hunspell;

import com.jalvonor.common.search.engine.util.StringUtils;

import dumonts.hunspell.Hunspell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 负责对复合词进行拆分
 */
public class EngineHunspell {

	Logger logger = LoggerFactory.getLogger("HunspellSearcher");

	private static Hunspell enHunSpell = Hunspell.forDictionaryInResources("en_GB", "dicts/");

	private static Hunspell esHunSpell = Hunspell.forDictionaryInResources("es_AR", "dicts/");

	private static Hunspell ptHunSpell = Hunspell.forDictionaryInResources("pt_BR", "dicts/");

	@PostConstruct
	public void init() {
	}

	// 强制拆分
	/**
	 * Split the composite word. 切分词必须是符合这样的正则表达式的([\s]+)
	 */
	public List<List<String>> suggestByForceSplit(String word) {

		List<List<String>> finalTargetWordsList = new ArrayList<>();

		if (StringUtils.isEmpty(word)) {
			return new ArrayList<>();
		}

		// Text with whitespace or Unicode space separators between tokens is not a single word and
		// gets no split.
		if (word.split("([\\s\\p{Zs}])+").length != 1) {
			return new ArrayList<>();
		}

		// 单个词长度小于6时不拆
		if (word.length() < 6) {
			return new ArrayList<>();
		}

		// 对于长单词，每个词最少按最少2个字符算
		int wordMinLen = 2;
		// The left part always has at least two characters and the right part at least one; for
		// "sunflower" the cuts run from "su|nflower" to "sunflowe|r".
		for (int index = 0; index < word.length() - wordMinLen; index++) {
			List<String> targetWords = new ArrayList<>();
			targetWords.add(word.substring(0, index + wordMinLen));
			targetWords.add(word.substring(index + wordMinLen));

			boolean leftWordValid = this.check(targetWords.get(0));
			boolean rightWordValid = this.check(targetWords.get(1));

			if (logger.isDebugEnabled()) {
				logger.debug("check result: {}:{} {}:{}", targetWords.get(0), leftWordValid, targetWords.get(1),
						rightWordValid);
			}

			// 长单词按2个字符去测时需要至少有一个单词能对的上
			if (rightWordValid && leftWordValid) {
				finalTargetWordsList.add(targetWords);
				continue;
			} else if (leftWordValid && targetWords.get(0).length() > 2) {
				finalTargetWordsList.add(targetWords);
				continue;
			} else if (rightWordValid && targetWords.get(1).length() > 2) {
				finalTargetWordsList.add(targetWords);
				continue;
			}

		}

		if (logger.isDebugEnabled()) {
			logger.debug("Spilt composite word: {}", Arrays.toString(finalTargetWordsList.toArray()));
		}

		return finalTargetWordsList;

	}

	/**
	 * check single word by hunspell
	 */
	public boolean check(String word) {

		Boolean enMatch = enHunSpell.spell(word);
		Boolean esMatch = esHunSpell.spell(word);
		Boolean ptMatch = ptHunSpell.spell(word);

		int count = 0;

		if (enMatch) {
			count++;
		}

		if (esMatch) {
			count++;
		}

		if (ptMatch) {
			count++;
		}

		// A word is accepted when any one of the three dictionaries knows it.
		if (count > 0) {
			return true;
		}

		return false;

	}


}
