/* Stand-in machinery: the terms of a kd.bos.orm.query.QFilter ("property op value", ANDed), kept here so the
   query engine (standin.Query) can read them. Property names and operators are kept in lower case. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class QueryCondition {

    static final class Term {
        final String property;
        final String op;
        final Object value;

        Term(String property, String op, Object value) {
            this.property = property;
            this.op = op;
            this.value = value;
        }
    }

    final List<Term> terms = new ArrayList<>();

    protected QueryCondition(String property, String cp, Object value) {
        terms.add(new Term(property.trim().toLowerCase(Locale.ROOT), cp.trim().toLowerCase(Locale.ROOT),
                value instanceof Character ? value.toString() : value));
    }
}
