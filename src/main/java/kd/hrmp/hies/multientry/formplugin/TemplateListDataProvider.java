/*
 * Reshapes each page of the template-management list after the base provider has loaded it. The
 * description column is filled with the combo item for the allocation policy or the apply scope.
 * Export templates get a blank import type. The stored comma-separated entry keys are replaced by
 * the entity's localized entry names. Failures in the last two steps are swallowed, so those rows
 * keep their raw values.
 */
package kd.hrmp.hies.multientry.formplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.TemplateConfConst;

/**
 * 模板管理列表数据源
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateListDataProvider extends ListDataProvider implements TemplateConfConst {

    /**
     * The apply-scope text is written into the column named "description".
     */
    private static final String KEY_TPLAPPLYSCOPE = "description";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page is returned as it is, without loading metadata.
        if(rows.isEmpty()){
            return rows;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hies_diaetplconf");
        for(DynamicObject row : rows){
            // Policy "0" shows that policy's own combo item. Any other policy shows the
            // multi-combo item matching the row's applyscope value.
            if("0".equals(row.get("allocationpolicy"))){
                row.set(KEY_TPLAPPLYSCOPE,
                        ((ComboProp) mainType.getAllFields().get("allocationpolicy")).getItemByName("0"));
            }else{
                String applyScope = row.getString("applyscope");
                row.set(KEY_TPLAPPLYSCOPE,
                        ((MulComboProp) mainType.getAllFields().get("applyscope")).getItemByName(applyScope));
            }
            try {
                boolean isExport = "EXPT".equals(row.getString("tmpltype"));
                if(isExport){
                    row.set("importtype", "");
                }
            } catch (Exception e) {
                // 忽略异常，保持该行原值
            }
            try {
                // Loads the metadata of the row's own entity by its number. Any failure is caught
                // and leaves entrytype unchanged, including an entry key the entity lacks, where
                // get returns null.
                MainEntityType rowMainType = EntityMetadataCache.getDataEntityType(row.getDynamicObject("entity").getString("number"));
                String entryKey = row.getString("entrytype");
                if (StringUtils.isNotBlank(entryKey)) {
                    Map<String, EntityType> allEntities = rowMainType.getAllEntities();
                    List<String> entryNames = Arrays
                        .stream(entryKey.split(","))
                        .filter(StringUtils::isNotBlank)
                        .map(item -> allEntities.get(item).getDisplayName().getLocaleValue())
                        .collect(Collectors.toList());
                    // For example, "a,,b" drops the blank segment and becomes "NameA；NameB",
                    // joined with a full-width semicolon.
                    row.set("entrytype", String.join("；", entryNames));
                }
            } catch (Exception e) {
                // 忽略异常，保持分录字段原值
            }
        }
        return rows;
    }
}
