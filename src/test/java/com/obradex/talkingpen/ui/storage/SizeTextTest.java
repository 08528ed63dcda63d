package com.obradex.talkingpen.ui.storage;

import static org.junit.Assert.assertEquals;

import com.obradex.talkingpen.AppTestBase;
import com.obradex.talkingpen.util.MyUtil;

import org.junit.Test;

/** The sizes the storage screen shows: bytes up to 1023, then KB, MB and GB in 1024 steps, two decimals. */
public class SizeTextTest extends AppTestBase {

    @Test
    public void sizesChangeUnitAt1024AndKeepTwoDecimals() {
        assertEquals("0B", MyUtil.getSizeString(0));
        assertEquals("1023B", MyUtil.getSizeString(1023));
        assertEquals("1.00KB", MyUtil.getSizeString(1024));
        assertEquals("1.50KB", MyUtil.getSizeString(1536));
        assertEquals("1.00MB", MyUtil.getSizeString(1024L * 1024));
        assertEquals("19.59MB", MyUtil.getSizeString(20064L * 1024));
        assertEquals("1.00GB", MyUtil.getSizeString(1024L * 1024 * 1024));
        // A pen card past 2 GiB (its KiB times 1024) keeps its size.
        assertEquals("3.98GB", MyUtil.getSizeString((4194304L - 20064) * 1024));
        assertEquals("64.00GB", MyUtil.getSizeString(64L * 1024 * 1024 * 1024));
    }
}
