package com.taldevik.xtask.common.helper;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Ids are the current time in milliseconds times 1000, plus one for each id already taken in that
 * millisecond. They only grow within a process, and a restart starts above the ids of earlier runs
 * unless those ran more than 1000 ids a millisecond ahead of the clock.
 */
@Component
public class IdHelperImpl implements IdHelper {
    private final AtomicLong lastId = new AtomicLong();

    @Override
    public long nextId() {
        return lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
    }

    @Override
    public long[] nextIds(int count) {
        if (count < 0) {
            throw new IllegalArgumentException(String.format("ID数量[%d]不能为负数", count));
        }
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId();
        }
        return ids;
    }
}
