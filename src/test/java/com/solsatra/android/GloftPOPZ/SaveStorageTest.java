/*
 * Exercises SaveStorage on Robolectric's application files directory. A store is opened with or
 * without create, and getValue returns its record count. saveNext appends a 512-byte block into a
 * side file named after the store with "_" and the record number, saveValue overwrites slot 1, and
 * loadSlot reads a block back. Each test uses its own store name, and the context is set before
 * each one because the store's files are looked up through ResourceLoader.
 */
package com.solsatra.android.GloftPOPZ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveStorageTest {
    private Context context;

    @Before
    public void setContext() {
        // SaveStorage finds its files through ResourceLoader, so it must have the application
        // context before any open.
        context = RuntimeEnvironment.getApplication();
        ResourceLoader.setContext(context);
    }

    private static byte[] block(int fill) {
        byte[] b = new byte[512];
        java.util.Arrays.fill(b, (byte) fill);
        return b;
    }

    @Test
    public void openWithoutCreateRefusesAMissingStoreAndWithCreateMakesOneHoldingZero() throws Exception {
        try {
            SaveStorage.open("a/b", false);
            fail("a missing store opened without create");
        } catch (Exception e) {
            // The refusal is thrown as MenuScreen, not as a plain IOException.
            assertTrue(e instanceof MenuScreen);
        }
        // The name "a/b" is stored as the file "aSb", and the refused open must not have created
        // it.
        assertFalse(new File(context.getFilesDir(), "aSb").exists());
        SaveStorage store = SaveStorage.open("a/b", true);
        assertEquals(0, store.getValue());
        SaveStorage.open("a/b", false);
    }

    @Test
    public void saveNextCountsRecordsAndLoadSlotReadsBackTheBlock() throws Exception {
        SaveStorage store = SaveStorage.open("save", true);
        assertEquals(1, store.saveNext(block(7), 0));
        assertEquals(1, store.getValue());
        File side = new File(context.getFilesDir(), "save_1");
        // The 517 bytes of the side file are 1 + 4 + 512, around the block itself.
        assertEquals(1 + 4 + 512, side.length());
        byte[] read = new byte[512];
        // Slot index 3 still returns the 512 bytes of the only record.
        assertEquals(512, store.loadSlot(3, read, 0));
        assertArrayEquals(block(7), read);
        assertEquals(2, store.saveNext(block(8), 0));
        assertEquals(2, SaveStorage.open("save", false).getValue());
        // A failed write reports 0 and keeps the count.
        assertEquals(0, store.saveNext(new byte[10], 0));
        assertEquals(2, store.getValue());
    }

    @Test
    public void saveValueOverwritesSlotOneOnlyOnceARecordExists() throws Exception {
        SaveStorage store = SaveStorage.open("opts", true);
        store.saveValue(1, block(5));
        // Before any record exists, saveValue writes no side file.
        assertFalse(new File(context.getFilesDir(), "opts_1").exists());
        store.saveNext(block(1), 0);
        store.saveValue(1, block(9));
        byte[] read = new byte[512];
        store.loadSlot(1, read, 0);
        assertArrayEquals(block(9), read);
        assertEquals(1, store.getValue());
    }

    @Test(expected = DataException.class)
    public void getValueThrowsDataExceptionWhenTheStoreIsGone() throws Exception {
        SaveStorage store = SaveStorage.open("gone", true);
        // Deleting the main file under an open store makes the next count read fail with
        // DataException.
        assertTrue(new File(context.getFilesDir(), "gone").delete());
        store.getValue();
    }
}
