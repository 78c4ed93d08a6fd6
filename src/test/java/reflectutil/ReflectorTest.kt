/*
 * Creates a HashSet by class name through the test's class loader and checks that its Reflector
 * finds and invokes the inherited toString, giving "[]".
 */
package reflectutil

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReflectorTest {
    @Test
    fun findsAPublicMethodTheClassInherits() {
        val set = Reflector.ReflectorFactory.createWithLoader("java.util.HashSet", javaClass.classLoader).newInstance()
        assertEquals("[]", set.findMethod("toString").invoke())
    }
}
