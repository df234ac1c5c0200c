/*
 * Declares a source of long identifiers, produced singly or as a batch of a requested count.
 */
package com.taldevik.xtask.springboot.common.util;

public interface IdUtil {

    long nextId();

    long[] nextIds(int count);

}
