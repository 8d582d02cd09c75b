/*
 * Each call passes the entity name fixed at construction to DataStore, except
 * generateEmptyDynamicObject(String), which uses its own argument instead. The single-record
 * filter loads return null when nothing matches, else the first match. The pk-array load drops ids
 * whose load gives null. Every query method ignores its select-field argument.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's data service of one entity, over the in-memory {@link DataStore}.
 * Queries return whole records: the selected fields, dotted paths included, can all be read from
 * them.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The parent's entry rows, emptied. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryKey) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entryKey);
        rows.clear();
        return rows;
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName).getProperty(entryKey).getItemType());
    }

    public DynamicObject[] save(DynamicObjectCollection records) {
        return DataStore.save(entityName, records);
    }

    public DynamicObject saveOne(DynamicObject record) {
        return DataStore.save(entityName, List.of(record))[0];
    }

    public void delete(Object[] pks) {
        DataStore.deleteByIds(entityName, pks);
    }

    public int deleteByFilter(QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    public boolean isExists(QFilter... filters) {
        return !DataStore.load(entityName, filters).isEmpty();
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.loadById(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(DataStore.load(entityName, filters));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Arrays.stream(pks).map(this::loadSingle).filter(record -> record != null).toArray(DynamicObject[]::new);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(DataStore.load(entityName, filters));
        return rows;
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    private static DynamicObject first(List<DynamicObject> records) {
        return records.isEmpty() ? null : records.get(0);
    }
}
