// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel, written from this project's calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** Base of the form data models; the data live in the platform engine. */
public abstract class AbstractFormDataModel implements IDataModel {

    @Override
    public Object getValue(String key) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getValue");
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getValue");
    }

    @Override
    public void setValue(String key, Object value) {
        throw new UnsupportedOperationException("AbstractFormDataModel.setValue");
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        throw new UnsupportedOperationException("AbstractFormDataModel.setValue");
    }

    @Override
    public DynamicObject getDataEntity() {
        throw new UnsupportedOperationException("AbstractFormDataModel.getDataEntity");
    }

    @Override
    public MainEntityType getDataEntityType() {
        throw new UnsupportedOperationException("AbstractFormDataModel.getDataEntityType");
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getProperty");
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getEntryEntity");
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getEntryRowEntity");
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getEntryRowCount");
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getEntryCurrentRowIndex");
    }

    @Override
    public int getFilterEntryRowCount(String entryKey) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getFilterEntryRowCount");
    }

    @Override
    public DynamicObject[] getFilterEntryRows(String entryKey, int start, int count) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getFilterEntryRows");
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        throw new UnsupportedOperationException("AbstractFormDataModel.createNewEntryRow");
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        throw new UnsupportedOperationException("AbstractFormDataModel.createNewEntryRow");
    }

    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        throw new UnsupportedOperationException("AbstractFormDataModel.createNewEntryRow");
    }

    @Override
    public int insertEntryRow(String entryKey, int parentRowIndex) {
        throw new UnsupportedOperationException("AbstractFormDataModel.insertEntryRow");
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int parentRowIndex, int count) {
        throw new UnsupportedOperationException("AbstractFormDataModel.batchInsertEntryRow");
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        throw new UnsupportedOperationException("AbstractFormDataModel.deleteEntryRow");
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        throw new UnsupportedOperationException("AbstractFormDataModel.deleteEntryRows");
    }

    @Override
    public void deleteEntryData(String entryKey) {
        throw new UnsupportedOperationException("AbstractFormDataModel.deleteEntryData");
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexes) {
        throw new UnsupportedOperationException("AbstractFormDataModel.moveEntryRowsUp");
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndexes) {
        throw new UnsupportedOperationException("AbstractFormDataModel.moveEntryRowsDown");
    }

    @Override
    public void beginInit() {
        throw new UnsupportedOperationException("AbstractFormDataModel.beginInit");
    }

    @Override
    public void endInit() {
        throw new UnsupportedOperationException("AbstractFormDataModel.endInit");
    }

    @Override
    public void updateCache() {
        throw new UnsupportedOperationException("AbstractFormDataModel.updateCache");
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryData) {
        throw new UnsupportedOperationException("AbstractFormDataModel.updateEntryCache");
    }

    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        throw new UnsupportedOperationException("AbstractFormDataModel.getEntryEntity");
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        throw new UnsupportedOperationException("AbstractFormDataModel.batchCreateNewEntryRow");
    }
}
