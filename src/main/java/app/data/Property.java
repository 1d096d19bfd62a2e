/*
 * A named string value; clone instantiates the runtime class, so subclasses keep their type, and
 * it returns null if that fails.
 */
package app.data;

public class Property {

    public String name;
    public String value;

    @Override
    public Property clone() {
        Property c;
        try {
            c = (Property) this.getClass().newInstance();
        } catch (Exception e) {
            return null;
        }
        c.name = this.name;
        c.value = this.value;
        return c;
    }
}
