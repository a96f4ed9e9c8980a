// Stand-in engine: the view of an open form, its controls, its records and the user's actions on it.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.hr.metadata.edit.QueryEdit;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * One open form. Controls come from the metadata "controls" entries (key, type = the control class's
 * simple name, optional "items", "operationKey", "entryKey", bean properties such as "invisible"),
 * else from the entity: an entry key gives its grid, a field key an editor of the field's kind.
 * What the form sends to the user (messages, downloads, shown forms, client actions, visibility)
 * is recorded. A list form (type "list") shows the stored objects of its "entity" (else the show
 * parameter's bill form id) through its "dataProvider" (a ListDataProvider class, by default the
 * plain one; a list plugin may hand over another in beforeCreateListDataProvider), with its "columns" (field keys; an operation column as {"key":..,"type":"operation"}).
 */
public class FormView implements IFormView, IClientViewProxy, IListView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.list.", "kd.bos.ext.hr.metadata.edit."};
    private static final String LIST_KEY = "billlistap";

    private final FormShowParameter parameter;
    private final JSONObject meta;
    private final boolean list;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private AbstractFormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> creating = new HashSet<>();
    private final FormRoot root = new FormRoot();
    private final Map<String, EntryState> entryStates = new ConcurrentHashMap<>();
    private final Map<String, Boolean> visible = new ConcurrentHashMap<>();
    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> downloads = Collections.synchronizedList(new ArrayList<>());
    private final List<FormShowParameter> shownForms = Collections.synchronizedList(new ArrayList<>());
    private final List<Map.Entry<String, Object>> actions = Collections.synchronizedList(new ArrayList<>());
    private final Deque<Object[]> confirms = new ArrayDeque<>();
    private final List<IListColumn> listColumns = new ArrayList<>();
    private Object returnData;
    private volatile boolean closed;

    FormView(FormShowParameter parameter, JSONObject meta, boolean list) {
        this.parameter = parameter;
        this.meta = meta;
        this.list = list;
        root.setKey(parameter.getFormId());
        root.setView(this);
    }

    // ---- opening

    /** Runs the opening lifecycle with these plugins; loads the object of pk, or creates new data. */
    void open(List<AbstractFormPlugin> formPlugins, Object pk) {
        plugins.addAll(formPlugins);
        MainEntityType type = meta == null ? bareType(parameter.getFormId()) : Meta.entityType(parameter.getFormId());
        boolean bill = meta != null && ("bill".equals(meta.getString("type")) || "base".equals(meta.getString("type")));
        writeGridSettings();
        model = newModel(bill, type);
        for (AbstractFormPlugin p : plugins()) {
            p.initialize();
        }
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(event);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins()) {
            p.preOpenForm(preOpen);
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        for (AbstractFormPlugin p : plugins()) {
            p.getEntityType(typeArgs);
            if (typeArgs.getNewEntityType() != null) {
                type = typeArgs.getNewEntityType();
            }
        }
        if (type != model.getDataEntityType()) {
            model = newModel(bill, type);
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (AbstractFormPlugin p : plugins()) {
            p.loadCustomControlMetas(metas);
        }
        addCustomControls(metas.getItems());
        DynamicObject loaded = pk == null ? null : Store.load(type.getName(), pk);
        if (loaded != null) {
            loaded.getDataEntityState().setFromDatabase(true);
            model.setDataEntity(loaded);
        } else {
            model.createNewData();
            for (AbstractFormPlugin p : plugins()) {
                p.afterCreateNewData(event);
            }
        }
        if (list) {
            createListColumns();
        }
        for (AbstractFormPlugin p : plugins()) {
            p.beforeBindData(event);
        }
        for (AbstractFormPlugin p : plugins()) {
            p.afterBindData(event);
        }
        if (list && !closed) {
            loadList();
        }
    }

    private AbstractFormDataModel newModel(boolean bill, MainEntityType type) {
        return bill ? new BillModel(type, this::propertyChanged) : new FormDataModel(type, this::propertyChanged);
    }

    private static MainEntityType bareType(String formId) {
        MainEntityType type = new MainEntityType(formId);
        LongProp pk = new LongProp();
        pk.setName("id");
        pk.setDisplayName(new LocaleString("ID"));
        type.registerProperty(pk);
        type.setPrimaryKey(pk);
        return type;
    }

    /** The grid column layout of each entry, as the client keeps it in the user's settings (kept when present). */
    private void writeGridSettings() {
        List<JSONObject> entries = Meta.entries(parameter.getFormId());
        RequestContext rc = RequestContext.get();
        if (entries.isEmpty() || rc == null || rc.getUserId() == null) {
            return;
        }
        long userId;
        try {
            userId = Long.parseLong(rc.getUserId());
        } catch (NumberFormatException e) {
            return;
        }
        if (Settings.get(userId, parameter.getSettingKey()) != null) {
            return;
        }
        JSONObject settings = new JSONObject(true);
        for (JSONObject entry : entries) {
            JSONArray cs = new JSONArray();
            JSONArray cwg = new JSONArray();
            for (JSONObject field : Meta.list(entry, "fields")) {
                cs.add(field.getString("key"));
                JSONObject col = new JSONObject(true);
                col.put("colId", field.getString("key"));
                col.put("name", field.getString("name"));
                cwg.add(col);
            }
            JSONObject grid = new JSONObject(true);
            grid.put("cs", cs);
            grid.put("cwg", cwg);
            grid.put("cv", new JSONObject());
            settings.put(entry.getString("key"), grid);
        }
        Settings.put(userId, parameter.getSettingKey(), settings.toJSONString());
    }

    /** Control metadata added by plugins: each item names an existing container ("id") and its new "items". */
    @SuppressWarnings("unchecked")
    private void addCustomControls(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            String key = item.get("key") != null ? String.valueOf(item.get("key")) : String.valueOf(item.get("id"));
            Control target = getControl(key);
            Object children = item.get("items");
            if (target instanceof Container && children instanceof List) {
                ((Container) target).addControls((List<Map<String, Object>>) children);
            } else if (target == null) {
                buildControl(item);
            }
        }
    }

    // ---- plugins and events

    private List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    private void propertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins()) {
            p.propertyChanged(args);
        }
    }

    // ---- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /** The form's entity: the form id, for a list the entity it lists. */
    @Override
    public String getEntityId() {
        return list ? listEntity() : parameter.getFormId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return Forms.view(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }

    /** The control of the key (the same instance each time), or null when the form has none. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control control = controls.get(key);
        if (control == null && creating.add(key)) {
            try {
                control = createControl(key);
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                args.setControl(control);
                for (AbstractFormPlugin p : plugins()) {
                    p.onGetControl(args);
                }
                if (args.getControl() != null && args.getControl() != control) {
                    control = args.getControl();
                    control.setView(this);
                    if (control.getKey() == null) {
                        control.setKey(key);
                    }
                }
                if (control != null) {
                    controls.put(key, control);
                }
            } finally {
                creating.remove(key);
            }
        }
        return (T) control;
    }

    private Control createControl(String key) {
        for (JSONObject json : Meta.list(meta, "controls")) {
            if (key.equals(json.getString("key"))) {
                return buildControl(json);
            }
        }
        if (model != null) {
            EntityType entry = model.getDataEntityType().getAllEntities().get(key);
            if (entry != null && !key.equals(model.getDataEntityType().getName())) {
                return register(entry instanceof TreeEntryType ? new TreeEntryGrid() : new EntryGrid(), key);
            }
            FieldEdit edit = fieldEdit(key);
            if (edit != null) {
                return edit;
            }
        }
        if (list && LIST_KEY.equals(key)) {
            return register(new BillList(), key);
        }
        return null;
    }

    /** Builds a control from its metadata map (key or id, type, items, bean properties) and registers it. */
    @SuppressWarnings("unchecked")
    public synchronized Control buildControl(Map<String, Object> json) {
        String key = json.get("key") != null ? String.valueOf(json.get("key"))
                : json.get("id") != null ? String.valueOf(json.get("id")) : null;
        String type = json.get("type") == null ? null : String.valueOf(json.get("type"));
        Control control = newControl(type, key);
        if (control == null) {
            return null;
        }
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!"key".equals(e.getKey()) && !"type".equals(e.getKey()) && !"items".equals(e.getKey())) {
                setBeanProperty(control, e.getKey(), e.getValue());
            }
        }
        register(control, key);
        Object items = json.get("items");
        if (control instanceof Container && items instanceof List) {
            for (Object item : (List<Object>) items) {
                if (item instanceof Map) {
                    Control child = buildControl((Map<String, Object>) item);
                    if (child != null) {
                        ((Container) control).getItems().add(child);
                    }
                }
            }
        }
        return control;
    }

    private Control newControl(String type, String key) {
        String name = type == null ? null : type.endsWith("Ap") ? type.substring(0, type.length() - 2) : type;
        if (name == null || "Field".equals(name) || "FieldEdit".equals(name)) {
            FieldEdit edit = key == null ? null : fieldEdit(key);
            if (edit != null) {
                return edit;
            }
        }
        Control control = controlOfType(name);
        if (control instanceof FieldEdit && key != null) {
            bindField((FieldEdit) control, key);
        }
        return control;
    }

    /** A new control of the type: a control class's simple (or full) name, "Ap" suffix allowed. */
    private static Control controlOfType(String name) {
        if (name == null) {
            return new Control();
        }
        if ("Field".equals(name)) {
            return new FieldEdit();
        }
        List<String> candidates = new ArrayList<>();
        if (name.contains(".")) {
            candidates.add(name);
        }
        for (String pkg : CONTROL_PACKAGES) {
            candidates.add(pkg + name);
        }
        for (String candidate : candidates) {
            try {
                Class<?> cls = Class.forName(candidate);
                if (Control.class.isAssignableFrom(cls)) {
                    return (Control) cls.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the control " + name, e);
            }
        }
        return name.contains("Panel") || name.contains("TabPage") || name.contains("Flex") ? new Container()
                : new Control();
    }

    /**
     * A runtime control built from control metadata (key or id, type, items) outside any view;
     * createControlIndex later makes it a control of a view (a field editor then gets its field).
     */
    @SuppressWarnings("unchecked")
    public static Control runtimeControl(Map<String, Object> json) {
        String key = json.get("key") != null ? String.valueOf(json.get("key"))
                : json.get("id") != null ? String.valueOf(json.get("id")) : null;
        String type = json.get("type") == null ? null : String.valueOf(json.get("type"));
        Control control = controlOfType(type == null ? null : type.endsWith("Ap") ? type.substring(0, type.length() - 2) : type);
        control.setKey(key);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!"key".equals(e.getKey()) && !"type".equals(e.getKey()) && !"items".equals(e.getKey())) {
                setBeanProperty(control, e.getKey(), e.getValue());
            }
        }
        Object items = json.get("items");
        if (control instanceof Container && items instanceof List) {
            for (Object item : (List<Object>) items) {
                if (item instanceof Map) {
                    ((Container) control).getItems().add(runtimeControl((Map<String, Object>) item));
                }
            }
        }
        return control;
    }

    private static void setBeanProperty(Control control, String name, Object value) {
        if (name == null || name.isEmpty() || value == null) {
            return;
        }
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : control.getClass().getMethods()) {
            if (!m.getName().equals(setter) || m.getParameterCount() != 1) {
                continue;
            }
            Class<?> t = m.getParameterTypes()[0];
            try {
                if (t == String.class) {
                    m.invoke(control, String.valueOf(value));
                } else if (t == boolean.class || t == Boolean.class) {
                    m.invoke(control, Boolean.valueOf(String.valueOf(value)));
                } else if (t == int.class || t == Integer.class) {
                    m.invoke(control, Integer.valueOf(String.valueOf(value)));
                } else {
                    continue;
                }
                return;
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                throw new IllegalStateException("Cannot set " + name + " on control " + control.getKey(), e);
            }
        }
    }

    private <T extends Control> T register(T control, String key) {
        control.setKey(key);
        control.setView(this);
        if (key != null) {
            controls.put(key, control);
        }
        return control;
    }

    /** The editor of a field of the entity, of the field's kind; null when no field has that key. */
    private FieldEdit fieldEdit(String key) {
        IDataEntityProperty prop = fieldProperty(key);
        if (prop == null) {
            return null;
        }
        FieldEdit edit;
        if (prop instanceof IQueryProp) {
            edit = new QueryEdit();
        } else if (prop instanceof ItemClassProp) {
            edit = new ItemClassEdit();
        } else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            edit = new BasedataEdit();
        } else if (prop instanceof TextProp) {
            edit = new TextEdit();
        } else {
            edit = new FieldEdit();
        }
        bindField(edit, key);
        return register(edit, key);
    }

    private void bindField(FieldEdit edit, String key) {
        IDataEntityProperty prop = fieldProperty(key);
        if (prop == null) {
            return;
        }
        if (edit.getProperty() == null) {
            edit.setProperty(prop);
        }
        if (edit.getEntryKey() == null && prop.getParent() != null
                && !prop.getParent().getName().equals(model.getDataEntityType().getName())) {
            edit.setEntryKey(prop.getParent().getName());
        }
    }

    private IDataEntityProperty fieldProperty(String key) {
        if (model == null) {
            return null;
        }
        IDataEntityProperty prop = model.getProperty(key);
        return prop == null || prop instanceof EntryProp ? null : prop;
    }

    /** The root container: every control of the form (metadata controls, entry grids, field editors). */
    @Override
    public synchronized Control getRootControl() {
        for (JSONObject json : Meta.list(meta, "controls")) {
            getControl(json.getString("key"));
        }
        if (model != null) {
            for (EntityType type : model.getDataEntityType().getAllEntities().values()) {
                if (!type.getName().equals(model.getDataEntityType().getName())) {
                    getControl(type.getName());
                }
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        getControl(p.getName());
                    }
                }
            }
        }
        root.getItems().clear();
        for (Control control : controls.values()) {
            if (control != root) {
                root.getItems().add(control);
            }
        }
        return root;
    }

    /** Makes these controls (and those inside containers) findable by their keys. */
    @Override
    public synchronized void createControlIndex(List<Control> list) {
        if (list == null) {
            return;
        }
        for (Control control : list) {
            if (control.getView() == null) {
                control.setView(this);
            }
            if (control instanceof FieldEdit && control.getKey() != null) {
                bindField((FieldEdit) control, control.getKey());
            }
            if (control.getKey() != null) {
                controls.put(control.getKey(), control);
            }
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    /** Forgets a control (a deleted tab page). */
    public synchronized void removeControl(String key) {
        controls.remove(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(this) ? (T) this : null;
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            // The value is only kept in the visible map, where isVisible reads it back, and a null
            // value is stored as hidden; the platform's view instead sends the visibility change
            // to the client as a control property.
            visible.put(key, Boolean.TRUE.equals(value));
        }
    }

    /** Whether the control is shown: as last set, else not hidden in the metadata. */
    public boolean isVisible(String key) {
        Boolean value = visible.get(key);
        if (value != null) {
            return value;
        }
        Control control = getControl(key);
        return control == null || !control.isInvisible();
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, Boolean.TRUE.equals(value));
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, Boolean.TRUE.equals(value));
        }
    }

    /** Redraws the control; for an entry, its rows are renumbered as the grid shows them. */
    @Override
    public void updateView(String key) {
        // Only a key that names an entry other than the header has any effect here, and that
        // effect is limited to refreshing the model's entry cache; nothing is pushed to a client,
        // whereas the platform's view sends the control's current data to the client for the key
        // it is given.
        if (model != null && key != null && model.getDataEntityType().getAllEntities().containsKey(key)
                && !key.equals(model.getDataEntityType().getName())) {
            model.updateEntryCache(model.getEntryEntity(key));
        }
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // the stand-in has no client to redraw
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the other view's actions are delivered with this response: nothing to send here
    }

    /** Opens the form as a child of this view and records it. */
    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        p.setRootPageId(parameter.getRootPageId());
        shownForms.add(p);
        Forms.open(p);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        synchronized (confirms) {
            confirms.add(new Object[] {listener, null});
        }
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, Object confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        messages.add(detail == null || detail.isEmpty() ? message : message + "\n" + detail);
        synchronized (confirms) {
            confirms.add(new Object[] {listener, customValue});
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form: beforeClosed, then the parent's close callback with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeClosed(event);
        }
        closed = true;
        Forms.closed(getPageId());
        FormView parent = Forms.view(parameter.getParentPageId());
        if (parameter.getCloseCallBack() != null && parent != null) {
            ClosedCallBackEvent back = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            for (AbstractFormPlugin p : parent.plugins()) {
                if (p.getClass().getName().equals(parameter.getCloseCallBack().getClassName())) {
                    p.closedCallBack(back);
                }
            }
        }
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    // ---- IClientViewProxy

    @Override
    public void addAction(String actionName, Object param) {
        actions.add(new AbstractMap.SimpleEntry<>(actionName, param));
    }

    @Override
    public EntryState getEntryState(String entryKey) {
        return entryStates.computeIfAbsent(entryKey, k -> new EntryState());
    }

    // ---- IListView

    /** The selected rows of the list (empty on a form that is not a list). */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList billList = billList();
        return billList == null ? new ListSelectedRowCollection() : billList.getSelectedRows();
    }

    private BillList billList() {
        if (!list) {
            return null;
        }
        for (Control control : controls.values()) {
            if (control instanceof BillList) {
                return (BillList) control;
            }
        }
        Control control = getControl(LIST_KEY);
        return control instanceof BillList ? (BillList) control : null;
    }

    private String listEntity() {
        if (meta != null && meta.getString("entity") != null) {
            return meta.getString("entity");
        }
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return parameter.getFormId();
    }

    private void createListColumns() {
        JSONArray columns = meta == null ? null : meta.getJSONArray("columns");
        if (columns != null) {
            for (Object column : columns) {
                if (column instanceof JSONObject) {
                    JSONObject json = (JSONObject) column;
                    listColumns.add(new ListColumn(json.getString("key"), "operation".equals(json.getString("type")),
                            json.getIntValue("items") <= 0 ? 1 : json.getIntValue("items")));
                } else {
                    listColumns.add(new ListColumn(String.valueOf(column), false, 0));
                }
            }
        } else {
            for (JSONObject field : Meta.list(Meta.json(listEntity()), "fields")) {
                listColumns.add(new ListColumn(field.getString("key"), false, 0));
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, listColumns);
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListColumns(args);
            }
        }
    }

    /** The columns the list shows (after the plugins' changes). */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** Queries the list's rows (the plugins' filters and order), then packages each cell. */
    public void loadList() {
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(filterEvent);
            }
        }
        List<QFilter> all = new ArrayList<>(filters);
        for (QFilter f : filterEvent.getCustomQFilters()) {
            if (f != null && all.stream().noneMatch(x -> x == f)) {
                all.add(f);
            }
        }
        String providerClass = meta == null ? null : meta.getString("dataProvider");
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        providerArgs.setListDataProvider(providerClass == null ? new ListDataProvider()
                : Forms.newInstance(providerClass, ListDataProvider.class));
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider();
        provider.setListQuery(listEntity(), all, filterEvent.getOrderBy());
        DynamicObjectCollection rows = provider.getData(0, Integer.MAX_VALUE);
        BillList billList = billList();
        billList.setRows(rows);
        for (DynamicObject row : rows) {
            for (IListColumn column : listColumns) {
                ListColumn col = (ListColumn) column;
                Object value = col.isOperation() ? col.newItems() : cell(row, col.getFieldKey());
                PackageDataEvent event = new PackageDataEvent(col, row, value);
                for (AbstractFormPlugin p : plugins()) {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(event);
                    }
                }
            }
        }
    }

    private static Object cell(DynamicObject row, String key) {
        try {
            return row.get(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- the user's actions

    /** The user clicks the control: beforeClick then click of its listeners; a bound operation then runs. */
    public void click(String key) {
        Control control = required(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject event = new EventObject(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.click(event);
        }
        String op = controlJson(key) == null ? null : controlJson(key).getString("operationKey");
        if (op != null) {
            doOperation(op);
        }
    }

    /** The user clicks an item of a toolbar: beforeItemClick of its listeners, then the item's operation. */
    public void itemClick(String toolbarKey, String itemKey) {
        Control control = required(toolbarKey);
        String op = itemKey;
        JSONObject toolbar = controlJson(toolbarKey);
        for (JSONObject item : Meta.list(toolbar, "items")) {
            if (itemKey.equals(item.getString("key")) && item.getString("operationKey") != null) {
                op = item.getString("operationKey");
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, op);
        if (control instanceof Toolbar) {
            for (ItemClickListener l : new ArrayList<>(((Toolbar) control).getItemClickListeners())) {
                l.beforeItemClick(before);
            }
        }
        if (!before.isCancel()) {
            doOperation(op, toolbar == null ? null : toolbar.getString("entryKey"));
        }
    }

    /** The user sets a header field (or an entry field on the focused row). */
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** The user sets an entry field on the row (the row gets the focus). */
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = model.getProperty(key);
        if (prop != null && prop.getParent() != null
                && !prop.getParent().getName().equals(model.getDataEntityType().getName())) {
            model.setEntryCurrentRowIndex(prop.getParent().getName(), row);
        }
        model.setValue(key, value, row);
    }

    /** The user uploads a file into the panel (or upload button): it is stored and the upload listeners get its url, name and size. */
    public void upload(String panelKey, File file) {
        Control control = required(panelKey);
        String url;
        try (InputStream in = new FileInputStream(file)) {
            url = Files.save(file.getName(), in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("url", url);
        attachment.put("name", file.getName());
        attachment.put("size", file.length());
        attachment.put("uid", UUID.randomUUID().toString().replace("-", ""));
        attachment.put("status", "success");
        attachment.put("lastModified", file.lastModified());
        List<UploadListener> listeners = new ArrayList<>();
        if (control instanceof AttachmentPanel) {
            ((AttachmentPanel) control).addAttachment(attachment);
            listeners.addAll(((AttachmentPanel) control).getUploadListeners());
        } else if (control instanceof Button) {
            listeners.addAll(((Button) control).getUploadListeners());
        }
        UploadEvent event = new UploadEvent(control, new Object[] {attachment});
        for (UploadListener l : listeners) {
            l.upload(event);
        }
    }

    /** The client polls a started progress bar: its listeners report the progress. Returns the bar's percent. */
    public int pollProgress(String progressBarKey) {
        ProgressBar bar = (ProgressBar) required(progressBarKey);
        if (!bar.isStarted()) {
            return bar.getPercent();
        }
        ProgressEvent event = new ProgressEvent(bar);
        event.setProgress(bar.getPercent());
        for (ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
            l.onProgress(event);
        }
        bar.setPercent(event.getProgress());
        return bar.getPercent();
    }

    /** The user answers the last confirm box shown: its plugin's confirmCallBack gets the answer. */
    public void answerConfirm(MessageBoxResult result) {
        Object[] confirm;
        synchronized (confirms) {
            confirm = confirms.pollLast();
        }
        if (confirm == null) {
            throw new IllegalStateException("No confirm box is open on " + parameter.getFormId());
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[0];
        if (listener != null && listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(
                    new MessageBoxClosedEvent(this, listener.getCallBackId(), result, (String) confirm[1]));
        }
    }

    /**
     * Runs an operation: beforeDoOperation (a plugin may cancel), the operation plugins of the
     * metadata "operations" entry around its work (save/delete write the store; newentry,
     * deleteentry, moveentryup, moveentrydown act on the entry named by "entryKey"), then
     * afterDoOperation. Returns false when cancelled.
     */
    public boolean doOperation(String opKey) {
        return doOperation(opKey, null);
    }

    private boolean doOperation(String opKey, String defaultEntryKey) {
        JSONObject op = meta == null || meta.getJSONObject("operations") == null ? null
                : meta.getJSONObject("operations").getJSONObject(opKey);
        String type = op != null && op.getString("type") != null ? op.getString("type") : opKey;
        boolean persisted = op != null || list
                || (meta != null && ("bill".equals(meta.getString("type")) || "base".equals(meta.getString("type"))));
        FormOperate operate = new FormOperate();
        operate.setOperateKey(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedCopy());
        for (AbstractFormPlugin p : plugins()) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return false;
        }
        List<AbstractOperationServicePlugIn> opPlugins = new ArrayList<>();
        if (op != null && op.getJSONArray("plugins") != null) {
            for (String name : op.getJSONArray("plugins").toJavaList(String.class)) {
                opPlugins.add(Forms.newInstance(name, AbstractOperationServicePlugIn.class));
            }
        }
        boolean write = persisted && ("save".equals(type) || "delete".equals(type));
        if (write || !opPlugins.isEmpty()) {
            DynamicObject[] data = operationData();
            for (AbstractOperationServicePlugIn p : opPlugins) {
                p.onAddValidators(new AddValidatorsEventArgs());
            }
            for (AbstractOperationServicePlugIn p : opPlugins) {
                p.beforeExecuteOperationTransaction(new BeforeOperationArgs(data));
            }
            for (AbstractOperationServicePlugIn p : opPlugins) {
                p.beginOperationTransaction(new BeginOperationTransactionArgs());
            }
            if (write) {
                data = write(type, data);
            }
            for (AbstractOperationServicePlugIn p : opPlugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(data));
            }
        }
        entryOperation(type, op, defaultEntryKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey);
        for (AbstractFormPlugin p : plugins()) {
            p.afterDoOperation(after);
        }
        if (list && write) {
            loadList();
        }
        return true;
    }

    private ListSelectedRowCollection selectedCopy() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(getSelectedRows());
        return copy;
    }

    private DynamicObject[] operationData() {
        if (!list) {
            return new DynamicObject[] {model.getDataEntity(true)};
        }
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            DynamicObject obj = Store.load(listEntity(), row.getPrimaryKeyValue());
            if (obj != null) {
                data.add(obj);
            }
        }
        return data.toArray(new DynamicObject[0]);
    }

    private DynamicObject[] write(String type, DynamicObject[] data) {
        String entity = list ? listEntity() : model.getDataEntityType().getName();
        if ("delete".equals(type)) {
            Object[] pks = new Object[data.length];
            for (int i = 0; i < data.length; i++) {
                pks[i] = data[i].getPkValue();
            }
            Store.delete(entity, pks);
            return data;
        }
        DynamicObject[] saved = Store.save(data);
        if (!list && saved.length > 0) {
            saved[0].getDataEntityState().setFromDatabase(true);
            if (saved[0] != model.getDataEntity()) {
                model.setDataEntity(saved[0]);
            }
            parameter.setStatus(OperationStatus.EDIT);
        }
        return saved;
    }

    /** The entry: the operation's "entryKey", the toolbar's, the only entry, or the only entry with selected rows. */
    private void entryOperation(String type, JSONObject op, String defaultEntryKey) {
        if (model == null) {
            return;
        }
        String entryKey = op != null && op.getString("entryKey") != null ? op.getString("entryKey") : defaultEntryKey;
        if (entryKey == null) {
            List<String> entries = new ArrayList<>(model.getDataEntityType().getAllEntities().keySet());
            entries.remove(model.getDataEntityType().getName());
            List<String> selected = new ArrayList<>();
            for (String key : entries) {
                if (getEntryState(key).getSelectedRows().length > 0) {
                    selected.add(key);
                }
            }
            entryKey = entries.size() == 1 ? entries.get(0) : selected.size() == 1 ? selected.get(0) : null;
        }
        if (entryKey == null) {
            return;
        }
        int[] selected = getEntryState(entryKey).getSelectedRows();
        switch (type) {
            case "newentry":
            case "addentry":
                int row = model.createNewEntryRow(entryKey);
                getEntryState(entryKey).selectRow(row);
                break;
            case "deleteentry":
                model.deleteEntryRows(entryKey, selected);
                getEntryState(entryKey).setSelectedRows(new int[0]);
                break;
            case "moveentryup":
                model.moveEntryRowsUp(entryKey, selected);
                break;
            case "moveentrydown":
                model.moveEntryRowsDown(entryKey, selected);
                break;
            default:
                break;
        }
    }

    /** The user selects rows: of an entry grid (the last one gets the focus), or of the list (listRowClick follows). */
    public void selectRows(String entryKey, int... rows) {
        Control control = getControl(entryKey);
        if (control instanceof BillList) {
            BillList billList = (BillList) control;
            ListSelectedRowCollection selected = new ListSelectedRowCollection();
            for (int row : rows) {
                selected.add(new ListSelectedRow(billList.getRows().get(row).getPkValue()));
            }
            billList.putSelectedRows(selected);
            ListRowClickEvent event = new ListRowClickEvent(billList);
            for (AbstractFormPlugin p : plugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).listRowClick(event);
                }
            }
            return;
        }
        getEntryState(entryKey).setSelectedRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[rows.length - 1]);
        }
    }

    /** A child form returns data to this form's opener and closes. */
    public void returnDataAndClose(Object data) {
        returnDataToParent(data);
        close();
    }

    private Control required(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("The form " + parameter.getFormId() + " has no control " + key);
        }
        return control;
    }

    private JSONObject controlJson(String key) {
        for (JSONObject json : Meta.list(meta, "controls")) {
            if (key.equals(json.getString("key"))) {
                return json;
            }
        }
        return null;
    }

    // ---- records

    /** Notifications, message and confirm texts, in the order shown. */
    public List<String> getMessages() {
        return messages;
    }

    /** The urls the form asked the client to download. */
    public List<String> getDownloads() {
        return downloads;
    }

    /** The forms this form showed, in order (their page ids set). */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return parameter.getFormId() + "#" + getPageId();
    }

    /** The page's string cache. */
    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public String get(String key) {
            return key == null ? null : values.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }

}
