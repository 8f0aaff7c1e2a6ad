/* Stand-in of the platform's query filter: "property op value" terms ANDed together. The terms are kept in the
   stand-in's standin.QueryCondition (so the query engine can read them) and evaluated by standin.Query. */
package kd.bos.orm.query;

import standin.Query;
import standin.QueryCondition;

public class QFilter extends QueryCondition {

    public QFilter(String property, String cp, Object value) {
        super(property, cp, value);
    }

    /** Adds the other filter's terms to this one (in place) and returns this. */
    public QFilter and(QFilter other) {
        Query.and(this, other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }
}
