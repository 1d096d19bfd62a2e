/*
 * Holds the type descriptors and definition-level properties collected by the types pass.
 */
package app.data;

public final class ProjectDefinition {

    public TypeDescriptor[] types;
    public Property[] properties;
}
