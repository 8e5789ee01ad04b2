/*
 * Holds the tuning values for one prediction lookup: suggestion verbosity, how many leading terms
 * to query, the shortest term worth looking up, suggestions kept per term and the lookup edit
 * distance. Chainable setters sit beside the Lombok getters and setters, and PredictionBuilder
 * reads each value through the getters.
 */
package com.jalvonor.common.search.engine.zpredict;

import com.jalvonor.common.search.engine.zsymspell.SymSpell;
import lombok.Data;

@Data
public class PredictParams {
    /**
     * The defaults for verbosity, topK and maxEditDistance equal the constants PredictionBuilder
     * uses when no params object is given.
     */
    private SymSpell.Verbosity verbosity = SymSpell.Verbosity.All;
    private int minWordLength = 3;
    private int termNr = 3;
    private int topK = 5;
    private int maxEditDistance = 2;

    public PredictParams verbosity(SymSpell.Verbosity verbosity) {
        this.verbosity = verbosity;
        return this;
    }

    public PredictParams minWordLength(int minWordLength) {
        this.minWordLength = minWordLength;
        return this;
    }

    public PredictParams termNr(int termNr) {
        this.termNr = termNr;
        return this;
    }

    public PredictParams topK(int topK) {
        this.topK = topK;
        return this;
    }

    public PredictParams maxEditDistance(int maxEditDistance) {
        this.maxEditDistance = maxEditDistance;
        return this;
    }
}
