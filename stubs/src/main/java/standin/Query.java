/* Stand-in machinery: the query engine over the store, behind BusinessDataServiceHelper, QueryServiceHelper and
   DeleteServiceHelper.
   - Select strings: comma-separated items "path", "path alias" or "expr as alias"; a path is a field, a dotted
     path through references ("org.name", "assetbook.depreuse.number"), or through an entry ("entries.account.id");
     a reference without sub-path gives its pk; an item without alias is named by its full path; concat(a,b,...)
     joins the texts of its arguments. Entry paths flatten the result to one row per entry row (header repeated).
   - Filters: the terms of every QFilter ANDed (null filters and null elements mean no condition); operators =, !=,
     in (an empty collection matches nothing), >=, <, <=; values coerced as StoreValues.compare says.
     A term on an entry field, outside a flattened query of that entry, holds when some entry row matches.
   - Order by: comma-separated "path [asc|desc]", a column alias or a path ("entries.seq" is the entry row's
     ordinal). */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Query {

    private static final Pattern AS = Pattern.compile("(?is)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Pattern CONCAT = Pattern.compile("(?is)^concat\\s*\\((.*)\\)$");

    private Query() {
    }

    /** QFilter.and: adds b's terms to a. */
    public static void and(QueryCondition a, QueryCondition b) {
        if (b != null && b != a) {
            a.terms.addAll(b.terms);
        }
    }

    // ---- loading objects ----

    /** Copies of the matching rows: whole, or with id and the listed properties only. */
    public static List<StoreObject> load(String entity, String selectProps, QueryCondition[] filters) {
        Set<String> props = properties(selectProps);
        Store store = Store.get();
        synchronized (store) {
            List<StoreObject> found = new ArrayList<>();
            for (StoreObject row : store.rows(entity)) {
                if (matches(filters, row, Collections.emptyMap())) {
                    found.add(props == null ? row.copy() : row.copyOf(props));
                }
            }
            return found;
        }
    }

    /** A copy of the row of that pk (whole, or with id and the listed properties only), or null. */
    public static StoreObject loadByPk(String entity, Object pk, String selectProps) {
        Set<String> props = properties(selectProps);
        Store store = Store.get();
        synchronized (store) {
            StoreObject row = store.row(entity, pk);
            return row == null ? null : props == null ? row.copy() : row.copyOf(props);
        }
    }

    /** The top-level properties of a property list ("a,b.c" -> a, b); null for no list (everything). */
    private static Set<String> properties(String selectProps) {
        if (selectProps == null || selectProps.trim().isEmpty()) {
            return null;
        }
        Set<String> props = new LinkedHashSet<>();
        for (String p : selectProps.split(",")) {
            String name = p.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
            if (!name.isEmpty()) {
                props.add(name.split("\\.")[0]);
            }
        }
        return props;
    }

    // ---- flat queries ----

    private static final class Item {
        final String alias;
        final List<String> paths = new ArrayList<>();
        final boolean concat;

        Item(String alias, boolean concat) {
            this.alias = alias;
            this.concat = concat;
        }
    }

    /** One result row in the making: the header, the entry rows it stands for, and its columns. */
    private static final class Flat {
        final StoreObject header;
        final Map<String, StoreObject> scope;
        final StoreObject columns = new StoreObject(null);

        Flat(StoreObject header, Map<String, StoreObject> scope) {
            this.header = header;
            this.scope = scope;
        }
    }

    /** The result rows of a select over the entity (StoreObjects without type, keyed by alias). */
    public static List<StoreObject> query(String entity, String select, QueryCondition[] filters, String orderBy) {
        Schema.Entity type = Schema.get().entity(entity);
        List<Item> items = parseSelect(select);
        List<String> chain = entryChain(type, items);
        Store store = Store.get();
        synchronized (store) {
            List<Flat> flats = new ArrayList<>();
            for (StoreObject header : store.rows(entity)) {
                for (Map<String, StoreObject> scope : scopes(header, chain)) {
                    if (!matches(filters, header, scope)) {
                        continue;
                    }
                    Flat flat = new Flat(header, scope);
                    for (Item item : items) {
                        flat.columns.values.put(item.alias, StoreObject.detach(value(item, header, scope)));
                    }
                    flats.add(flat);
                }
            }
            sort(flats, orderBy);
            List<StoreObject> rows = new ArrayList<>();
            for (Flat flat : flats) {
                rows.add(flat.columns);
            }
            return rows;
        }
    }

    private static List<Item> parseSelect(String select) {
        List<Item> items = new ArrayList<>();
        for (String raw : splitTopLevel(select)) {
            String text = raw.trim();
            if (text.isEmpty()) {
                continue;
            }
            String expr;
            String alias;
            Matcher as = AS.matcher(text);
            if (as.matches()) {
                expr = as.group(1).trim();
                alias = as.group(2);
            } else {
                String[] tokens = text.split("\\s+");
                expr = tokens[0];
                alias = tokens.length > 1 ? tokens[1] : tokens[0];
            }
            Matcher concat = CONCAT.matcher(expr);
            Item item = new Item(alias.toLowerCase(Locale.ROOT), concat.matches());
            if (item.concat) {
                for (String arg : splitTopLevel(concat.group(1))) {
                    item.paths.add(arg.trim());
                }
            } else {
                item.paths.add(expr);
            }
            items.add(item);
        }
        return items;
    }

    /** Splits at commas outside parentheses and quotes. */
    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        if (text == null) {
            return parts;
        }
        int depth = 0;
        boolean quoted = false;
        StringBuilder part = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(part.toString());
                part.setLength(0);
                continue;
            }
            part.append(c);
        }
        parts.add(part.toString());
        return parts;
    }

    private static Object value(Item item, StoreObject header, Map<String, StoreObject> scope) {
        if (!item.concat) {
            return first(values(header, item.paths.get(0), scope));
        }
        StringBuilder text = new StringBuilder();
        for (String arg : item.paths) {
            if (arg.startsWith("'") && arg.endsWith("'") && arg.length() >= 2) {
                text.append(arg, 1, arg.length() - 1);
            } else {
                String v = StoreValues.toText(first(values(header, arg, scope)));
                text.append(v == null ? "" : v);
            }
        }
        return text.toString();
    }

    /** The entries the result is flattened over: the longest chain of entry names that starts some select path
     *  (e.g. [entries] for "entries.account.number"); empty for one row per header. */
    private static List<String> entryChain(Schema.Entity type, List<Item> items) {
        List<String> longest = new ArrayList<>();
        for (Item item : items) {
            for (String path : item.paths) {
                List<String> chain = new ArrayList<>();
                Schema.Entity t = type;
                String[] segs = path.toLowerCase(Locale.ROOT).split("\\.");
                for (int i = 0; i < segs.length - 1 && t.entry(segs[i]) != null; i++) {
                    chain.add(segs[i]);
                    t = t.entry(segs[i]);
                }
                if (chain.size() > longest.size()) {
                    longest = chain;
                }
            }
        }
        return longest;
    }

    /** The entry rows a header stands for: one scope per (nested) entry row along the chain, keyed by entry path;
     *  a header without entry rows gives one scope without them. */
    private static List<Map<String, StoreObject>> scopes(StoreObject header, List<String> chain) {
        List<Map<String, StoreObject>> scopes = new ArrayList<>();
        scopes.add(Collections.emptyMap());
        String path = "";
        for (String entry : chain) {
            String parent = path;
            path = path.isEmpty() ? entry : path + "." + entry;
            List<Map<String, StoreObject>> next = new ArrayList<>();
            for (Map<String, StoreObject> scope : scopes) {
                StoreObject owner = parent.isEmpty() ? header : scope.get(parent);
                List<StoreObject> rows = owner == null ? Collections.emptyList() : entryRows(owner, entry);
                if (rows.isEmpty()) {
                    next.add(scope);
                }
                for (StoreObject row : rows) {
                    Map<String, StoreObject> s = new HashMap<>(scope);
                    s.put(path, row);
                    next.add(s);
                }
            }
            scopes = next;
        }
        return scopes;
    }

    private static List<StoreObject> entryRows(StoreObject owner, String entry) {
        List<StoreObject> rows = new ArrayList<>();
        Object v = owner.values.get(entry);
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add((StoreObject) row);
            }
        }
        return rows;
    }

    private static void sort(List<Flat> flats, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Flat> order = null;
        for (String key : orderBy.split(",")) {
            String[] tokens = key.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            String path = tokens[0].toLowerCase(Locale.ROOT);
            Comparator<Flat> c = (a, b) -> StoreValues.compare(sortValue(a, path), sortValue(b, path));
            if (tokens.length > 1 && tokens[1].equalsIgnoreCase("desc")) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            flats.sort(order);
        }
    }

    private static Object sortValue(Flat flat, String path) {
        if (flat.columns.values.containsKey(path)) {
            return flat.columns.values.get(path);
        }
        return first(values(flat.header, path, flat.scope));
    }

    // ---- filters ----

    private static boolean matches(QueryCondition[] filters, StoreObject header, Map<String, StoreObject> scope) {
        if (filters == null) {
            return true;
        }
        for (QueryCondition filter : filters) {
            if (filter == null) {
                continue;
            }
            for (QueryCondition.Term term : filter.terms) {
                if (!matches(term, values(header, term.property, scope))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether one of the values found along the term's path satisfies it. */
    private static boolean matches(QueryCondition.Term term, List<Object> found) {
        for (Object v : found) {
            if (test(v, term.op, term.value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object v, String op, Object value) {
        switch (op) {
            case "=":
                return StoreValues.same(v, value);
            case "!=":
                return !StoreValues.same(v, value);
            case "in":
                return in(v, value);
            case ">=":
                return StoreValues.compare(v, value) >= 0;
            case "<":
                return StoreValues.compare(v, value) < 0;
            case "<=":
                return StoreValues.compare(v, value) <= 0;
            default:
                throw new UnsupportedOperationException("filter operator " + op);
        }
    }

    private static boolean in(Object v, Object candidates) {
        Collection<?> values = candidates instanceof Collection ? (Collection<?>) candidates
                : candidates instanceof Object[] ? List.of((Object[]) candidates) : Collections.singletonList(candidates);
        for (Object c : values) {
            if (StoreValues.same(v, c)) {
                return true;
            }
        }
        return false;
    }

    // ---- paths ----

    /** The values a (dotted, lower-case or not) path gives on a row: one value, none (an empty entry) or several
     *  (an entry not bound in the scope). */
    static List<Object> values(StoreObject row, String path) {
        synchronized (Store.get()) {
            return values(row, path, Collections.emptyMap());
        }
    }

    private static List<Object> values(StoreObject row, String path, Map<String, StoreObject> scope) {
        return values(row, path.trim().toLowerCase(Locale.ROOT).split("\\."), 0, "", scope);
    }

    private static List<Object> values(StoreObject row, String[] segs, int i, String entryPath,
            Map<String, StoreObject> scope) {
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        Schema.Entity type = row.type;
        if (!last && type != null && type.entry(seg) != null) {
            String path = entryPath.isEmpty() ? seg : entryPath + "." + seg;
            StoreObject bound = scope.get(path);
            List<Object> found = new ArrayList<>();
            for (StoreObject r : bound != null ? List.of(bound) : entryRows(row, seg)) {
                found.addAll(values(r, segs, i + 1, path, scope));
            }
            return found;
        }
        String ref = type == null ? null : type.refEntity(seg);
        if (ref != null) {
            Object pk = row.values.get(seg);
            if (pk == null && !Schema.get().entity(ref).stringPk()) {
                pk = 0L;
            }
            if (last || (i == segs.length - 2 && segs[i + 1].equals("id"))) {
                return Collections.singletonList(pk);
            }
            StoreObject target = Store.get().row(ref, pk);
            return target == null ? Collections.singletonList(null) : values(target, segs, i + 1, "", Collections.emptyMap());
        }
        if (last) {
            return Collections.singletonList(row.get(seg));
        }
        // a column whose name holds dots (query rows), or a path through an undeclared reference
        return Collections.singletonList(row.values.get(String.join(".", List.of(segs).subList(i, segs.length))));
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }
}
