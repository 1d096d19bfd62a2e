package app.data

import org.junit.Assert.assertTrue
import org.junit.Test

class ContainerNodeTest {
    @Test
    fun aCloneKeepsTheHiddenFlagOfEachNode() {
        val node = ContainerNode().apply { hidden = true }
        node.children.add(ContainerNode().apply { hidden = true })
        val copy = node.clone()
        assertTrue(copy.hidden)
        assertTrue(copy.children.single().hidden)
    }
}
