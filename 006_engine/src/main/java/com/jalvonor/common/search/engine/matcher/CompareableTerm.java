/*
 * A Term whose equality and hash ignore letter case and combine the term string with its matched
 * field name.
 */
package com.jalvonor.common.search.engine.matcher;

public class CompareableTerm extends Term {

    public CompareableTerm(String termStr) {
        super(termStr);
    }

    public CompareableTerm(String termStr, String analyzer, int fuzzyDistance) {
        super(termStr, analyzer, fuzzyDistance);
    }

    @Override
    public int hashCode() {
        return (getTermStr() + getMatchedFieldName()).toLowerCase().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // Any Term is accepted, not only this class: "Foo"/"title" equals a plain Term
        // "foo"/"TITLE", and this hashCode uses the lowercased "footitle" either way.
        if (!(o instanceof CompareableTerm)) {
            if (!(o instanceof Term)) {
                return false;
            }
        }

        Term t = (Term)o;

        if (t.getTermStr().equalsIgnoreCase(this.getTermStr()) &&
                t.getMatchedFieldName().equalsIgnoreCase(this.getMatchedFieldName())
        ) {
            return true;
        }

        return false;
    }
}
