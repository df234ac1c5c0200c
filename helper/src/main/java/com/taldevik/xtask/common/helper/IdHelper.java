package com.taldevik.xtask.common.helper;

/**
 * Contract only; ID range, uniqueness and invalid counts are left to implementations.
 */
public interface IdHelper {
    /**
     * 获取下一个可用的ID
     */
    long nextId();

    /**
     * 获取N个可用的ID
     * @return ID数组
     */
    long[] nextIds(int count);
}
