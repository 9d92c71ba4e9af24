package app.iso.gk.databinding

import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import androidx.viewbinding.ViewBinding
import app.iso.gk.R
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each built binding finds every view it looks up, with its type, in the layout it inflates. */
@RunWith(RobolectricTestRunner::class)
class BindingLayoutsTest {
    @Test
    fun everyBuiltBindingInflatesItsLayout() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme))
        val classes = File("target/classes/app/iso/gk/databinding").list().orEmpty()
            .filter { it.endsWith("Binding.class") }
            // activity_main hosts the NavHostFragment in a <fragment> tag, which only MainActivity
            // inflates: StartProgram and the start tests cover it.
            .filter { it != "ActivityMainBinding.class" }
        assertTrue(classes.size >= 20)
        for (name in classes) {
            val type = Class.forName("app.iso.gk.databinding." + name.removeSuffix(".class"))
            val inflate = type.methods.first { it.name == "inflate" && it.parameterTypes.size == 3 }
            val binding = inflate.invoke(null, inflater, null, false) as ViewBinding
            assertTrue(name, binding.root.javaClass.name.isNotEmpty())
        }
    }
}
