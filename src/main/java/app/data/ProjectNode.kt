package app.data

/** The project's own node, the root of project.xml. */
class ProjectNode : ContainerNode()
