/*
 * Field d of a licence accepts either a single string or a list, and both decode to a list.
 */
package com.example.uwisviewer.license

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class StringOrStringListSerializerTest {

    @Test
    fun licenceDevicesReadFromStringOrList() {
        fun d(v: String) = Json.decodeFromString(LicenseManager.License.serializer(),
            "{\"id\":\"1\",\"p\":\"P\",\"iat\":1,\"exp\":2,\"u\":\"u\",\"d\":$v,\"f\":[],\"sig\":\"s\"}").d
        assertEquals(listOf("ab12"), d("\"ab12\""))
        assertEquals(listOf("ab12", "cd34"), d("[\"ab12\",\"cd34\"]"))
    }
}
