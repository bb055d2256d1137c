/*
 * Checks that saveTag keeps strings, ints and booleans in the preferences file named after the
 * package and stores nothing for a Long, and that missing keys read back as an empty string, 0 or
 * false.
 */
package com.renvavo.orfun

import com.renvavo.orfun.services.Utils
import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest : AppRun() {
    @Test
    fun preferencesKeepStringIntAndBooleanByKey() {
        Utils.saveTag(app, "name", "Asha")
        Utils.saveTag(app, "spins", 3)
        Utils.saveTag(app, "sound", true)
        Utils.saveTag(app, "big", 5L)
        assertEquals("Asha", Utils.getString(app, "name"))
        assertEquals(3, Utils.getInt(app, "spins"))
        assertEquals(true, Utils.getBoolean(app, "sound"))
        assertEquals("Asha", app.getSharedPreferences(app.packageName, 0).getString("name", null))
        assertEquals(false, app.getSharedPreferences(app.packageName, 0).contains("big"))
        assertEquals("", Utils.getString(app, "missing"))
        assertEquals(0, Utils.getInt(app, "missing"))
        assertEquals(false, Utils.getBoolean(app, "missing"))
    }
}
