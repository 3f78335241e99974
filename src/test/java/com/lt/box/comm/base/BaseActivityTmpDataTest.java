/*
 * Checks BaseActivity's static temp-data cache: the first default read for a key is stored, so a
 * later read with another default still returns it, until saveNewTmpData replaces the value.
 */
package com.lt.box.comm.base;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The follow-read start window flag lives in this cache: shown by default until a saved false. */
public class BaseActivityTmpDataTest {

    @Test
    public void firstDefaultWinsUntilAValueIsSaved() {
        String key = "tmp-data-rule";
        assertEquals(true, BaseActivity.getTmpData(key, true));
        assertEquals(true, BaseActivity.getTmpData(key, false));
        BaseActivity.saveNewTmpData(key, false);
        assertEquals(false, BaseActivity.getTmpData(key, true));
    }
}
