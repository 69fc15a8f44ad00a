/*
 * A Robolectric test that parses one nested JSON string with JsonMapHelper and checks the result's
 * shape: objects become HashMaps, arrays ArrayLists, booleans Boolean and numbers Integer.
 */
package com.example.aigxsoundengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class JsonMapHelperTest {

    @Test
    public void nestedObjectsAndArraysBecomeMapsAndLists() {
        HashMap map = JsonMapHelper.parseJSONString(
                "{\"action\":\"flash\",\"param\":{\"list\":[{\"mic\":true},[1,null]],\"stage\":null,\"raise\":false}}");
        assertEquals("flash", map.get("action"));
        HashMap param = (HashMap) map.get("param");
        // The key is present and its value is a real Java null, not dropped.
        assertTrue(param.containsKey("stage"));
        assertNull(param.get("stage"));
        assertEquals(Boolean.FALSE, param.get("raise"));
        ArrayList list = (ArrayList) param.get("list");
        assertEquals(Boolean.TRUE, ((HashMap) list.get(0)).get("mic"));
        // List equality compares elements in order, so this holds only for Integer 1 followed by a
        // true null.
        assertEquals(Arrays.asList(1, null), list.get(1));
    }
}
