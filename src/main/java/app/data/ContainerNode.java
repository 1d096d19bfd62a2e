/*
 * A project tree node whose lookups check attributes before properties and whose changes reach
 * listeners through ObservableBase. clone copies the whole subtree, pointing copied children at
 * their copied parent, while the top copy keeps the original's parent.
 */
package app.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContainerNode extends ObservableBase {

    public String nodeId;
    public String title;
    public TypeDescriptor typeDescriptor;
    public ArrayList<Property> properties;
    public final HashMap<String, String> attributes;
    public ContainerNode parent;
    public final ArrayList<ContainerNode> children;
    public boolean hidden;

    public ContainerNode() {
        attributes = new HashMap<>();
        children = new ArrayList<>();
        properties = new ArrayList<>();
    }

    @Override
    public final ContainerNode clone() {
        ContainerNode c;
        try {
            // Uses the runtime class so subclasses keep their type; without an accessible
            // no-argument constructor clone returns null.
            c = (ContainerNode) this.getClass().newInstance();
        } catch (Exception e) {
            return null;
        }

        c.nodeId = this.nodeId;
        c.setTitle(this.title);
        c.typeDescriptor = this.typeDescriptor;
        c.parent = this.parent;
        c.hidden = this.hidden;

        // Properties are copied first because setAttribute then skips a key whose value equals a
        // copied property, e.g. a property and an attribute both color=red leave only the property
        // on the copy.
        if (this.properties != null && this.properties.size() > 0) {
            ArrayList<Property> propertyCopies = new ArrayList<Property>();
            Iterator<Property> propertyIterator = this.properties.iterator();
            while (propertyIterator.hasNext()) {
                Property p = propertyIterator.next();
                propertyCopies.add(p.clone());
            }
            c.properties = propertyCopies;
        }
        Iterator<String> keyIterator = this.attributes.keySet().iterator();
        while (keyIterator.hasNext()) {
            String attr = keyIterator.next();
            c.setAttribute(attr, this.attributes.get(attr));
        }

        if (this.children != null) {
            Iterator<ContainerNode> childIterator = this.children.iterator();
            while (childIterator.hasNext()) {
                ContainerNode child = childIterator.next();
                ContainerNode childCopy = child.clone();
                childCopy.parent = c;
                c.children.add(childCopy);
            }
        }
        return c;
    }

    /**
     * Attributes hide properties of the same name; otherwise the first matching property wins, and
     * null means neither has the key.
     */
    public final String getAttribute(final String key) {
        if (this.attributes.containsKey(key)) {
            return this.attributes.get(key);
        }
        Iterator<Property> propertyIterator = this.properties.iterator();
        while (propertyIterator.hasNext()) {
            Property p = propertyIterator.next();
            if (p.name.equals(key)) {
                return p.value;
            }
        }
        return null;
    }

    /**
     * Null removes the key; nothing fires if getAttribute already returns the same value, property
     * values included.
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
        // Compares references, so an equal but distinct string still fires; the event carries
        // nulls, so listeners read title from the node.
        if (title != this.title) {
            this.title = title;
            fireChange(null, null, "title");
        }
    }
}
