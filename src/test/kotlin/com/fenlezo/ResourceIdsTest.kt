/*
 * Reads every static field of seven R classes by reflection and checks that
 * Resources.getResourceName turns its id back into "com.fenlezo:type/name" for that same field,
 * then checks how many fields were seen.
 */
package com.fenlezo

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ids that the given R.java hands out are the ids of the compiled resource table. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun everyIdOfRJavaNamesTheSameResourceInTheTable() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        val types = listOf(R.string::class.java, R.drawable::class.java, R.mipmap::class.java, R.layout::class.java,
            R.id::class.java, R.xml::class.java, R.style::class.java)
        var checked = 0
        for (type in types) {
            for (field in type.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) }) {
                val id = field.getInt(null)
                // Style resource names hold dots where the field names hold underscores, so a
                // field Theme_X is compared with the name Theme.X.
                val name = if (type == R.style::class.java) field.name.replace('_', '.') else field.name
                assertEquals("${type.simpleName}/${field.name}", "com.fenlezo:${type.simpleName}/$name", res.getResourceName(id))
                checked++
            }
        }
        // Adding or removing a resource of these seven types changes this count.
        assertEquals(39, checked)
    }
}
