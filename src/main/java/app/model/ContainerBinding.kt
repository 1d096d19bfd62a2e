package app.model

/**
 * The busy token: while the model holds one, the busy overlay shows.
 */
class ContainerBinding(val owner: Any?)
