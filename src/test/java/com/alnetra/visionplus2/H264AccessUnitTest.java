/*
 * Checks that VideoDecoder cuts a byte stream, fed in arbitrary chunks, into whole access units at
 * each delimiter, and passes each unit to the codec input once. One test captures the units
 * through an overridden queueInputBufferImpl; the other counts the inputs that reach a Robolectric
 * shadow codec.
 */
package com.alnetra.visionplus2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alnetra.visionplus2.manager.VideoDecoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class H264AccessUnitTest {

    /**
     * An access unit delimiter: a four-byte start code, NAL header 0x09 and one payload byte.
     */
    private static final byte[] AUD = {0, 0, 0, 1, 0x09, (byte) 0xF0};

    /**
     * Builds one access unit: the delimiter, then one 9-byte NAL per given type, each with the
     * payload 0x42 0 0 0x33, whose two zero bytes are not followed by 1 and so must not be taken
     * for a start code.
     */
    private static byte[] unit(int... nalTypes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AUD, 0, AUD.length);
        for (int type : nalTypes) {
            out.write(new byte[] {0, 0, 0, 1, (byte) type, 0x42, 0, 0, 0x33}, 0, 9);
        }
        return out.toByteArray();
    }

    @Test
    public void inspireStreamReachesTheDecoderAsWholeAccessUnits() {
        final List<byte[]> queued = new ArrayList<>();
        VideoDecoder decoder = new VideoDecoder(RuntimeEnvironment.getApplication(), null, 1) {
            @Override
            public void queueInputBufferImpl(byte[] frame, int size) {
                assertEquals(frame.length, size);
                queued.add(frame);
            }
        };
        byte[] first = unit(0x67, 0x68, 0x65);
        byte[] second = unit(0x41);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Bytes before the first delimiter do not form a complete unit and must never reach the
        // decoder.
        stream.write(new byte[] {0x41, 0, 0, 1}, 0, 4); // the tail of a unit that began before
        stream.write(first, 0, first.length);
        stream.write(second, 0, second.length);
        stream.write(AUD, 0, AUD.length);
        byte[] bytes = stream.toByteArray();
        // Chunks cut through start codes and units
        for (int from = 0; from < bytes.length; from += 7) {
            byte[] chunk = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + 7));
            decoder.queueFrame(chunk, chunk.length);
        }
        decoder.stop();

        // The trailing delimiter closes the second unit; the unit it opens is never completed, so
        // exactly two units arrive.
        assertEquals(2, queued.size());
        assertArrayEquals(first, queued.get(0));
        assertArrayEquals(second, queued.get(1));
    }

    @Test
    public void phantomStreamTakesAnEmptyFrameAndOneThatBeginsWithAShortPiece() {
        // The decoder reads the shared settings, so they must exist before it is built.
        VisionPlusActivity.settings = new SettingsStore(RuntimeEnvironment.getApplication());
        AtomicInteger queued = new AtomicInteger();
        // Each input the shadow codec processes adds one to the counter.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> queued.incrementAndGet()));
        VideoDecoder decoder = new VideoDecoder(RuntimeEnvironment.getApplication(), null, 0);
        // Whatever the constructor has already queued is taken as the baseline.
        int config = queued.get();
        byte[] first = unit(0x67, 0x68, 0x65);
        byte[] next = {0x41, 0, 0, 0, 0, 1, 0x09, (byte) 0xF0}; // a unit's tail, then the next delimiter
        decoder.queueFrame(first, first.length);
        decoder.queueFrame(new byte[0], 0);
        decoder.queueFrame(next, next.length);
        decoder.stop();

        // Across the three calls exactly one more input reaches the codec, and neither the empty
        // frame nor the frame that opens with a 2-byte tail throws.
        assertEquals(config + 1, queued.get());
    }
}
