// Stand-in engine: opens forms (views, models, plugins) and keeps the open views by page id.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Opening a form builds a view with a new page id over a model of the form's entity, creates the
 * plugins its metadata names and runs the opening lifecycle. Custom params travel as JSON, as the
 * platform sends them: an enum put in arrives as its name. A form without metadata opens as a bare
 * view (a platform dialog the host plays); the progress dialog hies_tpldownprogress runs its task.
 */
public final class Forms {

    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends AbstractFormPlugin>> PLATFORM_DIALOGS = new HashMap<>();

    static {
        PLATFORM_DIALOGS.put("hies_tpldownprogress", TaskProgressDialog.class);
    }

    private Forms() {
    }

    /** Opens the form (as a child of the view of p's parent page id, when set) and returns its view. */
    public static FormView open(FormShowParameter p) {
        String formId = p.getFormId();
        if (formId == null || formId.isEmpty()) {
            throw new IllegalArgumentException("No form id to open");
        }
        JSONObject meta = Meta.json(formId);
        if (p.getPageId() == null || p.getPageId().isEmpty() || VIEWS.containsKey(p.getPageId())) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        FormView parent = view(p.getParentPageId());
        if (p.getRootPageId() == null) {
            p.setRootPageId(parent == null ? p.getPageId() : parent.getFormShowParameter().getRootPageId());
        }
        if (p.getSettingKey() == null) {
            p.setSettingKey(formId);
        }
        if (p.getAppId() == null && meta != null) {
            p.setAppId(meta.getString("appId"));
        }
        p.setCustomParams(throughJson(p.getCustomParams()));
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (p.getStatus() == null) {
            p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        boolean list = p instanceof ListShowParameter || (meta != null && "list".equals(meta.getString("type")));
        FormView view = new FormView(p, meta, list);
        VIEWS.put(p.getPageId(), view);
        view.open(plugins(formId, meta, view), pk);
        return view;
    }

    /** The open view of the page, or null. */
    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    static void closed(String pageId) {
        VIEWS.remove(pageId);
    }

    private static List<AbstractFormPlugin> plugins(String formId, JSONObject meta, FormView view) {
        List<String> names = new ArrayList<>();
        if (meta != null && meta.getJSONArray("plugins") != null) {
            names.addAll(meta.getJSONArray("plugins").toJavaList(String.class));
        } else if (PLATFORM_DIALOGS.containsKey(formId)) {
            names.add(PLATFORM_DIALOGS.get(formId).getName());
        }
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String name : names) {
            AbstractFormPlugin plugin = newInstance(name, AbstractFormPlugin.class);
            plugin.setView(view);
            plugins.add(plugin);
        }
        return plugins;
    }

    /** An instance of the named class (a plugin, a provider) made with its no-argument constructor. */
    static <T> T newInstance(String className, Class<T> type) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> cls = Class.forName(className, true, loader == null ? Forms.class.getClassLoader() : loader);
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** The params after the trip to the client and back: JSON text parsed again. */
    private static Map<String, Object> throughJson(Map<String, Object> params) {
        if (params == null) {
            return new HashMap<>();
        }
        try {
            return new HashMap<>(JSON.parseObject(JSON.toJSONString(params)));
        } catch (RuntimeException e) {
            return new HashMap<>(params);
        }
    }
}
