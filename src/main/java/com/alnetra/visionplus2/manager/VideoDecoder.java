/*
 * Decodes an H.264 stream with Android's MediaCodec and renders the frames onto a Surface, in one
 * of two modes fixed at construction. In mode 0, each incoming buffer is split at 4-byte start
 * codes, and the units are gathered and queued to the codec as one input whenever a unit whose
 * byte after the start code is 0x9 arrives. In mode 1, queueFrame hands frames to H264Parser, and
 * any buffer that reaches queueInputBufferImpl is queued whole with a stepped timestamp. initCodec
 * builds the codec, starts a thread that drains output while running is true, and queues a
 * raw-resource config buffer before it sets decoderReady. Errors go to resetDecoder, which
 * rebuilds the codec on every 30th call, and a Handler carries the delayed retries and the
 * frame-check timeout.
 */
package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import com.alnetra.visionplus2.H264Parser;
import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;

import dji.midware.data.manager.P3.DJIVideoPackManager;
import dji.sdk.util.BytesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

@SuppressWarnings("deprecation")
public class VideoDecoder
{
    /**
     * Taken from the codec in initCodec. The indices returned by dequeueInputBuffer pick an
     * element here, so this array must come from the current codec instance.
     */
    ByteBuffer[] inputBuffers;
    
    /**
     * Refreshed only on INFO_OUTPUT_BUFFERS_CHANGED. Output is released by index, and its contents
     * are never read through this array.
     */
    ByteBuffer[] outputBuffers;
    
    /**
     * The output-draining thread. startDecodingThread makes a new one only when none is alive, so
     * a codec rebuild reuses a thread that is still running.
     */
    Thread decodingThread;
    
    /**
     * Mode 0 only: holds the start-code units gathered since the last 0x9 unit, in 65536 bytes.
     * releaseCodec sets it to null and initCodec reallocates it.
     */
    ByteBuffer accumulationBuffer;
    
    /**
     * Wall-clock base set in initCodec. Mode 0 timestamps are the microseconds elapsed since this
     * point.
     */
    private long startTimeMs;
    
