package app.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Tree node holding attributes and properties. Changes are reported through ObservableBase.
 */
public class ContainerNode extends ObservableBase {

    public String nodeId;
    public String title;
    public TypeDescriptor typeDescriptor;
    public ArrayList<Property> properties;
    public final HashMap attributes;
    public ContainerNode parent;
    public final ArrayList<ContainerNode> children;
    public boolean hidden;

    public ContainerNode() {
        attributes = new HashMap();
        children = new ArrayList();
        properties = new ArrayList();
    }

    @Override
    public final ContainerNode clone() {
        ContainerNode c;
        try {
            c = (ContainerNode) this.getClass().newInstance();
        } catch (Exception e) {
            return null;
        }

        c.nodeId = this.nodeId;
        // This fires a title event on the copy, which has no listeners yet.
        c.setTitle(this.title);
        c.typeDescriptor = this.typeDescriptor;
        c.parent = this.parent;
        c.hidden = this.hidden;

        // A null or empty list leaves the empty list from the constructor in place.
        if (this.properties != null && this.properties.size() > 0) {
            ArrayList<Property> arl = new ArrayList<Property>();
            Iterator<Property> it = this.properties.iterator();
            while (it.hasNext()) {
                Property p = it.next();
                arl.add(p.clone());
            }
            c.properties = arl;
        }
        // Properties are copied first, so setAttribute skips any attribute whose value equals a
        // same-named property. getAttribute still returns that value through the property.
        HashMap hm = this.attributes;
        Iterator it2 = hm.keySet().iterator();
        while (it2.hasNext()) {
            String attr = (String) it2.next();
            c.setAttribute(attr, (String) hm.get(attr));
        }

        ArrayList<ContainerNode> arl2 = this.children;
        if (arl2 != null) {
            Iterator<ContainerNode> it3 = arl2.iterator();
            while (it3.hasNext()) {
                ContainerNode cn = it3.next();
                ContainerNode ccn = cn.clone();
                ccn.parent = c;
                c.children.add(ccn);
            }
        }
        return c;
    }

    /**
     * Attributes take precedence over properties. The first property with a matching name wins,
     * and null means neither exists.
     */
    public final String getAttribute(final String key) {
        HashMap hm = this.attributes;
        if (hm.containsKey(key)) {
            return (String) hm.get(key);
        }
        ArrayList<Property> props = this.properties;
        Iterator<Property> pi = props.iterator();
        while (pi.hasNext()) {
            Property p = pi.next();
            if (p.name.equals(key)) {
                return p.value;
            }
        }
        return null;
    }

    /**
     * No event fires when the value is unchanged. A null value removes the key.
     */
    public final void setAttribute(final String key, final String value) {
        String old = getAttribute(key);
        if (old == null && value == null) return;
        if (old != null && old.equals(value)) return;

        if (value == null) this.attributes.remove(key);
        else this.attributes.put(key, value);

        fireChange(old, value, key);
    }

    public final void setTitle(final String title) {
        // The comparison is by reference, so an equal but distinct string still fires. The event
        // carries null for both values, and listeners must read title.
        if (title != this.title) {
            this.title = title;
            fireChange(null, null, "title");
        }
    }
}
