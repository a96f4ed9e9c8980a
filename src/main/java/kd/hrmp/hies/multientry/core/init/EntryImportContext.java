/*
 * Holds per-import state for multi-entry import beyond what EntryBaseImportContext provides:
 * template type and field config, user plugin instances, per-sheet column, merge and start-row
 * maps, uniqueness and validation rules, and an error-row flag. Fields carrying both JsonIgnore
 * and JSONField(serialize = false) are skipped by both Jackson and fastjson serialization. Most
 * collections are created eagerly, so their getters return an empty map or set rather than null.
 * tplFieldConfig, bdFieldMainPropName, entryAllFields, userPluginInstances and baseDataContainer
 * stay null until their setters run. Getters return the live collections, so callers modify the
 * context directly.
 */
package kd.hrmp.hies.multientry.core.init;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hrmp.hies.multientry.common.dto.EntryBaseImportContext;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;

/**
 * 导入上下文
 */
public class EntryImportContext extends EntryBaseImportContext {

  /**
   * Defaults to "config", the same value the export side sets when a template id is given.
   */
  private String tplType = "config";

  /**
   * Plugin instances are excluded from JSON output by both libraries.
   */
  @JsonIgnore
  @JSONField(serialize = false)
  private List<HREntryImportPlugin> userPluginInstances;

  /**
   * 工作簿名称-主单据-Map<模板字段id,模板字段详细配置(字段number、字段name、字段自定义参数)>
   */
  @JsonIgnore
  @JSONField(serialize = false)
  private Map<String, Map<String, DynamicObject>> tplFieldConfig;

  /**
   * Sheet-主单据-Map<字段path, Map<字段number，字段value>>
   */
  Map<String, Map<String, Map<String, Object>>> bdFieldMainPropName;

  /**
   * 用户自定义插件拓展的自定义标识，key为自定义key，value为basedata中多个f7使用
   */
  private Map<String, String> f7formatCfg = Maps.newHashMapWithExpectedSize(6);


  /**
   * LinkedHashMap<entryKey,分录名称>
   */
  private LinkedHashMap<String, String> sheetEntryMap = new LinkedHashMap<>(6);

  // entryKey-唯一校验字段
  private Map<String, List<String>> uniqueFieldsMap = new HashMap<>(6);

  // 分录实体-<分录实体Id,IDataEntityProperty>
  @JsonIgnore
  @JSONField(serialize = false)
  private Map<String, Map<String, IDataEntityProperty>> entryAllFields;

  // 校验数据时忽略的字段列表 sheet-List
  private Map<String, List<String>> ignoreValidateField = new HashMap<>(3);

  // 有错误的行
  private boolean hasErrorRow = false;

  // Sheet-Map<entityId-name,index>,value:列名-原文件index 例如A_B3
  private Map<String, Map<String, String>> cellIndexOfEntities = new ConcurrentHashMap<>(16);
  // Sheet-Map<entityId-name,list>
  private Map<String, Map<String, String>> cellNameIndexOfEntities = new ConcurrentHashMap<>(16);

  // 列合并信息 Map<sheet，list<start_end_index>>
  private Map<String, List<String>> mergeCellList = new HashMap<>();

  /**
   * 每个sheet的开始行数
   * LinkedHashMap<sheetName, rowNum>
   */
  private LinkedHashMap<String, Integer> sheetStartRowNumMap = new LinkedHashMap<>();

  /**
   * 必填条件字段
   */
  private Set<String> mustInputFieldsWithCondition = new HashSet<>(3);

  // 校验数据的基础信息
  @JsonIgnore
  @JSONField(serialize = false)
  private BaseDataContainer baseDataContainer;

  public Map<String, Map<String, String>> getCellIndexOfEntities() {
    return cellIndexOfEntities;
  }

  public void setCellIndexOfEntities(
      Map<String, Map<String, String>> cellIndexOfEntities) {
    // Merges into the existing map instead of replacing it. Keys already present but absent from
    // the argument are kept, and duplicate keys take the argument's value. A null argument throws.
    this.cellIndexOfEntities.putAll(cellIndexOfEntities);
  }

