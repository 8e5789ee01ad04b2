/*
 * Rescales the score of hits whose matched query name fits targetMatcherRegexp and whose source
 * weight exceeds weightLimit. prepareByConfig loads the expression, limit and variable names from
 * the config params before execute runs. For each such hit, execute evaluates scaleExpress with
 * JEP, with a bound to the current score and each listed source field bound as a variable, and
 * stores the result as the new score.
 */
package com.jalvonor.common.search.engine.ranker;

import com.jalvonor.common.search.engine.facade.config.PostRankerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.action.search.SearchResponse;
import org.nfunk.jep.JEP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScoreScalePostRanker extends AbstractPostScoreRanker {
	Logger logger = LoggerFactory.getLogger(ScoreScalePostRanker.class);

	/**
	 * Matched against the whole matched-query name, so the trailing .* lets any suffix after the
	 * prefix pass.
	 */
	private String targetMatcherRegexp="^EntiretyMatcher.*"; //目标的是迷糊的，对哪些匹配的query加权
	private String rankerName="ScoreScaleRanker";
	private String scaleExpress="a";
	private String weightLimit="8.0";
	private List<String> variableNames=new ArrayList<>();

	
	@Override
	public void execute() {
		SearchResponse searchResponse = context.getResponse();
		Pattern p = Pattern.compile(targetMatcherRegexp);
		
		Arrays.stream(searchResponse.getHits().getHits()).forEach(hit->{
			JEP jep = new JEP();
			jep.addStandardFunctions();
			for(String matcherName:hit.getMatchedQueries()) {
				Matcher m = p.matcher(matcherName);
				if(m.matches()) {
					for(String variableName:variableNames) {
						// Fields absent or null in the source default to 0; a present value is turned to
						// text and parsed, so a non-numeric value throws NumberFormatException.
						float value = Float.parseFloat(Objects.toString(hit.getSourceAsMap().get(variableName), "0"));
						jep.addVariable(variableName, value);							
					}
					// Example: with the default limit 8.0, weight 9 passes and the expression
					// runs, while weight 8 or a missing weight (read as 0) leaves the score
					// unchanged.
					if(Float.parseFloat(Objects.toString(hit.getSourceAsMap().get("weight"), "0"))>Float.parseFloat(weightLimit)) {
						jep.addVariable("a", hit.getScore());						
						jep.parseExpression(this.scaleExpress);	
						hit.score((float)jep.getValue());
					}
					break;
				}				
			}
		});
	}
	
	
	@Override
	public List<String> sortFieldNames() {
		return null;
	}


	@Override
	public void prepareByConfig(PostRankerConfig config) {
		
		this.rankerName=config.getIdName();	
		this.scaleExpress=config.getParams().getOrDefault("scaleExpress", "a").toString();
		this.weightLimit=config.getParams().getOrDefault("weightLimit", "8.0").toString();
		this.variableNames = (List<String>) config.getParams().getOrDefault("variableNames", new ArrayList<String>());

	}



}
