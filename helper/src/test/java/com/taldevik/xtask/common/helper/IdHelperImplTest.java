/*
 * Checks IdHelperImpl's ordering of ids and its handling of the count argument.
 */
package com.taldevik.xtask.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IdHelperImplTest {
    private final IdHelper idHelper = new IdHelperImpl();

    @Test
    void idsAreDistinctAndIncreasing() {
        long last = idHelper.nextId();
        // Drawing 5000 ids in a loop puts many in the same millisecond, which exercises the last +
        // 1 step; each id must still exceed the one before.
        long[] ids = idHelper.nextIds(5000);
        assertEquals(5000, ids.length);
        for (long id : ids) {
            assertTrue(id > last);
            last = id;
        }
        assertTrue(idHelper.nextId() > last);
        // A count of zero gives an empty array, not an error.
        assertEquals(0, idHelper.nextIds(0).length);
    }

    @Test
    void negativeCountIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> idHelper.nextIds(-1));
    }
}
