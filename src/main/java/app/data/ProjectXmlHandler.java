/*
 * A SAX handler that builds a container tree from a project XML file and, in a separate types
 * pass, fills a ProjectDefinition with types and properties. The containerPass and typesPass flags
 * pick which branch each callback takes; parseFile sets up a container pass and returns the root
 * node. Nested Container elements are tracked on containerStack, with currentContainer as its top.
 * When definition is set, containers get matching type descriptors, and properties named in the
 * definition become typed Property objects while the rest become attributes. Containers come from
 * the supplied factory, with this handler's own createContainer as the fallback.
 */
package app.data;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class ProjectXmlHandler extends DefaultHandler implements ContainerFactory {

    /**
     * startDocument and endDocument test containerPass before typesPass, so with both flags set
     * only the container branch runs there.
     */
    public boolean containerPass;
    public boolean typesPass;
    /**
     * Holds the open Container elements with the root at the bottom; it is created in
     * startDocument and cleared in endDocument of a container pass.
     */
    public Stack<ContainerNode> containerStack;
    /**
     * The top-level Type being read; it is null outside a Type element, which is how a nested Type
     * is recognised as a sub type.
     */
    public TypeDescriptor currentType;
    /**
     * Set while a nested Type is open, so the closing tag can tell the end of a sub type from the
     * end of the top-level type.
     */
    public TypeDescriptor currentSubType;
    public ArrayList<TypeDescriptor> subTypes;
    public ArrayList<Property> subProperties;

    public ContainerNode rootContainer;
    public ContainerNode currentContainer;
    /**
     * Read during the container pass to look up types and properties; a types pass fills it from
     * typeList and definitionProperties.
     */
    public ProjectDefinition definition;
    public ArrayList<TypeDescriptor> typeList;
    public ArrayList<Property> definitionProperties;
    /**
     * Asked first for each container; a null result falls back to this handler's createContainer.
     */
    public ContainerFactory factory;

    public ProjectXmlHandler(ContainerFactory factory) {
        this.factory = factory;
    }

    /**
     * A depth-first preorder walk that adds the node and each descendant that is an instance of
     * clazz; a null node adds nothing.
     */
    public static <T> void collectInto(final ContainerNode node, final ArrayList<T> found, final Class<T> clazz) {
        if (node != null) {
            if (clazz.isInstance(node)) {
                found.add(clazz.cast(node));
            }
            ArrayList<ContainerNode> children = node.children;
            if (children != null && children.size() > 0) {
                Iterator<ContainerNode> it = children.iterator();
                while (it.hasNext()) {
                    collectInto(it.next(), found, clazz);
                }
            }
        }
    }

    public static <T> ArrayList<T> collectAll(final ContainerNode node, final Class<T> clazz) {
        ArrayList<T> found = new ArrayList<>();
        collectInto(node, found, clazz);
        return found;
    }

    /**
     * Builds a MediaProperty when Type is DropZone and a plain Property otherwise; of all the
     * attributes, only Name is stored on the result.
     */
    public static Property parseProperty(final Attributes attr) {
        Property p;
        HashMap validity = new HashMap();
        final String type = attr.getValue("Type");
        if (type != null && type.equals("DropZone")) {
            p = new MediaProperty();
        } else {
            p = new Property();
        }

        for (int i = 0; i < attr.getLength(); i++) {
            final String lName = attr.getLocalName(i);
            final String value = attr.getValue(i);
            if (lName.equals("Name")) {
                p.name = value;
            } else if (lName.equals("Title") || lName.equals("Description")) {
                // Unused attributes.
            } else if (lName.equals("Type")) {
                if (value.equals("String")) {
                } else if (value.equals("DropZone")) {
                } else if (value.equals("Boolean")) {
                } else if (value.equals("Integer")) {
                } else if (value.equals("Color")) {
                } else if (value.equals("Text")) {
                } else if (value.equals("Target")) {
                } else if (value.equals("Information")) {
                } else if (value.equals("SingleSelection")) {
                } else if (value.equals("Password")) {
                }
            } else if (lName.equals("DefaultValue")) {
            } else if (lName.equals("MinLength") || lName.equals("MaxLength") || lName.equals("Regex") || lName.equals("Filter") || lName.equals("Text")) {
                validity.put(lName, value);
            } else if (lName.equals("Target")) {
            }
        }
        return p;
    }

    @Nullable
    public final ContainerNode parseFile(File file) {
        // A missing file returns null without touching the handler's state.
        if (!file.exists()) {
            return null;
        }
        // Selects the container branch of every callback and clears any root left from an earlier
        // parse.
        typesPass = false;
        containerPass = true;
        rootContainer = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Element names are read from localName, which the parser fills only with namespaces on.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader reader = sp.getXMLReader();
            reader.setContentHandler(this);
            // External entities resolve to empty input.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            try (InputStream istream = new FileInputStream(file)) {
                InputSource src = new InputSource(istream);
                reader.parse(src);
            }
        } catch (ParserConfigurationException e) {
            Log.e("SAX XML", "sax parse error", e);
        } catch (SAXException e) {
            Log.e("SAX XML", "sax error", e);
        } catch (IOException e) {
            Log.e("SAX XML", "sax parse io error", e);
        }
        // Errors are logged rather than thrown, so after a failure this is the partial tree built
        // so far, or null if no Container was opened.
        return rootContainer;
    }

    @Override
    public final void endDocument() {
        // In a container pass only the parse stack is dropped; the tree stays reachable through
        // rootContainer.
        if (containerPass) {
            currentContainer = null;
            containerStack = null;
        } else if (typesPass) {
            final ArrayList<TypeDescriptor> allTypes = typeList;
            // Replaces each type's sub-type placeholders with the top-level descriptor of the same
            // name, so sub types share one object, and names with no top-level match are dropped.
            // Example: Folder with sub types Page and X, where only Folder and Page are top-level,
            // ends with children [Page].
            for (TypeDescriptor type : allTypes) {
                if (type.children != null) {
                    ArrayList<TypeDescriptor> matches = new ArrayList();
                    for (TypeDescriptor child : type.children) {
                        // Search for the type descriptor for this type.
                        for (TypeDescriptor candidate : allTypes) {
                            if (child.name.equals(candidate.name)) {
                                matches.add(candidate);
                                break;
                            }
                        }
                    }
                    type.children = matches.toArray(new TypeDescriptor[0]);
                }
            }
            // The arrays are assigned only when the lists are non-empty, so an empty list leaves
            // the existing definition field unchanged.
            if (definitionProperties.size() > 0) {
                definition.properties = definitionProperties.toArray(new Property[0]);
            }
            if (typeList.size() > 0) {
                definition.types = typeList.toArray(new TypeDescriptor[0]);
            }
            definitionProperties = null;
            typeList = null;
        }
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        if (localName.equals("Container")) {
            // Hidden containers are popped too, since startElement pushes every Container; this
            // keeps push and pop balanced.
            containerStack.pop();
            currentContainer = !containerStack.empty() ? containerStack.peek() : null;
        } else if (localName.equals("Type")) {
            // A null currentSubType means the top-level Type is closing, so its collected sub
            // types become its children and the per-type lists reset.
            if (currentSubType == null) {
                if (subTypes.size() > 0) {
                    currentType.children = subTypes.toArray(new TypeDescriptor[0]);
                }
                subTypes = null;
                subProperties = null;
                currentType = null;
            } else {
                currentSubType = null;
            }
        }
    }

    @Override
    public final ContainerNode createContainer(@NonNull final String tagName) {
        if (tagName.equals("Project")) {
            return new ProjectNode();
        } else {
            return new ContainerNode();
        }
    }

    @Override
    public final void startDocument() {
        if (containerPass) {
            containerStack = new Stack();
            currentContainer = null;
        } else if (typesPass) {
            // The types pass starts with fresh lists, which endDocument turns into arrays on the
            // definition.
            definitionProperties = new ArrayList();
            typeList = new ArrayList();
        }
    }

    @Override
    public final void startElement(final String uri, final String localName, final String name, final Attributes attr) {
        ContainerNode c;

        if (localName.equals("Container")) {
            final String type = attr.getValue("Type");

            // The Type attribute selects both the node class and its type descriptor.
            c = this.factory.createContainer(type);
            if (c == null) c = this.createContainer(type);

            // Uses the definition's descriptor with the same name, so all containers of one type
            // share it; otherwise a bare descriptor holding only the name is made.
            final ProjectDefinition d = this.definition;
            if (d != null && d.types != null) {
                final TypeDescriptor[] tds = d.types;
                for (TypeDescriptor td : tds) {
                    if (td.name.equals(type)) {
                        c.typeDescriptor = td;
                        break;
                    }
                }
            }
            if (c.typeDescriptor == null) {
                TypeDescriptor td = new TypeDescriptor();
                td.name = type;
                c.typeDescriptor = td;
            }
            // Only Id, IsHidden and Title change the node, and IsHidden is true only for the exact
            // value 1.
            for (int i = 0; i < attr.getLength(); i++) {
                final String lName = attr.getLocalName(i);
                final String value = attr.getValue(i);
                if (lName.equals("Type")) {
                } else if (lName.equals("Id")) {
                    c.nodeId = value;
                } else if (lName.equals("IdDB")) {
                    int intValue = Integer.parseInt(value);
                } else if (lName.equals("Version")) {
                    double dValue = Double.parseDouble(value);
                } else if (lName.equals("IsHidden")) {
                    c.hidden = value != null && value.equals("1");
                } else if(lName.equals("Title")) {
                    c.setTitle(value);
                }
            }
            final ContainerNode currC = this.currentContainer;
            // The first Container finds no parent on the stack and becomes the root even if
            // hidden; later nodes join their parent only when not hidden, but a hidden node is
            // still pushed, so its descendants attach to it and stay out of the root's tree.
            if (currC == null) {
                this.rootContainer = c;
            } else if (!c.hidden) {
                currC.children.add(c);
                c.parent = this.currentContainer;
            }
            this.containerStack.push(c);
            this.currentContainer = c;
        } else if (localName.equals("Property")) {
            // In a types pass, a Property inside a Type goes to subProperties, and one outside any
            // Type goes to definitionProperties.
            if (typesPass) {
                if (currentType != null) {
                    subProperties.add(parseProperty(attr));
                } else {
                    definitionProperties.add(parseProperty(attr));
                }
            } else if (containerPass) {
                final String propName = attr.getValue("Name");
                final String propValue = attr.getValue("Value");
                final ProjectDefinition d = this.definition;
                // Without a definition, every property is kept as a plain name/value Property.
                if (d == null) {
                    Property p = new Property();
                    p.name = propName;
                    p.value = propValue;
                    this.currentContainer.properties.add(p);
                } else {
                    final Property[] ps = d.properties != null ? d.properties : new Property[0];
                    boolean namedProp = false;
                    // The loop does not stop at a match, so a name defined twice adds two
                    // properties; a name not in the definition is stored as an attribute instead,
                    // which fires a change event.
                    for (Property dp : ps) {
                        if (dp.name.equals(propName)) {
                            Property p;
                            if (dp instanceof MediaProperty) {
                                p = new MediaProperty();
                            } else {
                                p = new Property();
                            }
                            p.name = propName;
                            p.value = propValue;

                            // A media entry without a value keeps it null and reads nothing more.
                            if (p instanceof MediaProperty && propValue != null) {
                                MediaProperty mp = (MediaProperty) p;
                                // Lowercasing with a fixed locale makes the result independent of
                                // the device's default locale.
                                mp.value = propValue.toLowerCase(Locale.GERMANY);
                                mp.mediaType = attr.getValue("MediaType");
                                final String size = attr.getValue("Size");
                                if (size != null) {
                                    int s = Integer.parseInt(size);
                                }
                                final String length = attr.getValue("Length");
                                if (length != null) {
                                    int s = Integer.parseInt(length);
                                }
                                final String width = attr.getValue("Width");
                                if (width != null) {
                                    // Width and Height are copied onto the property; absent ones
                                    // stay 0.
                                    mp.width = Integer.parseInt(width);
                                }
                                final String height = attr.getValue("Height");
                                if (height != null) {
                                    mp.height = Integer.parseInt(height);
                                }
                            }
                            namedProp = true;
                            this.currentContainer.properties.add(p);
                        }
                    }
                    if (!namedProp) this.currentContainer.setAttribute(propName, propValue);
                }
            }
        } else if (localName.equals("Type")) {
            // Type elements nest one level deep: one opened with no currentType is top-level and
            // added to typeList, and one opened inside it is a sub-type placeholder holding only a
            // name.
            if (currentType == null) {
                subTypes = new ArrayList<TypeDescriptor>();
                subProperties = new ArrayList<Property>();
                this.currentType = new TypeDescriptor();
                this.typeList.add(currentType);

                this.currentType.name = attr.getValue("Name");
            } else {
                // sub type
                TypeDescriptor currSubType = new TypeDescriptor();
                this.currentSubType = currSubType;
                this.subTypes.add(currSubType);
                this.currentSubType.name = attr.getValue("Name");
            }
        }
    }
}
