/*
 * Covers the contact card and NFC paths of BiometricsManager against the device set up by
 * StandIns. It tests opening and closing the reader, reading and writing card bytes, raw APDU
 * commands, insert and removal notices, and the eKTP NFC read with its status updates. SW_90 and
 * SW_00 are the status bytes 90 00, which ISO 7816 uses for success.
 */
package com.zalrafen.biometrics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.zalrafen.biometrics.Biometrics.CloseReasonCode;
import com.zalrafen.biometrics.Biometrics.ResultCode;

import org.junit.Test;

import java.util.List;

public class CardTest extends StandInTest {
    private static final byte SW_90 = (byte) 0x90, SW_00 = 0;

    @Test
    public void openAndCloseReachTheStatusListener() {
        manager.cardOpenCommand(listener(Biometrics.CardReaderStatusListner.class));
        idle();
        manager.cardCloseCommand();
        idle();
        assertEquals(asList(asList("onCardReaderOpen", ResultCode.OK),
                asList("onCardReaderClosed", CloseReasonCode.NORMAL)), heard);
    }

    @Test
    public void openFailsWithoutACardReader() {
        // connect() initializes again with this configuration, which puts onInitialized at index
        // 0, so the open answer is heard.get(1).
        Bundle configuration = configuration(7);
        configuration.putBoolean("CARD_READER", false);
        connect(configuration);
        manager.cardOpenCommand(listener(Biometrics.CardReaderStatusListner.class));
        idle();
        assertEquals(asList("onCardReaderOpen", ResultCode.FAIL), heard.get(1));
    }

    @Test
    public void writtenBytesAreReadBack() {
        // A card must be inserted first; the next test shows that read and write both fail without
        // one.
        standIns.device.insertCard("3B8F80", new byte[]{1, 2, 3});
        manager.writeCard(new byte[]{9, 8, 7}, listener(Biometrics.OnCardWrittenListener.class));
        idle();
        assertEquals(asList(ResultCode.OK, SW_90, SW_00), last().subList(0, 3));
        manager.readCard(listener(Biometrics.OnCardReadListener.class));
        idle();
        assertEquals(asList(ResultCode.OK, SW_90, SW_00), last().subList(0, 3));
        // The read returns the bytes just written, not the bytes the card was inserted with.
        assertArrayEquals(new byte[]{9, 8, 7}, (byte[]) last().get(3));
    }

    @Test
    public void withoutACardReadWriteAndEktpFail() {
        manager.readCard(listener(Biometrics.OnCardReadListener.class));
        manager.writeCard(new byte[]{1}, listener(Biometrics.OnCardWrittenListener.class));
        manager.ektpCardReadCommand(1, null, listener(Biometrics.OnEktpCardReadListener.class));
        idle();
        assertEquals(ResultCode.FAIL, heard.get(0).get(1));
        assertEquals(ResultCode.FAIL, heard.get(1).get(1));
        assertEquals(asList("OnEktpCardRead", ResultCode.FAIL, "no card on the NFC reader", null), heard.get(2));
    }

    @Test
    public void apduCommandsUpdateAndReadBinary() {
        standIns.device.insertCard("3B8F80", new byte[]{1, 2, 3});
        Biometrics.OnCardCommandListener listener = listener(Biometrics.OnCardCommandListener.class);
        // INS 0xD6 (ISO 7816 UPDATE BINARY) writes 5 and 6, then 0xB0 (READ BINARY) returns them
        // at index 4 of the second call. Unknown INS 0x12 still answers OK but with status bytes
        // 6D 00. All three are queued before a single idle() and answered in call order.
        manager.cardCommand(new ApduCommand((byte) 0, (byte) 0xD6, (byte) 0, (byte) 0, new byte[]{5, 6}, 0), true, listener);
        manager.cardCommand(new ApduCommand((byte) 0, (byte) 0xB0, (byte) 0, (byte) 0, null, 0), true, listener);
        manager.cardCommand(new ApduCommand((byte) 0, (byte) 0x12, (byte) 0, (byte) 0, null, 0), true, listener);
        idle();
        assertEquals(asList(ResultCode.OK, SW_90, SW_00), heard.get(0).subList(1, 4));
        assertArrayEquals(new byte[]{5, 6}, (byte[]) heard.get(1).get(4));
        assertEquals(asList(ResultCode.OK, (byte) 0x6D, SW_00), heard.get(2).subList(1, 4));
    }

    @Test
    public void cardInAndOutReachTheStatusListener() {
        // Insert and removal happen with no idle() between them, yet both changes are delivered,
        // with the last two arguments going 0,1 and then 1,0.
        manager.registerCardStatusListener(listener(Biometrics.OnCardStatusListener.class));
        standIns.device.insertCard("3B8F80", new byte[]{1});
        standIns.device.removeCard();
        idle();
        assertEquals(asList(asList("onCardStatusChange", "3B8F80", 0, 1),
                asList("onCardStatusChange", "3B8F80", 1, 0)), heard);
    }

    @Test
    public void ektpReadSendsStatusUpdatesThenTheCardBytes() {
        standIns.device.putNfcCard(new byte[]{4, 3, 2, 1});
        // Registers the listener that hears the INTERMEDIATE progress messages ahead of the final
        // eKTP answer.
        manager.updateNfcStatus(listener(Biometrics.OnNfcUpdateListener.class));
        manager.ektpCardReadCommand(1, null, listener(Biometrics.OnEktpCardReadListener.class));
        idle();
        assertEquals(asList(asList("onNfcUpdateStatus", ResultCode.INTERMEDIATE, "card found"),
                asList("onNfcUpdateStatus", ResultCode.INTERMEDIATE, "reading 4 bytes")), heard.subList(0, 2));
        List<Object> read = last();
        assertEquals(asList(ResultCode.OK, "read 4 bytes"), read.subList(0, 2));
        assertArrayEquals(new byte[]{4, 3, 2, 1}, (byte[]) read.get(2));
    }
}
