/*
 * A named type whose children array holds its sub types, resolved by name.
 */
package app.data;

public final class TypeDescriptor {

    public String name;
    public TypeDescriptor[] children;
}
