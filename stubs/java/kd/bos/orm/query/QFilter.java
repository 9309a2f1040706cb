/*
 * Stand-in of the host platform's query filter: "=" and "in" conditions joined by and, turned into
 * SQL with parameters. A field "en.x" of entry en matches the objects that have such an entry row.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QFilter {

    private final String field;
    private final String operator;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String operator, Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public QFilter and(String field, String operator, Object value) {
        return and(new QFilter(field, operator, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The condition on column fid of the entity's main table, its values added to params. */
    public String toSql(DynamicObjectType type, List<Object> params) {
        String[] path = field.split("\\.");
        DynamicObjectType owner = path.length > 1 ? type.getEntries().get(path[0]) : type;
        String column = owner == null ? null : owner.column(path[path.length - 1]);
        if (column == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + field);
        }
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        StringBuilder sql = new StringBuilder("fid in (select fid from ").append(owner.table(column)).append(" where ");
        if ("in".equalsIgnoreCase(operator)) {
            sql.append(values.isEmpty() ? "1=0" : column + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
            params.addAll(values);
        } else if ("=".equals(operator)) {
            sql.append(column).append(" = ?");
            params.add(value);
        } else {
            throw new IllegalArgumentException("operator " + operator);
        }
        sql.append(")");
        for (QFilter filter : ands) {
            sql.append(" and ").append(filter.toSql(type, params));
        }
        return sql.toString();
    }
}
