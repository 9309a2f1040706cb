/*
 * Stand-in of the host platform's query result: the rows read at once, walked once.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    /** The rows not yet walked, as a data set of their own. */
    public DataSet copy() {
        return new DataSet(rows.subList(position, rows.size()));
    }

    /** The number of rows whose field is not null, each value once when distinct. */
    public int count(String field, boolean distinct) {
        List<Object> values = new ArrayList<>();
        copy().forEach(row -> values.add(row.get(field)));
        values.removeIf(Objects::isNull);
        return distinct ? new HashSet<>(values).size() : values.size();
    }

    /** One row for each distinct combination of the fields, in order of first appearance. */
    public DataSet groupBy(String[] fields) {
        Set<List<Object>> keys = new HashSet<>();
        List<Row> groups = new ArrayList<>();
        copy().forEach(row -> {
            List<Object> key = new ArrayList<>();
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                key.add(row.get(field));
                values.put(field.toLowerCase(), row.get(field));
            }
            if (keys.add(key)) {
                groups.add(new Row(values));
            }
        });
        return new DataSet(groups);
    }

    /** Ends a groupBy. */
    public DataSet finish() {
        return this;
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