    byte[] spsNalPrimary = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x00, 0x28, (byte) 0xAC,
        (byte) 0xB4, 0x05, 0x01, (byte) 0xED, (byte) 0x80, (byte) 0xAA, 0x40, 0x00, 0x00,
        0x03, 0x00, (byte) 0x80, 0x00, 0x00, 0x0F, 0x18, 0x10, 0x00, 0x01, 0x7D, 0x78,
        0x40, 0x00, 0x0B, (byte) 0xEB, (byte) 0xC2, (byte) 0xBD, (byte) 0xEF, (byte) 0x85,
        (byte) 0xE1, 0x10, (byte) 0x8D, 0x40, };
    
    byte[] ppsNalPrimary = { 0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xEE, 0x3C, (byte) 0xB0, };

    byte[] spsNalSecondary = { 0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x00, 0x32,
        (byte) 0xAC, (byte) 0xB4, 0x03, (byte) 0xC0, 0x11, 0x3F, 0x2A};
    
    byte[] ppsNalSecondary = { 0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xEE, 0x3C, 0x30, };
    
    /**
     * Counts every resetDecoder call over the object's life and is never reset, so rebuilds happen
     * on calls 30, 60, 90 and so on.
     */
    private int resetCount = 0;
    
    /**
     * Created by initCodec and set to null by releaseCodec. Calls on it sit in try/catch blocks or
     * behind null checks.
     */
    MediaCodec codec = null;
    
    Surface surface;
    
    /**
     * Set by the first frame. The output thread does not dequeue until this is true.
     */
    private boolean hasReceivedData = false;
    
    /**
     * Set by stop() and never cleared in this class, so every frame after stop() is ignored.
     */
    private boolean stopped = false;
    
    /**
     * Volatile because the output thread loops on it while other threads change it. Setting it
     * false makes that thread leave its loop and release the codec.
     */
    private volatile boolean running = false;
    
    private ArrayList<byte[]> fileFrames;
    
    private Iterator<byte[]> frameIterator;
    
    /**
     * Number of bytes now in accumulationBuffer. It is queued as the input length and reset to 0
     * after each flush.
     */
    private int pendingSize = 0;
    
    /**
     * Mode 0 recomputes it from the clock, mode 1 steps it with advanceTimestamp, and initCodec
     * resets it to 0.
     */
    private long presentationTimeUs = 0;
    
    /**
     * Used both as the delay before a mode 1 re-init and as the frame-check timeout that each
     * decoded mode 1 frame re-arms.
     */
    private int retryDelayMs = 1500;
    
    /**
     * Holds 0 or 1: scheduleFrameCheck sets 1 and handler message 1 sets it back to 0.
     */
    protected int resetPending = 0;
    
    /**
     * Number of 0x9 units to pass before data is kept. initCodec sets it to 1, so units before the
     * first 0x9 unit are dropped and gathering starts with that unit.
     */
    private long skipUnits = 1;
    
    /**
     * When true, each incoming frame is written to a file on external storage, preceded by
     * BytesUtil.getBytes(size).
     */
    private boolean dumpEnabled = false;
    
    private long dumpFrameCount = 0;
    
    /**
     * When true, the first frame instead starts a thread that downloads a packet file and feeds
     * its packets back through queueInputBufferImpl.
     */
    private boolean useTestStream = false;
    
    /**
     * True only after initCodec has queued the config buffer. Frames that arrive while it is false
     * are dropped or trigger initCodec.
     */
    private boolean decoderReady = false;
    
    /**
     * 0 feeds MediaCodec directly with start-code splitting; 1 routes queueFrame input through
     * H264Parser.
     */
    private int decoderMode = 0;

    private Context context;

    //是否接收数据的延时handle
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Handler(Callback) binds to the Looper of the thread that builds this object, so the
            // decoder must be built on a Looper thread, and these messages run on that thread.
            switch (message.what) {
                // Message 0 is the retry that initCodec posts after a mode 1 failure: it tears the
                // codec down and builds it again.
                case 0:
                    Log.d("LitchiDecoder", "release decoder from handler");
                    releaseCodec();
                    initCodec();
                    break;
                case 1:
                    // Arrives only after scheduleFrameCheck has gone uncalled for its delay. This
                    // drop to 0 is not posted to the event bus.
                    resetPending = 0;
                    break;
            }
            return false;
        }
    });
    
    private FileOutputStream dumpStream;

    /**
     * initCodec runs on the calling thread and sleeps about 700 ms when it succeeds, so
     * construction blocks for that long.
     */
    public VideoDecoder(Context context, Surface surface, int mode) {
        this.context = context;
        this.surface = surface;
        decoderMode = mode;
        switch(decoderMode)
        {
            case 0:
                // MediaCodec
                break;
            case 1:
                // H264Parser
                H264Parser.nativeInit(this);

                // In mode 1 the pack manager's start arms the frame check, which clears 5 s later
                // unless a decoded frame re-arms it.
                DJIVideoPackManager.getInstance().a(
                        new DJIVideoPackManager.a_2() {
                            @Override
                            public void onStart() {
                                scheduleFrameCheck(5000);
                            }
                        });
                break;
        }
        
        initCodec();
    }

    /**
     * The first call sets resetPending to 1 and publishes it. Each call posts the clearing message
     * delay ms later, replacing an earlier one. It returns to 0 only after delay ms pass with no
     * further call.
     */
    public void scheduleFrameCheck(int delay) {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, delay);

        if (resetPending != 1) {
            resetPending = 1;
            de.greenrobot.event.EventBus.getDefault().post(resetPending);
        }
    }

    private boolean initializing = false;
    
    /**
     * decoderReady becomes true only after the codec, the output thread and the config data are
     * all in place. On failure, mode 1 posts message 0 to retry retryDelayMs later. Mode 0 retries
     * only when a later frame finds codec null or running false.
     */
    private synchronized void initCodec() {
        // synchronized alone lets the same thread re-enter, which can happen when
        // queueConfigBuffer fails and resetDecoder calls back in; this flag stops that nested
        // build.
        if(initializing)
            return;

        initializing = true;

        if (codec != null) {
            Log.d("LitchiDecoder", "release decoder from initvideodecoder");
            // releaseCodec also sets accumulationBuffer to null, so the allocation below must come
            // after it.
            releaseCodec();
        }
        
        // After a rebuild, mode 0 again drops units until the next 0x9 unit, and timestamps
        // restart from zero.
        skipUnits = 1;
        startTimeMs = System.currentTimeMillis();
        presentationTimeUs = 0;
        
        if (decoderMode == 0 && accumulationBuffer == null )
            accumulationBuffer = ByteBuffer.allocate(65536);
        
        // Mode 1 uses 1280x720; mode 0 uses 640x480, halved to 320x240 unless streamType is 2 or
        // 3.
        int width = (decoderMode==1)?1280:640;
        int height = (decoderMode==1)?720:480;

        // Half resolution unless the video quality setting is 2 or 3
        if(decoderMode != 1 && VisionPlusActivity.settings.streamType != 2 && VisionPlusActivity.settings.streamType != 3)
        {
            width /= 2;
            height /= 2;
        }

        Log.d("LitchiDecoder", "init VideoDecoder width= " + String.valueOf(width) + "  height= " + String.valueOf(height));

        MediaFormat decoderFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        if(Build.VERSION.SDK_INT < 21)
        {
            decoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        }
        
        try {
            codec = MediaCodec.createDecoderByType("video/avc");
            codec.configure(decoderFormat, surface, null, 0);
            codec.start();

            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

            // running must be true before the thread starts, or its loop ends at once.
            running = true;
            
            startDecodingThread();
            
            // Together the two sleeps hold the calling thread and this object's lock for about 700
            // ms.
            Thread.sleep(500);           
            
            InputStream configStream = context.getResources().openRawResource(
                (decoderMode==0)?R.raw.config480p:R.raw.iframe_1280_ins);
            // The array is sized from available() and filled by a single read, and that same
            // length is passed as the queued size.
            int len = configStream.available();
            byte[] configData = new byte[len];
            configStream.read(configData);
            configStream.close();

            // The first input after start is config480p in mode 0 and iframe_1280_ins in mode 1;
            // frames cannot come earlier because decoderReady is still false.
            queueConfigBuffer(configData, len);

            Thread.sleep(200);

            // Set last, so frames are queued only after the config buffer.
            decoderReady = true;
            Log.d("LitchiDecoder", "start decoder");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LitchiDecoder", "decoder start failed");

            if (handler != null && decoderMode == 1) {
                handler.sendEmptyMessageDelayed(0, retryDelayMs);
            }
        }

        // Reached on both paths because the catch swallows the exception, so a failed build can be
        // tried again.
        initializing = false;
    }
    
    /**
     * Mode 1 passes the frame to H264Parser's queue; any other mode decodes it through
     * queueInputBufferImpl on the calling thread.
     */
    public void queueFrame(byte[] videoBuffer, int size) {
        if (decoderMode == 1) {
            H264Parser.addToQueue(videoBuffer, size);
        } else {
            queueInputBufferImpl(videoBuffer, size);
        }
    }
    
    /**
     * Mode 1 queues the buffer as one codec input and drops it when no input buffer is free at
     * once. Mode 0 splits the buffer and gathers its units, and when no input buffer is free it
     * keeps adding to the same group.
     */
    public void queueInputBufferImpl(byte[] videoBuffer, int size) {
        // Set before the stopped check, so the output thread starts polling once any frame has
        // arrived.
        hasReceivedData = true;

        if (stopped) {
            return;
        }

        if (decoderMode == 1 && DJIVideoPackManager.getInstance().c()) {
            DJIVideoPackManager.getInstance().e();
        }

        // A blocking initCodec may run here on the caller's thread. If it fails, decoderReady
        // stays false and this frame is dropped just below.
        if (!decoderReady && surface != null && (codec == null || !running)) {
            Log.d("LitchiDecoder", "decoder not initialized yet");
            initCodec();
        }

        if (!decoderReady) {
            return;
        }

        byte[] frame = videoBuffer;

        // The frame that starts the download is dropped. The thread reads the file as packets,
        // each a 4-byte little-endian length followed by that many bytes, stops at length 0, and
        // feeds each packet through this method.
        if (useTestStream && fileFrames == null) {
            new Thread(new Runnable() {
                public void run() {

                    String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String myDir = root + "/LitchiApp/media";

                    File file = new File(myDir);
                    if (!file.exists())
                        file.mkdirs();
                    String fname = root + "/LitchiApp/media/mediaa.h264";

                    try {
                        URL url = new URL("http://video.example/mediaa.h264");
                        URLConnection ucon = url.openConnection();
                        InputStream is = ucon.getInputStream();
                        FileOutputStream outstream = new FileOutputStream(fname);
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) > 0) {
                            outstream.write(buffer, 0, len);
                        }
                        is.close();
                        outstream.close();

                        File dumpFile = new File(fname);
                        if (dumpFile.exists()) {
                            try {
                                RandomAccessFile raf = new RandomAccessFile(dumpFile, "r");

                                // fileFrames becomes non-null here, so later frames skip this
                                // branch; the packets are queued directly rather than stored in
                                // the list.
                                fileFrames = new ArrayList<byte[]>();
                                while (true) {
                                    byte[] b = new byte[4];
                                    raf.read(b);
                                    int pktsize = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
                                        .getInt();
                                    if (pktsize == 0)
                                        break;

                                    Log.d("LitchiDecoder", "pktsize: " + String.valueOf(pktsize));

                                    byte[] arr = new byte[pktsize];
                                    raf.read(arr, 0, pktsize);
                                    queueInputBufferImpl(arr, pktsize);
                                }
                                return;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return;
        }

        if (fileFrames != null && frameIterator != null && frameIterator.hasNext()) {
            frame = frameIterator.next();
        }
        
        // The dump file is opened on the first frame after dumpEnabled is set, and it is closed
        // after the 2000th frame written.
        if (dumpEnabled && dumpStream == null) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            String fname = root + "/LitchiApp/media/mediaa.h264";
            try {
                dumpStream = new FileOutputStream(fname);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        if (dumpStream != null) {
            try {
                dumpStream.write(BytesUtil.getBytes(size));
                dumpStream.write(frame);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            dumpFrameCount++;
            
            if (dumpFrameCount == 2000) {
                try {
                    dumpStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (decoderMode == 1) {
            // H264Parser
            int inIndex = -1;
            try {
                // A timeout of 0 makes this call non-blocking; with no free buffer, the mode 1
                // frame is dropped.
                inIndex = codec.dequeueInputBuffer(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (inIndex >= 0) {
                try {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    buffer.clear();
                    buffer.rewind();
                    // The whole array is copied in, but the codec is told to read only size bytes.
                    buffer.put(frame);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (running && this.codec != null) {
                    try {
                        // Starting from 0, the timestamps run 17, 33, 49 and so on, so each queued
                        // mode 1 buffer gets a strictly larger value.
                        advanceTimestamp(0);
                        codec.queueInputBuffer(inIndex, 0, size, presentationTimeUs, 0);
                    } catch (Exception e) {
                        Log.d("LitchiDecoder", "queueInputBuffer error");

                        // Each queue failure counts toward resetDecoder's rebuild on every 30th
                        // call.
                        resetDecoder();
                    }
                }
            }
        } else {
            // MediaCodec
            
            ArrayList<byte[]> parts = splitNalUnits(frame, false);
            int inIndex = -1;
            
            // Example after init: parts [U9, A, B], where U9 starts with 0x9 after its start code.
            // skipUnits goes from 1 to 0, then U9, A and B are appended. The next 0x9 unit queues
            // U9+A+B as one input, empties the buffer and starts the next group with itself.
            for (int i = 0; i < parts.size(); i++) {
                // Index 4 is the byte just after the 4-byte start code that each part begins with,
                // except possibly the first.
                if (parts.get(i).length > 4 && parts.get(i)[4] == 0x9) {
                    if (skipUnits > 0) {
                        skipUnits--;
                    } else {
                        if (skipUnits == -100 && dumpStream != null) {
                            try {
                                dumpStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        
                        try {
                            inIndex = codec.dequeueInputBuffer(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With no free input buffer nothing is flushed, and the units keep adding
                        // to the current group.
                        if (inIndex >= 0) {
                            try {
                                ByteBuffer buffer = inputBuffers[inIndex];
                                buffer.clear();
                                buffer.rewind();
                                buffer.put(accumulationBuffer.array(), 0, pendingSize);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                            if (running && this.codec != null) {
                                try {
                                    // Example: 40 ms after initCodec, the timestamp is 40000 µs.
                                    presentationTimeUs = (System.currentTimeMillis() - startTimeMs) * 1000;
                                    codec.queueInputBuffer(inIndex, 0, pendingSize,
                                        presentationTimeUs, 0);
                                } catch (Exception e) {
                                    Log.e("LitchiDecoder", "queueInputBuffer error");
                                    resetDecoder();
                                }
                            }
                            
                            pendingSize = 0;
                            
                            if (accumulationBuffer != null) {
                                accumulationBuffer.clear();
                                accumulationBuffer.rewind();
                            }
                        }                        
                    }
                }
                
                if (skipUnits <= 0) {
                    try {
                        if (accumulationBuffer != null) {
                            // put throws before pendingSize grows, so a unit that does not fit in
                            // the 65536-byte buffer is skipped and pendingSize stays correct.
                            accumulationBuffer.put(parts.get(i));
                            pendingSize += parts.get(i).length;
                        }
                    } catch (BufferOverflowException e) {
                        Log.d("LitchiDecoder", "tried to add a unit of size: " + String.valueOf(parts.get(i).length) + " but buffer only has: " + String.valueOf(accumulationBuffer.remaining()));
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Example from 0: 0>>4 is 0, plus 1 is 1, shifted left by 4 is 16, and flag 0 gives 17. From
     * 17 the next value is 33.
     */
    private void advanceTimestamp(int flags) {
        presentationTimeUs = (presentationTimeUs >> 4) + 1;
        presentationTimeUs = presentationTimeUs << 4;
        // Moves to the next multiple of 16; flag 0 also sets the lowest bit
        if (flags == 0) {
            presentationTimeUs++;
        }
    }
    
    /**
     * Splits at each 00 00 00 01 found after index 0 with at least one byte after it, and each
     * piece keeps its leading start code. Example: 00 00 00 01 09 F0 00 00 00 01 X gives [00 00 00
     * 01 09 F0] and [00 00 00 01 X].
     */
    private ArrayList<byte[]> splitNalUnits(byte[] input, boolean isConfig) {
        ArrayList<byte[]> result = new ArrayList<byte[]>();

        if (!isConfig) {
            byte[] startCode = new byte[] {0x00, 0x00, 0x00, 0x01 };
            int lastMarker = 0;

            for (int i = 0; i < input.length; i++) {
                if (i > 0 && i+4 < input.length && input[i] == startCode[0] && input[i+1] == startCode[1] && input[i+2] == startCode[2] && input[i+3] == startCode[3]) {
                    result.add(Arrays.copyOfRange(input, lastMarker, i));
                    lastMarker = i;
                    // The loop then resumes five bytes on, so the marker and the byte after it are
                    // never tested as the start of another marker.
                    i = i + 4;
                }
            }
            // The tail after the last marker is always added, so input with no inner marker gives
            // one piece holding all of it, and empty input gives one empty piece.
            result.add(Arrays.copyOfRange(input, lastMarker, input.length));
        } else {
            // Config mode drops each piece before the first marker whose next byte is 0x67 and
            // keeps the rest; the final tail is added even when no such marker was seen.
            byte[] startCode = new byte[] {0x00, 0x00, 0x00, 0x01 };
            byte[] sps = new byte[] {0x67 };
            int lastMarker = 0;
            boolean found = false;
            for (int i = 0; i < input.length; i++) {
                if (i > 0 && i+4 < input.length && input[i] == startCode[0] && input[i+1] == startCode[1] && input[i+2] == startCode[2] && input[i+3] == startCode[3]) {
                    if (found) {
                        result.add(Arrays.copyOfRange(input, lastMarker, i));
                    }
                    
                    if (input[i + 4] == sps[0]) {
                        found = true;
                    }
                    
                    lastMarker = i;
                    i = i + 4;
                }
            }
            
            result.add(Arrays.copyOfRange(input, lastMarker, input.length));
        }
        
        return result;
    }
    
    /**
     * A call while the thread is alive does nothing. The thread survives codec rebuilds because it
     * reads the codec field on each pass.
     */
    private void startDecodingThread() {
        if (decodingThread == null || !decodingThread.isAlive()) {
            Log.d("LitchiDecoder", "starting decoding thread");
            decodingThread = new Thread(new Runnable() {
                public void run() {
                    // On Android's niceness scale lower values run sooner, so -15 gives this
                    // thread high priority.
                    Process.setThreadPriority(Process.myTid(), -15);
                    
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    int outIndex = -1;
                    
                    while (running) {
                        try {
                            // Sleeps 50 ns per pass and dequeues with timeout 0, so the loop polls
                            // almost without pause.
                            Thread.sleep(0, 50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        boolean canGetFrame = true;
                        if (decoderMode == 1) {
                            canGetFrame = !DJIVideoPackManager.getInstance().c();
                        }

                        // Nothing is dequeued until a frame has arrived and initCodec has
                        // finished.
                        if (hasReceivedData && decoderReady && canGetFrame) {
                            if (codec == null) {
                                Log.d("LitchiDecoder", "dequeueOutputBuffer codec null");
                                outIndex = -1;
                            } else {
                                try {
                                    outIndex = codec.dequeueOutputBuffer(info, 0);
                                } catch (Exception e) {
                                    Log.d("LitchiDecoder", "dequeueOutputBuffer error");
                                    outIndex = -1;
                                    // A failed dequeue goes to resetDecoder, which rebuilds only
                                    // on every 30th call.
                                    resetDecoder();
                                }
                            }
                            
                            if (outIndex >= 0) {
                                // Releasing with render true sends the frame to the surface; with
                                // no surface the buffer is only freed.
                                boolean render = surface != null;

                                if (decoderMode == 1) {
                                    // Each decoded mode 1 frame pushes the frame-check timeout
                                    // 1500 ms further out, which keeps resetPending at 1.
                                    scheduleFrameCheck(retryDelayMs);
                                }

                                try {
                                    codec.releaseOutputBuffer(outIndex, render);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                Log.d("LitchiDecoder", "decoder output buffers changed");
                                
                                if (outputBuffers != null) {
                                    try {
                                        outputBuffers = codec.getOutputBuffers();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                try {
                                    MediaFormat newFormat = codec.getOutputFormat();
                                    Log.d("LitchiDecoder", "decoder output format changed: " + newFormat);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    
                    // Reached only after running turns false, for example through stop(); the
                    // thread then frees the codec itself.
                    releaseCodec();
                    
                    Log.d("LitchiDecoder", "decoding thread stopped");
                }
            });
            
            decodingThread.start();
            Log.d("LitchiDecoder", "decoding thread started.");
        }
    }
    
    /**
     * Returns at once. The codec is released later by the output thread, once it sees running is
     * false.
     */
    public void stop() {
        stopped = true;
        Log.d("LitchiDecoder", "stopVideoDecoder");
        
        if (running) {
            running = false;
        }
        
        decoderReady = false;
        
        if (decoderMode ==1) {
            // H264Parser
            H264Parser.nativeDestroy();
        }
    }
    
    /**
     * Flush and release are tried separately, so a failed flush still leads to release, and codec
     * becomes null even if release throws. accumulationBuffer is reallocated only by initCodec.
     */
    private synchronized void releaseCodec() {
        Log.d("LitchiDecoder", "releaseDecoder");
        
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            try {
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                codec = null;
            }
        }
        
        accumulationBuffer = null;
        System.gc();
    }
    
    /**
     * Queues one buffer at timestamp 0 with no flags. If codec is null the dequeue throws, the
     * exception is caught and inIndex stays -1, so nothing is queued; the same happens when no
     * input buffer is free.
     */
    public void queueConfigBuffer(byte[] videoBuffer, int size) {
        int inIndex = -1;

        try {
            inIndex = codec.dequeueInputBuffer(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (inIndex >= 0) {
            try {
                ByteBuffer byteBuffer = inputBuffers[inIndex];
                byteBuffer.clear();
                byteBuffer.rewind();
                byteBuffer.put(videoBuffer);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            if (running && codec != null) {
                try {
                    codec.queueInputBuffer(inIndex, 0, size, 0, 0);
                } catch (Exception e) {
                    Log.d("LitchiDecoder", "queueInputBuffer error");

                    resetDecoder();
                }
            }
        }
    }

    /**
     * Example: calls 1 to 29 only log. Call 30 releases the codec and, with codec now null, runs
     * initCodec on the calling thread; the next rebuild comes on call 60.
     */
    public void resetDecoder() {
        Log.d("LitchiDecoder", "resetDecoder");

        resetCount++;
        if(resetCount % 30 == 0)
        {
            releaseCodec();
            Log.d("LitchiDecoder", "resetDecoder releaseDecoder");
            if (codec == null) {
                initCodec();
            }
        }
    }

    /**
     * A null surface releases the codec but leaves running true, so the output thread idles. A
     * later non-null surface is only stored; the next frame then finds decoderReady false and
     * codec null, and rebuilds onto that surface.
     */
    public void setSurface(Surface s) {
        this.surface = s;

        if (surface == null) {
            decoderReady = false;

            Log.d("LitchiDecoder", "release decoder from setsurface");
            releaseCodec();
        }
    }
}
