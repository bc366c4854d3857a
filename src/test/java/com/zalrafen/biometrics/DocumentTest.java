/*
 * Tests the document paths of BiometricsManager: the MRZ reader, document status notices, raw
 * ePassport APDUs and the staged ICAO chip read. putPassport places one document built from two
 * MRZ lines, a portrait and the personal and document data objects, so results can be compared
 * with what was put in. removeDocument takes the document away again.
 */
package com.zalrafen.biometrics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.zalrafen.biometrics.Biometrics.CloseReasonCode;
import com.zalrafen.biometrics.Biometrics.ICAOReadIntermediateCode;
import com.zalrafen.biometrics.Biometrics.ResultCode;
import com.zalrafen.sdk.DocumentData;
import com.zalrafen.sdk.MRZData;
import com.zalrafen.sdk.PersonalData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DocumentTest extends StandInTest {
    /**
     * The two lines are fixed so the parsed fields and the basic access control inputs below can
     * be checked against them.
     */
    private static final String LINE1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    private static final String LINE2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
    private final Bitmap portrait = IrisFaceTest.image(200, 20);
    private final PersonalData personal = new PersonalData();
    private final DocumentData document = new DocumentData();

    private void putPassport() {
        standIns.device.putDocument(LINE1, LINE2, portrait, personal, document);
    }

    /**
     * Builds an ePassport APDU with P1 of 4 and no data, so that only the instruction byte varies.
     */
    private static ApduCommand apdu(int ins) {
        return new ApduCommand((byte) 0, (byte) ins, (byte) 4, (byte) 0, null, 0);
    }

    @Test
    public void openAndCloseMrzReachTheStatusListener() {
        manager.openMRZ(listener(Biometrics.MRZStatusListener.class));
        idle();
        manager.closeMRZ();
        idle();
        assertEquals(asList(asList("onMRZOpen", ResultCode.OK), asList("onMRZClose", CloseReasonCode.NORMAL)), heard);
    }

    @Test
    public void openMrzFailsWithoutAnMrzReader() {
        Bundle configuration = configuration(7);
        configuration.putBoolean("MRZ_READER", false);
        connect(configuration);
        manager.openMRZ(listener(Biometrics.MRZStatusListener.class));
        idle();
        assertEquals(asList("onMRZOpen", ResultCode.FAIL), heard.get(1));
    }

    @Test
    public void readMrzAnswersTheRegisteredListenerWithTheLines() {
        putPassport();
        List<Object> read = new ArrayList<>();
        manager.readMRZ(listener(Biometrics.OnMrzReadListener.class));
        // The registered listener receives the read; both the raw bytes and the raw string hold
        // the two lines joined by a newline.
        manager.registerMrzReadListener((result, status, raw, rawString, parsed) ->
                read.addAll(asList(result, new String(raw), rawString, parsed)));
        idle();
        assertEquals(ResultCode.OK, read.get(0));
        assertEquals(asList(LINE1 + "\n" + LINE2, LINE1 + "\n" + LINE2), read.subList(1, 3));
        // The parsed value has one name=value pair per line in MRZData field order, with the given
        // names separated by a space.
        assertEquals("documentCode=P\nissuingState=UTO\nsurname=ERIKSSON\ngivenNames=ANNA MARIA"
                + "\ndocumentNumber=L898902C3\nnationality=UTO\ndateOfBirth=740812\nsex=F\nexpiration=120415", read.get(3));
        standIns.device.removeDocument();
        manager.readMRZ(listener(Biometrics.OnMrzReadListener.class));
        idle();
        // Once the document is removed, the same call fails with a message and null data, so
        // earlier lines are not returned again.
        assertEquals(asList(ResultCode.FAIL, "no document on the reader", null, null, null), last());
    }

    @Test
    public void documentOnAndOffReachBothStatusListeners() {
        manager.registerMrzDocumentStatusListener(listener(Biometrics.OnMrzDocumentStatusListener.class));
        manager.registerEpassportCardStatusListener(listener(Biometrics.OnEpassportCardStatusListener.class));
        putPassport();
        standIns.device.removeDocument();
        idle();
        // Each placement and removal reaches both listeners, MRZ first, with the last two
        // arguments going 0,1 and then 1,0.
        assertEquals(asList(asList("onMrzDocumentStatusChange", 0, 1), asList("onEpassportCardStatusChange", 0, 1),
                asList("onMrzDocumentStatusChange", 1, 0), asList("onEpassportCardStatusChange", 1, 0)), heard);
    }

    @Test
    public void ePassportOpenAndCloseReachTheStatusListener() {
        manager.ePassportOpenCommand(listener(Biometrics.EpassportReaderStatusListner.class));
        manager.ePassportCloseCommand();
        idle();
        assertEquals(asList(asList("onEpassportReaderOpen", ResultCode.OK),
                asList("onEpassportReaderClosed", CloseReasonCode.NORMAL)), heard);
    }

    @Test
    public void ePassportCommandsAnswerTheChip() {
        Biometrics.OnEpassportCommandListener listener = listener(Biometrics.OnEpassportCommandListener.class);
        // The first command runs with no document present and fails with zero status bytes and
        // null data.
        manager.ePassportCommand(apdu(0xA4), false, listener);
        idle();
        putPassport();
        manager.ePassportCommand(apdu(0xA4), false, listener);
        manager.ePassportCommand(apdu(0x88), false, listener);
        idle();
        assertEquals(asList("onEpassportCommandComplete", ResultCode.FAIL, (byte) 0, (byte) 0, null), heard.get(0));
        // With a document present, 0xA4 (ISO 7816 SELECT) answers 90 00 and 0x88 answers 6D 00,
        // both with result OK.
        assertEquals(asList(ResultCode.OK, (byte) 0x90, (byte) 0), heard.get(1).subList(1, 4));
        assertEquals(asList(ResultCode.OK, (byte) 0x6D, (byte) 0), heard.get(2).subList(1, 4));
    }

    @Test
    public void readIcaoDocumentReportsEachDataGroup() {
        putPassport();
        manager.readICAODocument("L898902C3", "740812", "120415", listener(Biometrics.ICAODocumentListener.class));
        idle();
        List<Object> stages = new ArrayList<>();
        for (List<Object> call : heard) {
            // Index 2 of each recorded call is the stage code, so this list traces the order of
            // the read.
            stages.add(call.get(2));
        }
        assertEquals(asList(ICAOReadIntermediateCode.BAC_DONE, ICAOReadIntermediateCode.DGI_1, ICAOReadIntermediateCode.DGI_2,
                ICAOReadIntermediateCode.DGI_11, ICAOReadIntermediateCode.DGI_12, ICAOReadIntermediateCode.NONE), stages);
        assertEquals("ERIKSSON", ((MRZData) heard.get(1).get(4)).surname);
        // assertSame shows that the portrait, personal and document objects on the reader reach
        // the listener as the same instances, while data group 1 arrives as a parsed MRZData.
        assertSame(portrait, heard.get(2).get(4));
        assertSame(personal, heard.get(3).get(4));
        assertSame(document, heard.get(4).get(4));
        assertEquals(asList(ResultCode.OK, ICAOReadIntermediateCode.NONE, null, null), last());
    }

    @Test
    public void readIcaoDocumentFailsWithAWrongDateOfBirth() {
        putPassport();
        // Only the date of birth differs from the document (740813 against 740812), and that alone
        // makes basic access control fail.
        manager.readICAODocument("L898902C3", "740813", "120415", listener(Biometrics.ICAODocumentListener.class));
        idle();
        assertEquals(asList(ResultCode.FAIL, ICAOReadIntermediateCode.NONE, "basic access control failed", null), last());
    }
}
