// Stand-in for the unavailable Firebase Firestore library: equality filters, order, startAfter and limit over memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    private final List<DocumentSnapshot> docs;
    private final List<String> filterFields = new ArrayList<>();
    private final List<Object> filterValues = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> directions = new ArrayList<>();
    private DocumentSnapshot after;
    private long limit = -1;

    Query(List<DocumentSnapshot> docs) {
        this.docs = docs;
    }

    private Query copy() {
        Query q = new Query(docs);
        q.filterFields.addAll(filterFields);
        q.filterValues.addAll(filterValues);
        q.orderFields.addAll(orderFields);
        q.directions.addAll(directions);
        q.after = after;
        q.limit = limit;
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.filterFields.add(field);
        q.filterValues.add(value);
        return q;
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.directions.add(direction);
        return q;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = copy();
        q.after = snapshot;
        return q;
    }

    /**
     * Any value is accepted, and zero gives no documents; the library rejects a limit that is not
     * positive.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /**
     * Filters and sorts the in-memory list and returns an already complete task, where the
     * library's completes after the read.
     */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot d : docs) if (matches(d)) result.add(d);
        Comparator<DocumentSnapshot> order = (a, b) -> {
            for (int i = 0; i < orderFields.size(); i++) {
                int c = compare(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
                if (c != 0) return directions.get(i) == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return !directions.isEmpty() && directions.get(directions.size() - 1) == Direction.DESCENDING ? -c : c;
        };
        result.sort(order);
        if (after != null) result.removeIf(d -> order.compare(d, after) <= 0);
        if (limit >= 0 && result.size() > limit) result.subList((int) limit, result.size()).clear();
        return Tasks.forResult(new QuerySnapshot(result));
    }

    private boolean matches(DocumentSnapshot d) {
        for (int i = 0; i < filterFields.size(); i++) {
            Object v = d.get(filterFields.get(i)), w = filterValues.get(i);
            // A null filter value also matches documents lacking the field; Firestore matches only
            // fields stored as null.
            if (v == null || w == null ? v != w : compare(v, w) != 0) return false;
        }
        for (String f : orderFields) if (d.get(f) == null) return false;
        return true;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return (a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer)
                    ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a.getClass() != b.getClass()) return a.getClass().getName().compareTo(b.getClass().getName());
        return ((Comparable<Object>) a).compareTo(b);
    }
}
