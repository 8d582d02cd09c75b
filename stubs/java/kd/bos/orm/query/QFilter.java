package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's query filter: "=", "!=" and "in" on a field or a dotted path, joined
 * with {@link #and}. A reference compares by its id, a multi-language field by any of its texts,
 * and numbers, characters and texts by their text.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        nested.add(new QFilter(property, cp, value));
        return this;
    }

    /** Whether a record passes this filter and every filter joined to it. */
    public boolean test(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, property, found);
        Set<String> texts = found.stream().map(QFilter::text).collect(Collectors.toSet());
        boolean passed;
        switch (cp) {
            case "=":
                passed = texts.contains(text(value));
                break;
            case "!=":
                passed = !texts.contains(text(value));
                break;
            case "in":
                Collection<?> candidates = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                Set<String> wanted = candidates == null ? new HashSet<>()
                    : candidates.stream().map(QFilter::text).collect(Collectors.toSet());
                passed = texts.stream().anyMatch(wanted::contains);
                break;
            default:
                // Any compare type other than "=", "!=" and "in" throws in this stub, unlike the
                // platform's QFilter, which also accepts others such as ">" and "like".
                throw new UnsupportedOperationException("compare type " + cp);
        }
        return passed && nested.stream().allMatch(filter -> filter.test(row));
    }

    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> collect(row, path, found));
            return;
        }
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject record = (DynamicObject) current;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty property = record.getDataEntityType().getProperty(head);
        boolean reference = property != null && property.getKind() == DynamicProperty.Kind.REF;
        if (reference && (rest == null || "id".equalsIgnoreCase(rest))) {
            found.add(record.getReferenceId(head));
        } else if (rest != null) {
            collect(record.get(head), rest, found);
        } else {
            Object value = record.get(head);
            if (value instanceof LocaleString) {
                found.addAll(((LocaleString) value).values());
            } else {
                found.add(value);
            }
        }
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return String.valueOf(((Number) value).longValue());
        }
        return value == null ? null : String.valueOf(value);
    }
}
