/*
 * Inflates view bindings under Theme_Maggio so that themed attributes resolve, then checks that
 * the fields of each binding are real views of its layout. The first test looks at the launch
 * screen binding directly. The second finds every class ending in Binding in that binding's
 * package by listing the compiled class directory. For each one it calls the static inflate,
 * checks every instance field against the root's view tree, and checks that bind on that root
 * gives back a binding with the same root.
 */
package fi.selbenix.maggio.library.standalone

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import fi.selbenix.maggio.library.standalone.databinding.MActivityLaunchBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    private val inflater =
        LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Maggio))

    @Test
    fun launchScreenBindingFindsItsViews() {
        val binding = MActivityLaunchBinding.inflate(inflater)
        // Both views must be direct children of the root, not nested deeper.
        assertSame(binding.root, binding.launchActivityProgressBar.parent)
        assertSame(binding.root, binding.launchActivityConnectionError.parent)
        // The launch reports its steps 1..7 as the bar's progress.
        assertEquals(7, binding.launchActivityProgressBar.max)
    }

    /** Each binding inflates its own layout and bind() finds every view it binds there. */
    @Test
    fun everyBindingFindsAllItsViewsInItsLayout() {
        val pkg = MActivityLaunchBinding::class.java.`package`!!.name
        // This works only when the classes are loaded from a directory on disk, since the resource
        // URL is turned into a File and listed.
        val dir = File(MActivityLaunchBinding::class.java.classLoader!!.getResource(pkg.replace('.', '/'))!!.toURI())
        val bindings = dir.list()!!.filter { it.endsWith("Binding.class") }.map { Class.forName("$pkg.${it.removeSuffix(".class")}") }
        // A lower bound on the bindings found, so an empty or partial directory listing fails
        // instead of passing with nothing checked.
        assertTrue(bindings.size >= 33)
        for (binding in bindings) {
            val instance = binding.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
            val root = binding.getMethod("getRoot").invoke(instance) as View
            for (field in binding.fields.filter { !Modifier.isStatic(it.modifiers) }) {
                val view = field.get(instance)
                assertNotNull("${binding.simpleName}.${field.name}", view)
                if (view is View) {
                    // A field passes if it is the root itself or the view that findViewById
                    // returns for its id. If another view in the layout shares that id and is
                    // found first, the check fails.
                    assertTrue("${binding.simpleName}.${field.name}", view === root || root.findViewById<View>(view.id) === view)
                }
            }
            // bind is static and takes the root. The root of the binding it returns must be that
            // very same view object.
            assertSame(binding.simpleName, root, binding.getMethod("bind", View::class.java).invoke(null, root).let {
                binding.getMethod("getRoot").invoke(it)
            })
        }
    }
}
