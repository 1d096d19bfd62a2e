package nodes

import app.data.ContainerNode
import app.data.ProjectXmlHandler

object NodeUtils {
    fun <T> collectAll(node: ContainerNode, type: Class<T>): ArrayList<T> = ProjectXmlHandler.collectAll(node, type)
}
