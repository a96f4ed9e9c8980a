// Stand-in for the platform class kd.bos.entity.datamodel.IDataModel, written from this project's calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Declares data model methods for reading and setting field values, with or without an entry row
 * index, for finding, creating, inserting, deleting and moving entry rows, and for init and cache
 * calls.
 */
public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int getFilterEntryRowCount(String entryKey);

    DynamicObject[] getFilterEntryRows(String entryKey, int start, int count);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject rowData);

    int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData);

    int insertEntryRow(String entryKey, int parentRowIndex);

    int[] batchInsertEntryRow(String entryKey, int parentRowIndex, int count);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void moveEntryRowsUp(String entryKey, int[] rowIndexes);

    void moveEntryRowsDown(String entryKey, int[] rowIndexes);

    void beginInit();

    void endInit();

    void updateCache();

    void updateEntryCache(DynamicObjectCollection entryData);
}
