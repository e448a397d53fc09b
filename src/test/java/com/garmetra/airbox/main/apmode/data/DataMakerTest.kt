/*
 * Checks the JSON envelope DataMaker builds and reads. create and createWithoutNull wrap a payload
 * in an object that holds the customer name, the MAC and a cmd array: the first element carries
 * the command id and the second carries the payload sections. Replies go the other way: parser
 * maps the second cmd element onto a data class, and parserResult reads its cmd_result. The last
 * test feeds a LAN search reply through SearchParser.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataMakerTest {

    @Test
    fun buildsGetAndSetEnvelopesAndReadsReplies() {
        // A get envelope for LoginData carries a basic section in cmd[1] even when no field of it
        // is set.
        val get = JsonParser.parseString(DataMaker.create("GARMETRA", "AA:BB", "get", LoginData())).asJsonObject
        assertEquals("GARMETRA", get["customer.name"].asString)
        assertEquals("AA:BB", get["mac"].asString)
        assertEquals("get", get["cmd"].asJsonArray[0].asJsonObject["id"].asString)
        assertTrue(get["cmd"].asJsonArray[1].asJsonObject.has("basic"))

        val change = ChangeDefaultData().apply { setDevName("Box") }
        val set = JsonParser.parseString(DataMaker.create("GARMETRA", "AA:BB", "set", change)).asJsonObject
        val basic = set["cmd"].asJsonArray[1].asJsonObject["basic"].asJsonObject
        assertEquals("set", set["cmd"].asJsonArray[0].asJsonObject["id"].asString)
        assertEquals("Box", basic["name"].asString)
        // create keeps unset fields as JSON null, so a set built this way sends password as null
        // rather than leaving it out.
        assertTrue(basic["password"].isJsonNull)
        change.setPassword("pw")
        val withoutNull = JsonParser.parseString(DataMaker.createWithoutNull("GARMETRA", "AA:BB", "set", change)).asJsonObject
        // With the password set and createWithoutNull, the envelope holds an encoded form and not
        // the text given to setPassword.
        assertEquals("cHc=", withoutNull["cmd"].asJsonArray[1].asJsonObject["basic"].asJsonObject["password"].asString)

        // The second cmd element holds the sections and cmd_result; the key name.maxlen maps onto
        // nNameMaxLen.
        val reply = """{"cmd":[{"id":"get"},{"basic":{"name":"Box","name.maxlen":120},"cmd_result":0}]}"""
        val login = DataMaker.parser(reply, LoginData::class.java) as LoginData
        assertEquals("Box", login.objBasic.strName)
        assertEquals(120, login.objBasic.nNameMaxLen)
        // parserResult gives cmd_result. It gives -99 both when the reply has no second cmd
        // element and when the text is not JSON, and parser returns null in the first case.
        assertEquals(0, DataMaker.parserResult(reply))
        assertEquals(-99, DataMaker.parserResult("""{"cmd":[{"id":"get"}]}"""))
        assertEquals(-99, DataMaker.parserResult("not json"))
        assertNull(DataMaker.parser("""{"cmd":[{"id":"get"}]}""", LoginData::class.java))
    }

    @Test
    fun nestedReplyClassesKeepTheirDefaultsWhenKeysAreMissing() {
        // Keys missing from a section leave the class defaults in place: empty strings, and -1 for
        // uploadEnable, rather than zero or null.
        val login = DataMaker.parser("""{"cmd":[{"id":"get"},{"basic":{"name":"Box"},"status":{}}]}""",
            LoginData::class.java) as LoginData
        assertEquals("", login.objBasic.strFWVer)
        assertEquals(-1, login.objBasic.uploadEnable)
        assertEquals("", login.objBasic.strMac)

        // -1 = no result yet; 0 would read as success
        val wifi = DataMaker.parser("""{"cmd":[{"id":"set"},{"network":{}}]}""",
            APModeWiFiResultData::class.java) as APModeWiFiResultData
        assertEquals(-1, wifi.objNetwork.nResult)

        // An empty network section still yields an empty list, so callers can iterate aryData
        // without a null check.
        val survey = DataMaker.parser("""{"cmd":[{"id":"get"},{"network":{}}]}""",
            SiteSurveyData::class.java) as SiteSurveyData
        assertTrue(survey.objNetwork.aryData.isEmpty())
    }

    @Test
    fun lanSearchKeepsOnlyEntriesWithAProtocolVersion() {
        // The second entry has no protocolver and is dropped. The first keeps its MAC, and its
        // port gives a non-zero web port.
        val found = SearchParser().parser(
            """{"search":[{"protocolver":"40001","vendor":"GARMETRA","mac":"aa:bb","port":80},{"vendor":"OTHER"}]}""")
        assertEquals(listOf("aa:bb"), found.map { it.getStrMAC() })
        assertFalse(found[0].getNWebPort() == 0)
    }
}
