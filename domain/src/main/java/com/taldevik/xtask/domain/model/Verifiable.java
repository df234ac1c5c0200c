/*
 * Validation hooks with empty default bodies; implementers override only the checks they need.
 */
package com.taldevik.xtask.domain.model;

public interface Verifiable {
    public default void verify(){

    }

    public default void verify(int size){

    }
}
