/*
 * Holds a named group of Variable objects for a project and lets expressions resolve names against
 * it. Variables sit in a single EibContainer, and a name search on add keeps names unique within
 * the namespace. Control events reach every variable at most once per hint. Removing a variable,
 * one at a time or all at once, first deletes the project's VLinks that reference it at either end
 * and any LoadDef it consumes, then drops it from the container.
 */
package com.welrator.eib;

import com.welrator.calc.Expr;
import com.welrator.calc.ExprName;
import com.welrator.calc.NamespaceProvider;
import com.welrator.tp.comp.Logger;

import java.util.Comparator;
import java.util.Iterator;

public class Namespace extends EibObj implements CtrlIface, NamespaceProvider {

	protected static final Logger log = Logger.getLogger(Namespace.class);

    protected String name;
    protected String descr;
    protected boolean hidden = false;

    /**
     * The only container; getContainers exposes it, and every lookup, removal and iterator goes
     * through it.
     */
    protected EibContainer variables = new EibContainer();

    /**
     * Constructors taking an int wrap it in ObjId, which also moves the shared id generator below
     * it; the others take a freshly generated id. postInit runs last, after all fields are set.
     */
    public Namespace(int id, String name, String descr) {
        super(new ObjId(id));
        this.name = name;
        this.descr = descr;
        this.hidden = false;
        postInit();
    }

    public Namespace(String name, String descr) {
        super(ObjId.genId());
        this.name = name;
        this.descr = descr;
        this.hidden = false;
        postInit();
    }

    public Namespace(int id, String name, String descr, boolean hidden) {
        super(new ObjId(id));
        this.name = name;
        this.descr = descr;
        this.hidden = hidden;
        postInit();
    }

    public Namespace(String name, String descr, boolean hidden) {
        super(ObjId.genId());
        this.name = name;
        this.descr = descr;
        this.hidden = hidden;
        postInit();
    }

    protected EibContainer[] getContainers() {
        return new EibContainer[] {
                variables
            };
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * Passes code 1 to notify after the change; setDescr passes code 2.
     */
    public void setName(String name) {
        this.name = name;
        notify(1);
    }

    public void setDescr(String descr) {
        this.descr = descr;
        notify(2);
    }

    public boolean isHidden() {
        return this.hidden;
    }

    private transient long prevEventHint = -1;
    /**
     * Hints must rise. An event whose hint is not above the last one handled is dropped, so one
     * event reaching the namespace by several paths is forwarded once. For example, after hint 7,
     * hints 7 and 5 are ignored and 8 is passed on. The lock covers only the check and the update,
     * so the variables' handlers run outside it.
     */
    public void onCtrl(long hint, int event, Object data) {
        synchronized (this) {
            if (hint <= this.prevEventHint)
                return;
            this.prevEventHint = hint;
        }
        Iterator iter = this.variables();
        while (iter != null && iter.hasNext()) {
            Variable var = (Variable) iter.next();
            var.onCtrl(hint, event, data);
        }
    }

    public boolean onIdle() {
        return false;
    }

    public String getDisplayName() {
        return "Namespace[ "+getName()+".* ]";
    }

    /**
     * A name already present raises EibDuplicateNameException, whose message uses getDisplayName,
     * e.g. Namespace[ hvac.* ]. Otherwise the container's add result is returned.
     */
    public boolean addVariable(Variable obj) throws EibDuplicateNameException {
        if (getVariable(obj.getName()) != null)
            throw new EibDuplicateNameException("Variable '" + obj.getName() + "' is duplicated in " + getDisplayName() + "!");
        return this.variables.add(obj);
    }

    /**
     * Linear scan comparing names with equals; varName must not be null. Returns null when no name
     * matches.
     */
    public Variable getVariable(String varName) {
        Iterator iter = this.variables.iterator();
        while (iter.hasNext()) {
            Variable var = (Variable)iter.next();
            if (varName.equals(var.getName()))
                return var;
        }
        return null;
    }

    public Variable getVariable(ObjId varId) {
        return (Variable) this.variables.get(varId);
    }

    public Variable removeVariable(Variable obj) {
        // Swaps the argument for the instance the container holds; if it holds none, nothing is
        // touched and null is returned.
        obj = (Variable) this.variables.get(obj);
        if (obj == null)
            return null;
        Project          prj = getProject();
        if (prj != null) {
            // Deletes, through the iterators, every link with this variable's id in the first
            // position, then every link with it in the second, then the LoadDef it consumes. The
            // variable leaves the container only after that.
            Iterator         iter = prj.getVLinks(obj.getId(), null);
            while (iter != null && iter.hasNext()) {
                VLink            vlink = (VLink) iter.next();
                if (vlink != null)
                    iter.remove();
            }
            iter = prj.getVLinks(null, obj.getId());
            while (iter != null && iter.hasNext()) {
                VLink            vlink = (VLink) iter.next();
                if (vlink != null)
                    iter.remove();
            }
            LoadDef loadDef = prj.getLoadDefByConsumerId(obj.getId());
            if (loadDef != null)
                prj.removeLoadDef(loadDef);
        }

        this.variables.remove(obj);
        return obj;
    }

    /**
     * Does the same cleanup as removeVariable for each variable, removing it through the iterator
     * so the container is not changed behind the loop.
     */
    public void removeAll() {
        Iterator iter = this.variables.iterator();
        Project          prj = getProject();
        while (iter.hasNext()) {
            Variable var = (Variable)iter.next();
            if (prj != null) {
                Iterator         iter2 = prj.getVLinks(var.getId(), null);
                while (iter2 != null && iter2.hasNext()) {
                    VLink            vlink = (VLink) iter2.next();
                    if (vlink != null)
                        iter2.remove();
                }
                iter2 = prj.getVLinks(null, var.getId());
                while (iter2 != null && iter2.hasNext()) {
                    VLink            vlink = (VLink) iter2.next();
                    if (vlink != null)
                        iter2.remove();
                }
                LoadDef loadDef = prj.getLoadDefByConsumerId(var.getId());
                if (loadDef != null)
                    prj.removeLoadDef(loadDef);
            }
            iter.remove();
        }
    }

    public Iterator variables() {
        return this.variables.iterator();
    }

    public Iterator variables(Comparator comp) {
        return this.variables.iterator(comp);
    }

    /**
     * Namespaces do not nest: no inner namespace is returned.
     */
    public NamespaceProvider lookupNs(String name) {
        return null;
    }

    /**
     * Resolves a plain name to the variable's expression form, or null when no variable has that
     * name.
     */
    public Expr lookup(String name) {
        Variable        var = getVariable(name);
        if (var != null)
            return var.getAsExpr();
        return null;
    }

    public Expr lookup(ExprName exprName) {
        return lookup(exprName.getName());
    }
}
