/*
 * Turns free text into lowercase, accent-stripped tokens with a Lucene custom analyzer (standard
 * tokenizer, lowercase, word-delimiter splitting, stop-word removal), returning either the full
 * token list or only the first token. It also offers regex-based word splitting and a test for
 * keywords that contain digits. The analyzer is built once per instance and reused by getTerms and
 * getTerm, while the static helpers need no instance. main is a console loop that prints the
 * getTerms output for each line read from standard input.
 */
package com.jalvonor.common.search.engine.zpredict;

import com.jalvonor.common.search.engine.SearchApiException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class TermAnalyzerUtil {
    /**
     * Built in the constructor, where a build failure is rethrown as SearchApiException, so a
     * constructed instance always has an analyzer.
     */
    private CustomAnalyzer customAnalyzer;

    public TermAnalyzerUtil() {
        initAnalyzer();
    }

    @SuppressWarnings("Duplicates")
    private void initAnalyzer() {
        try {
            customAnalyzer = CustomAnalyzer.builder()
                    .withTokenizer("standard")
                    .addTokenFilter("lowercase")
                    .addTokenFilter("WordDelimiter")
                    .addTokenFilter("Stop")
                    .build();

        } catch (Exception e) {
            throw new SearchApiException(e);
        }
    }

    public List<String> getTerms(String title) {
        // Lowercases and trims, then strips accents, so " Café " becomes "cafe".
        String text = StringUtils.stripAccents(title.toLowerCase().trim());

        List<String> terms = new ArrayList<>();

        try (
                TokenStream tokenStream = customAnalyzer.tokenStream("field", text)
        ) {
            // the attribute's string form is taken as the token text
            OffsetAttribute offsetAtt = tokenStream.addAttribute(OffsetAttribute.class);
            // Lucene's TokenStream contract requires reset before the first incrementToken and end
            // after the last one; try-with-resources closes the stream.
            tokenStream.reset();
            while (tokenStream.incrementToken()) {
                terms.add(offsetAtt.toString());
            }
            tokenStream.end();

        } catch (IOException ignored) {
        }

        // An IOException is swallowed, so the list holds whatever tokens were read before it,
        // possibly none.
        return terms;
    }

    /**
     * When the analyzer produces no token, the normalized text comes back as is; for example, a
     * lone stop word such as "the" is returned unchanged.
     */
    public String getTerm(String title) {
        String text = StringUtils.stripAccents(title.toLowerCase().trim());
        String term = text;

        try (
                TokenStream tokenStream = customAnalyzer.tokenStream("field", text)
        ) {
            // the attribute's string form is taken as the token text
            OffsetAttribute offsetAtt = tokenStream.addAttribute(OffsetAttribute.class);
            tokenStream.reset();
            if (tokenStream.incrementToken()) {
                term = offsetAtt.toString();
            }
            tokenStream.end();

        } catch (IOException ignored) {
        }

        return term;
    }

    public static List<String> parseWordsV1(String text) {
        // Compiled on every call; find collects each maximal run of letters and apostrophe
        // characters in the lowercased text, so "don't stop" gives two words.
        Pattern pattern = Pattern.compile("['\u2019\\p{L}-[_]]+");

        Matcher match = pattern.matcher(text.toLowerCase());
        List<String> matches = new ArrayList<String>();

        while (match.find()) {
            matches.add(match.group());
        }
        return matches;
    }

    public static List<String> parseWordsV2(String text) {
        // Works like V1 but uses \w, which without UNICODE_CHARACTER_CLASS covers only ASCII
        // letters, digits and underscore, so digits join words and accented letters split them.
        Pattern pattern = Pattern.compile("['’\\w-[_]]+");

        Matcher match = pattern.matcher(text.toLowerCase());
        List<String> matches = new ArrayList<>();

        while (match.find()) {
            matches.add(match.group());
        }
        return matches;
    }

    //ex: pp6236736, pc325345345
    public static boolean isContentId(String keyword) {

        // Each check uses find, so a match anywhere counts. Because the last check accepts any
        // ASCII digit, "pp6236736", "pc325345345" and "top10" all return true, while "podcast"
        // returns false.
        java.util.regex.Matcher regexMatcher = java.util.regex.Pattern.compile("pp" + "[0-9]").matcher(keyword);
        if (regexMatcher.find()) {
            return true;
        }

        regexMatcher = java.util.regex.Pattern.compile("pc" + "[0-9]").matcher(keyword);
        if (regexMatcher.find()) {
            return true;
        }

        regexMatcher = java.util.regex.Pattern.compile("[0-9]").matcher(keyword);
        if (regexMatcher.find()) {
            return true;
        }

        return false;
    }

    public static void main(String[] args) throws IOException {
        TermAnalyzerUtil analyzerUtil = new TermAnalyzerUtil();

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        // Loops until readLine returns null at end of input; an exception in one iteration is
        // dropped and the prompt repeats.
        while (true) {
            try {
                System.out.println("Enter input:");
                String inputTerm = br.readLine();
                if (inputTerm == null) {
                    return;
                }

                List<String> terms = analyzerUtil.getTerms(inputTerm);
                System.out.println(Arrays.toString(terms.toArray(new String[0])));
            } catch (Exception e) {
            }
        }
    }
}
