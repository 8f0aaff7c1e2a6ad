/* Stand-in machinery: the SQL that the module runs through kd.bos.db.DB, applied to the store. Statements are
   parsed with JSqlParser. Table t_<entity> is the entity's rows, column f<field> its field, fid its pk; "?"
   takes the parameters in order. Supported: UPDATE ... SET col = expr, ... WHERE ..., with expressions of
   columns, parameters, string and number literals, CASE x WHEN a THEN b ... ELSE c END, and conditions =, <>,
   !=, [NOT] IN (...), AND, OR, parentheses. Values are coerced to the fields' types. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * Applies an UPDATE to the store one row at a time: for each row of the target entity it evaluates
 * every SET value and then the WHERE condition against that row, and only when the condition is
 * true writes a changed copy through Store.put, so the current transaction records the previous
 * row. The parameter counter restarts for each row, and AND, OR, IN and CASE evaluate all their
 * parts even once the result is decided, so each "?" takes the same position on every row. A null
 * condition counts as false.
 */
public final class Sql {

    private Sql() {
    }

    /** Runs one statement with its parameters; returns the number of rows changed. */
    public static int execute(String sql, Object[] params) {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            throw new IllegalArgumentException("cannot parse SQL: " + sql, e);
        }
        if (!(statement instanceof Update)) {
            throw new UnsupportedOperationException("only UPDATE runs on the store: " + sql);
        }
        Update update = (Update) statement;
        String entity = entity(update.getTable().getName());
        Parameters parameters = new Parameters(params);
        Store store = Store.get();
        synchronized (store) {
            int changed = 0;
            for (StoreObject row : store.rows(entity)) {
                parameters.reset();
                List<Object[]> assignments = new ArrayList<>();
                for (UpdateSet set : update.getUpdateSets()) {
                    for (int i = 0; i < set.getColumns().size(); i++) {
                        assignments.add(new Object[] {field(set.getColumn(i)), eval(set.getValue(i), row, parameters)});
                    }
                }
                if (update.getWhere() != null && !truth(eval(update.getWhere(), row, parameters))) {
                    continue;
                }
                StoreObject updated = row.copy();
                for (Object[] assignment : assignments) {
                    updated.set((String) assignment[0], assignment[1]);
                }
                store.put(updated);
                changed++;
            }
            return changed;
        }
    }

    /** The "?" parameters, taken in the order they appear (SET list first, then WHERE). */
    private static final class Parameters {
        private final Object[] values;
        private int next;

        Parameters(Object[] values) {
            this.values = values == null ? new Object[0] : values;
        }

        void reset() {
            next = 0;
        }

        Object take(JdbcParameter p) {
            // A numbered parameter such as ?2 reads index 1 directly and leaves the running
            // counter where it is.
            int index = p.isUseFixedIndex() && p.getIndex() != null ? p.getIndex() - 1 : next++;
            if (index >= values.length) {
                throw new IllegalArgumentException("missing SQL parameter " + (index + 1));
            }
            Object v = values[index];
            return v instanceof Character ? v.toString() : v;
        }
    }

    /** t_aef_task -> aef_task. */
    private static String entity(String table) {
        String name = table.toLowerCase(Locale.ROOT);
        return name.startsWith("t_") ? name.substring(2) : name;
    }

    /** fid -> id, ftaskstatus -> taskstatus. */
    private static String field(Column column) {
        String name = column.getColumnName().toLowerCase(Locale.ROOT);
        return name.startsWith("f") ? name.substring(1) : name;
    }

    private static Object eval(Expression e, StoreObject row, Parameters params) {
        if (e instanceof JdbcParameter) {
            return params.take((JdbcParameter) e);
        }
        if (e instanceof Column) {
            return row.get(field((Column) e));
        }
        if (e instanceof StringValue) {
            return ((StringValue) e).getValue();
        }
        if (e instanceof LongValue) {
            return ((LongValue) e).getValue();
        }
        if (e instanceof DoubleValue) {
            return ((DoubleValue) e).getValue();
        }
        if (e instanceof NullValue) {
            return null;
        }
        if (e instanceof Parenthesis) {
            return eval(((Parenthesis) e).getExpression(), row, params);
        }
        if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
            return eval(((ExpressionList<?>) e).get(0), row, params);
        }
        if (e instanceof CaseExpression) {
            return evalCase((CaseExpression) e, row, params);
        }
        if (e instanceof AndExpression) {
            AndExpression and = (AndExpression) e;
            boolean left = truth(eval(and.getLeftExpression(), row, params));
            boolean right = truth(eval(and.getRightExpression(), row, params));
            return left && right;
        }
        if (e instanceof OrExpression) {
            OrExpression or = (OrExpression) e;
            boolean left = truth(eval(or.getLeftExpression(), row, params));
            boolean right = truth(eval(or.getRightExpression(), row, params));
            return left || right;
        }
        if (e instanceof EqualsTo) {
            EqualsTo eq = (EqualsTo) e;
            return StoreValues.same(eval(eq.getLeftExpression(), row, params), eval(eq.getRightExpression(), row, params));
        }
        if (e instanceof NotEqualsTo) {
            NotEqualsTo ne = (NotEqualsTo) e;
            return !StoreValues.same(eval(ne.getLeftExpression(), row, params), eval(ne.getRightExpression(), row, params));
        }
        if (e instanceof InExpression) {
            InExpression in = (InExpression) e;
            Object left = eval(in.getLeftExpression(), row, params);
            boolean found = false;
            for (Expression candidate : list(in.getRightExpression())) {
                found |= StoreValues.same(left, eval(candidate, row, params));
            }
            return found != in.isNot();
        }
        throw new UnsupportedOperationException("SQL expression not supported by the store: " + e);
    }

    /** CASE [x] WHEN a THEN b ... [ELSE c] END; every branch is evaluated so that parameters keep their order. */
    private static Object evalCase(CaseExpression c, StoreObject row, Parameters params) {
        Object subject = c.getSwitchExpression() == null ? null : eval(c.getSwitchExpression(), row, params);
        Object result = null;
        boolean matched = false;
        for (WhenClause when : c.getWhenClauses()) {
            Object test = eval(when.getWhenExpression(), row, params);
            Object then = eval(when.getThenExpression(), row, params);
            boolean hit = c.getSwitchExpression() == null ? truth(test) : StoreValues.same(subject, test);
            if (!matched && hit) {
                matched = true;
                result = then;
            }
        }
        Object otherwise = c.getElseExpression() == null ? null : eval(c.getElseExpression(), row, params);
        return matched ? result : otherwise;
    }

    private static List<Expression> list(Expression e) {
        List<Expression> items = new ArrayList<>();
        if (e instanceof ExpressionList) {
            items.addAll(((ExpressionList<?>) e));
        } else {
            items.add(e);
        }
        return items;
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }
}