  public Map<String, Map<String, String>> getCellNameIndexOfEntities() {
    return cellNameIndexOfEntities;
  }

  public void setCellNameIndexOfEntities(
      Map<String, Map<String, String>> cellNameIndexOfEntities) {
    // Merges the same way as setCellIndexOfEntities rather than replacing the reference.
    this.cellNameIndexOfEntities.putAll(cellNameIndexOfEntities);
  }

  public Map<String, List<String>> getMergeCellList() {
    return mergeCellList;
  }

  public void setMergeCellList(Map<String, List<String>> mergeCellList) {
    // Unlike the two cell index setters, this replaces the map reference outright.
    this.mergeCellList = mergeCellList;
  }

  public boolean isHasErrorRow() {
    return hasErrorRow;
  }

  public void setHasErrorRow(boolean hasErrorRow) {
    this.hasErrorRow = hasErrorRow;
  }

  public String getTplType() {
    return tplType;
  }

  public void setTplType(String tplType) {
    this.tplType = tplType;
  }

  /**
   * Overrides the base accessors so the container lives in this field, which both serializers
   * skip.
   */
  @Override
  public BaseDataContainer getBaseDataContainer() {
    return baseDataContainer;
  }

  @Override
  public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
    this.baseDataContainer = baseDataContainer;
  }

  public Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
    return tplFieldConfig;
  }

  public void setTplFieldConfig(Map<String, Map<String, DynamicObject>> tplFieldConfig) {
    this.tplFieldConfig = tplFieldConfig;
  }

  public Map<String, Map<String, Map<String, Object>>> getBdFieldMainPropName() {
    return bdFieldMainPropName;
  }

  public void setBdFieldMainPropName(
      Map<String, Map<String, Map<String, Object>>> bdFieldMainPropName) {
    this.bdFieldMainPropName = bdFieldMainPropName;
  }

  public LinkedHashMap<String, String> getSheetEntryMap() {
    return sheetEntryMap;
  }

  public void setSheetEntryMap(LinkedHashMap<String, String> sheetEntryMap) {
    this.sheetEntryMap = sheetEntryMap;
  }

  public Map<String, List<String>> getUniqueFieldsMap() {
    return uniqueFieldsMap;
  }

  public void setUniqueFieldsMap(Map<String, List<String>> uniqueFieldsMap) {
    this.uniqueFieldsMap = uniqueFieldsMap;
  }

  public Map<String, Map<String, IDataEntityProperty>> getEntryAllFields() {
    return entryAllFields;
  }

  public void setEntryAllFields(Map<String, Map<String, IDataEntityProperty>> entryAllFields) {
    this.entryAllFields = entryAllFields;
  }

  public Map<String, List<String>> getIgnoreValidateField() {
    return ignoreValidateField;
  }

  public void setIgnoreValidateField(Map<String, List<String>> ignoreValidateField) {
    this.ignoreValidateField = ignoreValidateField;
  }

  public List<HREntryImportPlugin> getUserPluginInstances() {
    return userPluginInstances;
  }

  public void setUserPluginInstances(
      List<HREntryImportPlugin> userPluginInstances) {
    this.userPluginInstances = userPluginInstances;
  }

  public Map<String, String> getF7formatCfg() {
    return f7formatCfg;
  }

  public void setF7formatCfg(Map<String, String> f7formatCfg) {
    this.f7formatCfg = f7formatCfg;
  }

  public LinkedHashMap<String, Integer> getSheetStartRowNumMap() {
    return sheetStartRowNumMap;
  }

  public void setSheetStartRowNumMap(
      LinkedHashMap<String, Integer> sheetStartRowNumMap) {
    this.sheetStartRowNumMap = sheetStartRowNumMap;
  }

  public Set<String> getMustInputFieldsWithCondition() {
    return mustInputFieldsWithCondition;
  }

  public void setMustInputFieldsWithCondition(Set<String> mustInputFieldsWithCondition) {
    this.mustInputFieldsWithCondition = mustInputFieldsWithCondition;
  }

}
