package com.gardeza.countit.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardeza.commons.objects.Item;
import com.gardeza.countit.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class BackupUtilsTest extends AppTestCase {

    @Test
    public void plainJsonOfTheFirstFormatStillLoads() {
        String v1 = "{\"counters\":[{\"title\":\"Old\",\"current\":4.0,\"hasLimit\":true,\"limit\":9.0}],"
                + "\"version\":\"12\",\"timestamp\":\"Mar 10, 2024 10:37:12 AM\"}";
        List<Item> items = BackupUtils.loadBackupV2(v1, RuntimeEnvironment.getApplication());
        assertEquals(1, items.size());
        assertEquals("Old", items.get(0).title);
        assertEquals(4, items.get(0).current, 0);
        assertTrue(items.get(0).hasLimit && items.get(0).limit == 9);
        // a blank file holds no backup
        assertNull(BackupUtils.loadBackupV2(" ", RuntimeEnvironment.getApplication()));
    }
}
