/*
 * Tests drive G729Converter through its public calls: header sniffing with getAudioFormat,
 * file-to-file conversion and stream-to-stream conversion. Helpers build a small synthetic header,
 * run a conversion into a temporary file or an in-memory AudioOutStream, and check failures by
 * message text. The file conversion serves as the reference output, and the in-memory and
 * cut-recording tests compare against it byte for byte.
 */
package com.cisco.audio;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * G729Converter's calls, made as a user's program makes them. tone500.wav is one second of a
 * 500 Hz tone in G.729A (100 frames), with fact and odd-sized LIST chunks before its data chunk.
 */
public class G729ConverterTest {

    /**
     * Relative path, so the tests must run with the project root as the working directory.
     */
    private static final String TONE = "src/test/resources/tone500.wav";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own converter.
     */
    private final G729Converter converter = new G729Converter();

    /** A RIFF/WAVE header with an odd-sized chunk before its fmt chunk, then an empty data chunk. */
    private static byte[] wavHeader(int formatTag) {
        // 56 bytes = 12 (RIFF, size, WAVE) + 12 (junk chunk) + 24 (fmt chunk) + 8 (data chunk),
        // and the RIFF size 48 is 56 minus the first 8.
        ByteBuffer b = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(48).put("WAVE".getBytes());
        // Declared size 3 is followed by 4 bytes, three of data and one pad byte, so a parser
        // finds fmt only if it rounds odd chunk sizes up to even.
        b.put("junk".getBytes()).putInt(3).put(new byte[4]);
        // Only the format tag varies; the rest describes 8-bit mono audio at 8000 Hz.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) formatTag).putShort((short) 1);
        b.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(0);
        return b.array();
    }

    private AudioStreamType formatOf(byte[] bytes) throws IOException {
        return converter.getAudioFormat(AudioInStream.createAudioInStream(new ByteArrayInputStream(bytes)));
    }

    private byte[] convertFile(String input) throws IOException {
        File output = temp.newFile();
        converter.convertG729toWAV(input, output.getPath());
        return Files.readAllBytes(output.toPath());
    }

    private byte[] convertInMemory(AudioInStream in) throws IOException {
        AudioOutStream out = new AudioOutStream(new ByteArrayOutputStream());
        converter.convertStreamsG729toWAV(in, out);
        // The bytes read from copyToInputStream are the result that the tests compare with the
        // file output.
        return out.copyToInputStream().readAllBytes();
    }

    @Test
    public void tellsFormatFromHeader() throws IOException {
        // Tags 6 and 7 map to the two G.711 types, and PCM (tag 1) counts as unsupported.
        assertEquals(AudioStreamType.G711A, formatOf(wavHeader(6)));
        assertEquals(AudioStreamType.G711U, formatOf(wavHeader(7)));
        assertEquals(AudioStreamType.G729A, formatOf(wavHeader(0x0083)));
        assertEquals(AudioStreamType.UNSUPPORTED, formatOf(wavHeader(1)));
        // Input with no RIFF header, even empty input, is expected to yield UNSUPPORTED rather
        // than an exception.
        assertEquals(AudioStreamType.UNSUPPORTED, formatOf("no RIFF/WAVE header here".getBytes()));
        assertEquals(AudioStreamType.UNSUPPORTED, formatOf(new byte[0]));
    }

    @Test
    public void convertsFileToPcmWav() throws IOException {
        byte[] wav = convertFile(TONE);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Each G.729 frame holds 10 ms, which is 80 samples of 16-bit PCM or 160 bytes, so 100
        // frames plus a 44-byte header give 16044 bytes.
        assertEquals(44 + 100 * 160, wav.length);
        // fmt at offset 12 and data at 36 show that the output keeps none of the input's fact or
        // LIST chunks.
        assertEquals("RIFFWAVEfmt data", new String(wav, 0, 4) + new String(wav, 8, 8) + new String(wav, 36, 4));
        assertEquals(wav.length - 8, b.getInt(4));
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(8000, b.getInt(24));
        assertEquals(16000, b.getInt(28));
        assertEquals(2, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals(wav.length - 44, b.getInt(40));

        // A sine wave changes sign twice per cycle, so the duration is 16000 bytes / 2 / 8000 =
        // 1.0 s and 1000 crossings give 500 Hz.
        int crossings = 0;
        for (int i = 46; i < wav.length; i += 2) {
            if ((b.getShort(i) < 0) != (b.getShort(i - 2) < 0)) crossings++;
        }
        double hertz = crossings / 2.0 / ((wav.length - 44) / 2 / 8000.0);
        assertTrue("decoded tone is " + hertz + " Hz", Math.abs(hertz - 500) < 50);
    }

    @Test
    public void convertsInMemoryAsFromFile() throws IOException {
        // The same stream is sniffed first and then converted, so getAudioFormat must leave it
        // readable from the start.
        AudioInStream in = AudioInStream.createAudioInStream(new FileInputStream(TONE));
        assertEquals(AudioStreamType.G729A, converter.getAudioFormat(in));
        assertArrayEquals(convertFile(TONE), convertInMemory(in));
    }

    @Test
    public void cutRecordingHandedOverInPiecesDecodesItsWholeFrames() throws IOException {
        byte[] tone = Files.readAllBytes(new File(TONE).toPath());
        // G.729A frames are 10 bytes each, so cutting 15 bytes removes the last frame and half of
        // the 99th; the partial frame is dropped, leaving 98.
        byte[] cut = Arrays.copyOf(tone, tone.length - 15);
        File cutFile = temp.newFile();
        Files.write(cutFile.toPath(), cut);

        byte[] fromFile = convertFile(cutFile.getPath());
        assertEquals(44 + 98 * 160, fromFile.length);
        // SequenceInputStream stops a read at the 100-byte boundary, so the header reader must
        // cope with short reads.
        AudioInStream in = AudioInStream.createAudioInStream(new SequenceInputStream(
                new ByteArrayInputStream(cut, 0, 100), new ByteArrayInputStream(cut, 100, cut.length - 100)));
        assertArrayEquals(fromFile, convertInMemory(in));
    }

    @Test
    public void failuresThrowIOException() throws IOException {
        File g711 = temp.newFile();
        Files.write(g711.toPath(), wavHeader(6));
        // The missing path is never created, and the output test below uses it as a directory that
        // does not exist.
        String missing = new File(temp.getRoot(), "missing.wav").getPath();

        assertFails("input file: " + missing, () -> convertFile(missing));
        assertFails("not a G.729A WAV: " + g711, () -> convertFile(g711.getPath()));
        assertFails("output file: " + missing + "/out.wav", () -> converter.convertG729toWAV(TONE, missing + "/out.wav"));
        assertFails("not a G.729A WAV", () -> convertInMemory(AudioInStream.createAudioInStream(new FileInputStream(g711))));

        AudioInStream in = AudioInStream.createAudioInStream(new FileInputStream(TONE));
        AudioOutStream out = new AudioOutStream(new ByteArrayOutputStream());
        // Closing the output first makes the converter's write fail.
        out.close();
        assertFails("Cannot write the output", () -> converter.convertStreamsG729toWAV(in, out));
        // After the input is closed, the header can no longer be read, and the converter is
        // expected to report the input as not G.729A.
        in.close();
        assertFails("not a G.729A WAV", () -> convertInMemory(in));
    }

    private static void assertFails(String message, ThrowingRunnable call) {
        // Only a substring of the message is checked, so the converter may add detail around it.
        assertThat(assertThrows(IOException.class, call).getMessage(), containsString(message));
    }
}
