/*
 * Runs MemoryStore against the Robolectric application context, opening a new store before each
 * test and closing it after. The tests cover saves that reuse a row for the same normalized name,
 * the update and delete rules, the order find returns, and the refusals thrown as
 * IllegalArgumentException with exact messages.
 */
package com.zenretec.mymemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoryStoreTest {
    private MemoryStore store;

    @Before
    public void open() {
        store = new MemoryStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        store.close();
    }

    /**
     * Checks both the exception type and its exact text, since MainActivity shows that text
     * verbatim.
     */
    private static void assertRefused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    private static List<String> items(List<MemoryStore.Entry> entries) {
        List<String> items = new ArrayList<>();
        for (MemoryStore.Entry entry : entries) {
            items.add(entry.item);
        }
        return items;
    }

    @Test
    public void saveOfTheSameNormalizedItemKeepsItsRow() {
        // "Specs" and "eyeglasses" are expected to normalize alike, so the second save keeps the
        // first row's id but stores the new name and location.
        MemoryStore.Entry first = store.save("Specs", "on the desk");
        MemoryStore.Entry second = store.save("eyeglasses", "in the case");
        assertEquals(first.id, second.id);
        assertEquals(Arrays.asList("eyeglasses"), items(store.all()));
        assertEquals("in the case", store.get(first.id).location);
    }

    @Test
    public void updateRefusesAnotherRowsNameAndAMissingId() {
        final MemoryStore.Entry keys = store.save("keys", "in the drawer");
        final MemoryStore.Entry phone = store.save("phone", "on the desk");
        // "key" collides with the "keys" row owned by a different id.
        assertRefused("Another memory already uses that item name",
                () -> store.update(phone.id, "key", "on the desk"));
        assertRefused("This memory no longer exists",
                () -> store.update(phone.id + 1, "wallet", "in the car"));
        // Renaming a row to a variant of its own name is allowed.
        assertEquals("Keys", store.update(keys.id, "Keys", "on the hook").item);
        assertEquals(Arrays.asList("Keys", "phone"), items(store.all()));
        assertEquals("on the desk", store.get(phone.id).location);
    }

    @Test
    public void deleteRemovesTheRowOnce() {
        long id = store.save("keys", "in the drawer").id;
        assertTrue(store.delete(id));
        assertFalse(store.delete(id));
        assertNull(store.get(id));
    }

    @Test
    public void findOrdersByScoreThenRecency() throws InterruptedException {
        store.save("keys", "in the drawer");
        store.save("house keys", "by the door");
        store.save("car keys", "on the hook");
        store.save("phone", "on the desk");
        // The pause spaces the last save in time from the earlier ones. "house key" shares a
        // normalized name with "house keys" and takes over that row, so the expected order is the
        // exact "keys" first, then the newer "house key" before "car keys", while "phone" does not
        // match.
        Thread.sleep(5);
        store.save("house key", "in the bag");
        assertEquals(Arrays.asList("keys", "house key", "car keys"), items(store.find("my key")));
    }

    @Test
    public void emptyAndTooLongTextIsRefused() {
        assertRefused("Item is required", () -> store.save(" ", "in the drawer"));
        // Text that is not blank but has no usable name gets a different message than blank text.
        assertRefused("Enter an item name", () -> store.save("!!!", "in the drawer"));
        // A 2001-character location is refused.
        assertRefused("Location is too long",
                () -> store.save("keys", new String(new char[2001]).replace('\0', 'x')));
        // None of the refused saves left a row behind.
        assertTrue(store.all().isEmpty());
    }
}
