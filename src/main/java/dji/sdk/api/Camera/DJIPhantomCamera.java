/*
 * Drives the camera through the static CameraCommands layer, caching settings read back from it,
 * system-state flags and SD card details in static objects that every instance shares. Nearly
 * every public method first checks DJIDrone.getLevel(), then issues one command and reports its
 * result code to the caller's callback as a DJIError; if the level check fails, the method returns
 * without calling the callback at all. Media lists and file data come over HTTP from the camera's
 * DCIM directory, whose HTML listing is parsed with regular expressions, and longer jobs run on
 * separate thread classes that are handed this instance. A Timer started by startUpdateTimer
 * refreshes the cached state at a fixed period and pushes it to any registered callbacks; destroy
 * stops the timer and clears the shared state, and only the constructor builds that state again.
 */
package dji.sdk.api.Camera;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraActionWhenBreak;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraAntiFlickerType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraCaptureMode;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraContrastType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraExposureCompensationType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraExposureMeteringType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraISOType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraMode;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraMultiShotCount;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPhotoFormatType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPhotoSizeType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPreviewResolutionType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraRecordingFovType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraRecordingResolutionType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraSharpnessType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraVisionType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraWhiteBalanceType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.DJICameraContinuousPhotoParam;
import dji.sdk.core.camera.CameraCommands;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.api.media.DJIMediaTypeDef.MediaType;
import dji.sdk.interfaces.DJICameraFileNameInfoCallBack;
import dji.sdk.interfaces.DJICameraSdCardInfoCallBack;
import dji.sdk.interfaces.DJICameraSystemStateCallBack;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIMediaFetchCallBack;
import dji.sdk.interfaces.DJIReceivedFileDataCallBack;
import dji.sdk.interfaces.DJIReceivedVideoDataCallBack;
import dji.sdk.util.BytesUtil;
import dji.sdk.util.DjiLocationCoordinate2D;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class DJIPhantomCamera extends DJICamera {
    private static final int RECONNECT_MAX_TIME = 8;
    private static final String TAG = "DJIPhantomCamera";
    /**
     * Base URL of the camera's media directory. The host comes from the system property
     * visionplus.camera.host, with a built-in default. The URL ends in a slash so directory and
     * file names from the listing can be appended directly.
     */
    static final String DCIM_URL = "http://" + System.getProperty("visionplus.camera.host", "192.168.1.1:81") + "/DCIM/";
    /**
     * These caches are static, so every instance reads and writes the same objects. Each
     * constructor call replaces them with fresh, empty ones, and destroy sets them to null.
     */
    private static DJICameraProperty mDjiCameraProperty = null;
    private static DJICameraSDCardInfo mDjiCameraSDCardInfo = null;
    private static DJICameraSystemState mDjiCameraSystemState = null;
    private static Timer mTimer = null;
    /**
     * Guards loadFileThread. While this is true, further media-list requests start no new loader
     * thread.
     */
    boolean mLoading;
    /**
     * Filled by loadDirNames with the sub-directory names found in the DCIM listing. These fields
     * are package-private and per instance, so code in the same package that is handed this
     * instance can reach them.
     */
    List<String> mDirNameList;
    /**
     * Receives entries from loadMediaList. fetchMediaList creates or clears this list before each
     * load.
     */
    List<DJIMedia> mMediaList;
    /**
     * Listener callbacks are static, like the caches above. Registering on any instance therefore
     * replaces the listener for all of them, and destroy clears all three.
     */
    private static DJICameraSdCardInfoCallBack mCameraSdCardInfoCallBack = null;
    private static DJICameraSystemStateCallBack mCameraSystemStateCallBack = null;
    private static DJIReceivedVideoDataCallBack mReceivedVideoDataCallBack = null;

    /**
     * Periodic job scheduled by startUpdateTimer. Because it is an inner class, each tick works on
     * the enclosing instance and on the shared static caches.
     */
    class CameraTimeTask extends TimerTask {
        CameraTimeTask() {
        }

        @Override
        public void run() {
            // The level and the connection are checked again on every tick, so a tick that comes
            // while the camera is unreachable does nothing instead of issuing commands. The system
            // state is refreshed before the SD card info.
            if (DJIPhantomCamera.checkLevel1IsValid() && CameraCommands.isConnected()) {
                DJIPhantomCamera.this.updateCameraSystemState();
                DJIPhantomCamera.this.updateCameraSdCardInfo();
            }
        }
    }

    /**
     * Each construction replaces the shared static caches. The continuous-photo parameters and the
     * GPS holder are created here because getContinuousPhotoParam and getCameraGps write into
     * these existing objects and never allocate their own.
     */
    public DJIPhantomCamera() {
        mDjiCameraProperty = new DJICameraProperty();
        mDjiCameraSDCardInfo = new DJICameraSDCardInfo();
        mDjiCameraSystemState = new DJICameraSystemState();
        mDjiCameraProperty.mContinuousPhotoParam = new DJICameraContinuousPhotoParam();
        mDjiCameraProperty.cameraGps = new DjiLocationCoordinate2D(0.0d, 0.0d);
    }

    /**
     * Accepts only strings made entirely of uppercase letters A to Z and underscores. The pattern
     * also matches an empty string, so callers must enforce the length themselves, as
     * setCameraFilePrefix does.
     */
    private boolean checkFilePrefix(String fileName) {
        return Pattern.compile("[A-Z_]*").matcher(fileName).matches();
    }

    /**
     * Level 1 or higher allows the basic camera operations. Nearly every public method is gated on
     * this check.
     */
    private static boolean checkLevel1IsValid() {
        return DJIDrone.getLevel() >= 1;
    }

    /**
     * Reads the HTTP body into memory in chunks of up to 8192 bytes. It stops once contentLength
     * bytes have arrived or the stream ends, whichever comes first.
     */
    private static byte[] readBody(InputStream inStream, int contentLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // A negative content length means the server gave no length, so the loop runs until end of
        // stream. For example, a length of 20000 is read as 8192, 8192 and then 3616 bytes.
        long remaining = contentLength >= 0 ? contentLength : Long.MAX_VALUE;
        while (remaining > 0) {
            // Each read is capped at what is still expected, so bytes beyond the declared length
            // are never consumed. A return value of -1 ends the loop early, and the bytes read so
            // far are returned.
            int len = inStream.read(buf, 0, (int) Math.min(buf.length, remaining));
            if (len < 0) {
                break;
            }
            out.write(buf, 0, len);
            remaining -= len;
        }
        return out.toByteArray();
    }

    /**
     * Requires exactly level 2. Only the file-prefix setter and the file-name callback
     * registration use this stricter check.
     */
    private static boolean checkLevel2IsValid() {
        return DJIDrone.getLevel() == 2;
    }

    /**
     * Runs the download on its own thread and returns at once. Results reach fileDataCallback from
     * that thread, not from the caller's thread.
     */
    private void downloadFileDataThread(final DJIReceivedFileDataCallBack fileDataCallback, String url) {
        new FileDataDownloadThread(this, url, fileDataCallback).start();
    }

    /**
     * Starts the thumbnail fetch on a separate thread. The caller is not blocked, and the result
     * reaches resultCallback from that thread.
     */
    private void getThumbnailThread(DJIExecuteResultCallback resultCallback, DJIMedia media) {
        new ThumbnailFetchThread(this, media, resultCallback).start();
    }

    /**
     * Turns a preview resolution index into a value with a single bit set: 0 gives 1, 1 gives 2, 2
     * gives 4 and 3 gives 8. Any other index, including negative ones, falls back to 1.
     */
    final int getStreamType(int resolution) {
        switch (resolution) {
            case 0:
                resolution = 1;
                break;
            case 1:
                resolution = 2;
                break;
            case 2:
                resolution = 4;
                break;
            case 3:
                resolution = 8;
                break;
            default:
                resolution = 1;
                break;
        }
        return resolution;
    }

    /**
     * Asks the camera for its system state and tests bit 0x800. It returns false when the level is
     * too low, when the camera is not connected or when the read fails.
     */
    private boolean isSdCardExist() {
        boolean ret = false;
        if (checkLevel1IsValid() && CameraCommands.isConnected()) {
            int systemState = CameraCommands.getSystemState();
            // -1 marks a failed read. It has every bit set, so testing 0x800 on it would wrongly
            // report a card; it must be handled first.
            if (systemState == -1) {
                ret = false;
            } else {
                // The cached isSDCardExist flag is updated as a side effect, so a listener sees
                // this result on its next delivery even between timer ticks.
                mDjiCameraSystemState.isSDCardExist = (systemState & 0x800) != 0;
                ret = mDjiCameraSystemState.isSDCardExist;
            }
        }
        return ret;
    }

    /**
     * Tests bit 2 of the system state. It returns false in the same cases as isSdCardExist: level
     * too low, not connected or a failed read.
     */
    final boolean isUsbMode() {
        boolean ret = false;
        if (checkLevel1IsValid() && CameraCommands.isConnected()) {
            int systemState = CameraCommands.getSystemState();
            if (systemState == -1) {
                ret = false;
            } else {
                // Like isSdCardExist, this refreshes the cached isUSBMode flag as a side effect of
                // the query.
                mDjiCameraSystemState.isUSBMode = (systemState & 2) != 0;
                ret = mDjiCameraSystemState.isUSBMode;
            }
        }
        return ret;
    }

    // Reads the camera's DCIM directory listing and collects its sub-directory names; -1 when the
    // listing cannot be read.
    final int loadDirNames() {
        // The directory list is replaced on every call, even one that fails, so entries from an
        // earlier listing never survive.
        HttpURLConnection conn = null;
        this.mDirNameList = new ArrayList<>();
        String fileListStr;
        try {
            conn = (HttpURLConnection) new URL(DCIM_URL).openConnection();
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.connect();
            // A response other than 200 returns 0, the same count as a listing with no
            // directories, rather than the -1 used for I/O failures.
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return 0;
            }
            InputStream inStream = conn.getInputStream();
            // getContentLength() returns -1 when the header is absent, and readBody then reads
            // until end of stream.
            byte[] data = readBody(inStream, conn.getContentLength());
            fileListStr = EncodingUtils.getString(data, "UTF-8");
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            return -1;
        } catch (Throwable th) {
            if (conn != null) {
                conn.disconnect();
            }
            throw th;
        }
        if (conn != null) {
            conn.disconnect();
        }
        // Each match needs an href followed by m, s and t cells, with the t cell reading
        // Directory, so file rows are skipped. Because '.' does not cross line breaks, all of
        // these must sit on one line of the HTML for a row to match.
        Matcher matcher = Pattern.compile("href=\"(.+?)\".*<td class=\"m\">(.+?)</td><td class=\"s\">(.+?)</td><td class=\"t\">Directory</td>").matcher(fileListStr);
        while (matcher.find()) {
            String dirName = matcher.toMatchResult().group(1);
            // Skips the parent-directory link, so only real sub-directories are counted. The
            // method returns this count.
            if (!"../".equals(dirName)) {
                this.mDirNameList.add(dirName);
            }
        }
        return this.mDirNameList.size();
    }

    /**
     * Starts at most one loader at a time. mLoading is set to true here before the thread starts,
     * and this method never sets it back to false.
     */
    private void loadFileThread(final DJIMediaFetchCallBack callback) {
        if (!this.mLoading) {
            this.mLoading = true;
            new MediaListLoadThread(this, callback).start();
        }
    }

    // A read failure returns false, so the listing fails instead of coming back empty.
    final boolean loadMediaList(String url) {
        // Fetches one directory listing and prepends every non-RAW, non-DNG file to mMediaList.
        // The list must already exist, since this method adds to it without creating it.
        HttpURLConnection conn = null;
        String mediaListStr = "";
        try {
            URL mediaListUrl = new URL(url);
            conn = (HttpURLConnection) mediaListUrl.openConnection();
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.connect();
            // A response other than 200 returns false without touching mMediaList, so an
            // unreachable directory adds no entries.
            if (conn.getResponseCode() != 200) {
                if (conn != null) {
                    conn.disconnect();
                }
                return false;
            }
            InputStream inStream = conn.getInputStream();
            // The body is decoded as UTF-8 before matching, so file names with non-ASCII
            // characters are kept intact.
            byte[] data = readBody(inStream, conn.getContentLength());
            mediaListStr = EncodingUtils.getString(data, "UTF-8");
            inStream.close();
            if (conn != null) {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            return false;
        } catch (Throwable th) {
            if (conn != null) {
                conn.disconnect();
            }
            throw th;
        }
        // Group 1 is the link target, used as the file name, group 2 is the m cell, passed to
        // DJIMedia as the date, and group 3 is the digits in the s cell before the trailing 'b'.
        // For example, a cell reading 1048576b gives a size of 1048576.
        Matcher matcher = Pattern.compile("href=\"(.+?)\".*<td class=\"m\">(.+?)</td><td class=\"s\">(.+?)b</td>").matcher(mediaListStr);
        while (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            String filename = result.group(1);
            String date = result.group(2);
            // RAW and DNG files are dropped before their size is parsed. The suffix tests ignore
            // case, so DJI_0001.DNG and dji_0001.dng are both skipped.
            if (!filename.toLowerCase().endsWith(".raw") && !filename.toLowerCase().endsWith(".dng")) {
                // This parse sits outside the try block. A size cell that is not a plain integer
                // throws NumberFormatException, which escapes to the caller.
                long size = Long.parseLong(result.group(3));
                if (filename.toLowerCase().endsWith(".jpg")) {
                    // Every entry is inserted at index 0, so the list ends up in reverse listing
                    // order: A.JPG then B.MP4 in the HTML gives [B.MP4, A.JPG]. The media URL is
                    // the directory URL with the file name appended directly.
                    this.mMediaList.add(0, new DJIMedia(filename, date, size, MediaType.MediaTypeJPG, url + filename));
                } else if (filename.toLowerCase().endsWith(".mp4")) {
                    this.mMediaList.add(0, new DJIMedia(filename, date, size, MediaType.MediaTypeMP4, url + filename));
                } else if (filename.toLowerCase().endsWith(".mov")) {
                    this.mMediaList.add(0, new DJIMedia(filename, date, size, MediaType.MediaTypeMOV, url + filename));
                } else if (filename.toLowerCase().endsWith(".m4v")) {
                    this.mMediaList.add(0, new DJIMedia(filename, date, size, MediaType.MediaTypeM4V, url + filename));
                } else {
                    this.mMediaList.add(0, new DJIMedia(filename, date, size, MediaType.MediaTypeUnknown, url + filename));
                }
            }
        }
        this.mMediaList.size();
        return true;
    }

    /**
     * Entry point for incoming video frames. A frame is forwarded only when a receiver is
     * registered, the buffer is not null and size is positive, so empty frames are dropped
     * silently.
     */
    public static void onVideoRecv(byte[] videoData, int size) {
        if (mReceivedVideoDataCallBack != null && videoData != null && size > 0) {
            mReceivedVideoDataCallBack.onResult(videoData, size);
        }
    }

    /**
     * Parses the SD card reply into the shared mDjiCameraSDCardInfo. It returns false when the
     * level is too low or no buffer came back, and in those cases the cache keeps its old values.
     */
    private boolean refreshCameraSdcardInfo() {
        boolean ret = false;
        if (checkLevel1IsValid()) {
            // Expected layout: a flags byte at offset 0, then three 4-byte integers at offsets 1,
            // 5 and 9 for the total size, remaining space and remaining capture count. That means
            // at least 13 bytes.
            byte[] readBuffer = CameraCommands.getSdCardInfo();
            if (readBuffer != null) {
                int bitSet;
                // index marks the start of the next 4-byte field. It advances by 4 after each
                // read, so the three integers come from offsets 1, 5 and 9.
                int index = 1;
                int value = BytesUtil.getInt(readBuffer[0]);
                int totalMemory = BytesUtil.getInt(BytesUtil.readBytes(readBuffer, index, 4));
                index += 4;
                int remainingSpace = BytesUtil.getInt(BytesUtil.readBytes(readBuffer, index, 4));
                index += 4;
                int remainingCaptureCount = BytesUtil.getInt(BytesUtil.readBytes(readBuffer, index, 4));
                // Flag bits, from high to low: 128 is an error, 64 read-only, 32 invalid format,
                // 16 formatted, 8 formatting, 4 full, 2 valid and 1 inserted. For example, a flags
                // byte of 0x03 sets isInserted and isValid and clears all the others.
                if ((value & 128) != 0) {
                    bitSet = 1;
                } else {
                    bitSet = 0;
                }
                if (bitSet != 0) {
                    mDjiCameraSDCardInfo.hasError = true;
                } else {
                    mDjiCameraSDCardInfo.hasError = false;
                }
                if ((value & 64) != 0) {
                    bitSet = 1;
                } else {
                    bitSet = 0;
                }
                if (bitSet != 0) {
                    mDjiCameraSDCardInfo.readOnly = true;
                } else {
                    mDjiCameraSDCardInfo.readOnly = false;
                }
                if ((value & 32) != 0) {
                    bitSet = 1;
                } else {
                    bitSet = 0;
                }
                if (bitSet != 0) {
                    mDjiCameraSDCardInfo.invalidFormat = true;
                } else {
                    mDjiCameraSDCardInfo.invalidFormat = false;
                }
                if ((value & 16) != 0) {
                    bitSet = 1;
                } else {
                    bitSet = 0;
                }
                if (bitSet != 0) {
                    mDjiCameraSDCardInfo.isFormated = true;
                } else {
                    mDjiCameraSDCardInfo.isFormated = false;
                }
                if ((value & 8) != 0) {
                    bitSet = 1;
                } else {
                    bitSet = 0;
                }
                if (bitSet != 0) {
                    mDjiCameraSDCardInfo.isFormating = true;
                } else {
                    mDjiCameraSDCardInfo.isFormating = false;
                }
                if ((value & 4) != 0) {
                    bitSet = 1;
                } else {
                    bitSet = 0;
                }
                if (bitSet != 0) {
                    mDjiCameraSDCardInfo.isFull = true;
                } else {
                    mDjiCameraSDCardInfo.isFull = false;
                }
                if ((value & 2) != 0) {
                    bitSet = 1;
                } else {
                    bitSet = 0;
                }
                if (bitSet != 0) {
                    mDjiCameraSDCardInfo.isValid = true;
                } else {
                    mDjiCameraSDCardInfo.isValid = false;
                }
                if ((value & 1) != 0) {
                    bitSet = 1;
                } else {
                    bitSet = 0;
                }
                if (bitSet != 0) {
                    mDjiCameraSDCardInfo.isInserted = true;
                } else {
                    mDjiCameraSDCardInfo.isInserted = false;
                }
                // The sizes are stored exactly as decoded. Every flag is rewritten on each
                // successful refresh, so no flag from an older reply stays set.
                mDjiCameraSDCardInfo.totalSize = totalMemory;
                mDjiCameraSDCardInfo.remainSize = remainingSpace;
                mDjiCameraSDCardInfo.remainCaptureCount = remainingCaptureCount;
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Decodes the system-state word into the shared mDjiCameraSystemState, setting every flag from
     * its bit. It returns false when the level is too low or the read returned -1.
     */
    private boolean refreshCameraSystemState() {
        boolean ret = false;
        if (checkLevel1IsValid()) {
            // -1 is checked first because it has every bit set and would otherwise mark every flag
            // true.
            int value = CameraCommands.getSystemState();
            if (value != -1) {
                boolean bitSet;
                boolean connectedToPc;
                DJICameraSystemState state = mDjiCameraSystemState;
                // The bit mapping is 0x10000 RAW photo, 0x8000 continuous, 16 multi, 8 single, 4
                // time synced and 32 recording. It continues with 0x4000 overheated, 0x2000 sensor
                // error, 0x1000 invalid operation, 0x800 SD card, 2 USB mode and 0x80000 connected
                // to a PC. For example, a value of 0x820 sets only isSDCardExist and isRecording.
                if ((0x10000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTakingRawPhoto = bitSet;
                state = mDjiCameraSystemState;
                if ((0x8000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTakingContinusPhoto = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 16) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTakingMultiPhoto = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 8) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTakingOnePhoto = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 4) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTimeSynced = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 32) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isRecording = bitSet;
                state = mDjiCameraSystemState;
                if ((0x4000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isCameraOverHeated = bitSet;
                state = mDjiCameraSystemState;
                if ((0x2000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isCameraSensorError = bitSet;
                state = mDjiCameraSystemState;
                if ((0x1000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isInvalidOperation = bitSet;
                state = mDjiCameraSystemState;
                // 384 is 0x100 | 0x80, so isSeriousError is true when either of those two bits is
                // set.
                if ((value & 384) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isSeriousError = bitSet;
                state = mDjiCameraSystemState;
                if ((0x800 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isSDCardExist = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 2) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isUSBMode = bitSet;
                state = mDjiCameraSystemState;
                if ((0x80000 & value) != 0) {
                    connectedToPc = true;
                } else {
                    connectedToPc = false;
                }
                state.isConnectedToPC = connectedToPc;
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Called on each timer tick. It refreshes the SD card cache and delivers it only when a
     * listener exists and the refresh succeeded, so a failed read produces no callback.
     */
    private void updateCameraSdCardInfo() {
        if (checkLevel1IsValid()) {
            if (mCameraSdCardInfoCallBack != null) {
                if (mDjiCameraSDCardInfo != null && refreshCameraSdcardInfo()) {
                    mCameraSdCardInfoCallBack.onResult(mDjiCameraSDCardInfo);
                }
            } else if (mDjiCameraSDCardInfo != null) {
                refreshCameraSdcardInfo();
            }
        }
    }

    /**
     * Same pattern as updateCameraSdCardInfo, for the system state. A refresh that fails, meaning
     * the read returned -1, triggers no callback and leaves the previous flags in place.
     */
    private void updateCameraSystemState() {
        if (checkLevel1IsValid()) {
            if (mCameraSystemStateCallBack != null) {
                if (mDjiCameraSystemState != null && refreshCameraSystemState()) {
                    mCameraSystemStateCallBack.onResult(mDjiCameraSystemState);
                }
            } else if (mDjiCameraSystemState != null) {
                refreshCameraSystemState();
            }
        }
    }

    /**
     * Stops the update timer first so no tick runs against the caches after they are cleared. It
     * then drops all static listeners and cached objects, and only a new constructor call rebuilds
     * them.
     */
    public void destroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        mCameraSdCardInfoCallBack = null;
        mCameraSystemStateCallBack = null;
        mReceivedVideoDataCallBack = null;
        // Clears the nested references before dropping the property object itself, so any holder
        // of the old object no longer sees the continuous-photo parameters or the GPS holder.
        if (mDjiCameraProperty != null) {
            mDjiCameraProperty.mContinuousPhotoParam = null;
            mDjiCameraProperty.cameraGps = null;
        }
        mDjiCameraProperty = null;
        mDjiCameraSDCardInfo = null;
        mDjiCameraSystemState = null;
    }

    /**
     * Reports a null media with code -1 and a disconnected camera with code -5, both with null
     * data and zero counts. Otherwise the download starts on a worker thread for media.mediaURL.
     * fileDataCallback must not be null.
     */
    @Override
    public void fetchMediaData(DJIMedia media, DJIReceivedFileDataCallBack fileDataCallback) {
        if (checkLevel1IsValid()) {
            DJIError djiError = new DJIError();
            if (media == null) {
                djiError.errorCode = -1;
                djiError.errorDescription = DJIError.getErrorDescriptionByErrcode(djiError.errorCode);
                fileDataCallback.onResult(null, 0, 0, djiError);
            } else if (CameraCommands.isConnected()) {
                downloadFileDataThread(fileDataCallback, media.mediaURL);
            } else {
                djiError.errorCode = -5;
                djiError.errorDescription = DJIError.getErrorDescriptionByErrcode(djiError.errorCode);
                fileDataCallback.onResult(null, 0, 0, djiError);
            }
        }
    }

    /**
     * The order matters: the connection is checked first, then SD card presence, which also
     * refreshes the cached card flag. Only then is the list reset and the loader started. With no
     * card, the callback receives a null list and code 232.
     */
    @Override
    public void fetchMediaList(DJIMediaFetchCallBack callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            if (!CameraCommands.isConnected()) {
                error.errorCode = -5;
                error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
                callback.onResult(null, error);
            } else if (isSdCardExist()) {
                // The list is created lazily and reused afterwards. It is cleared even when a load
                // is already running, and in that case loadFileThread starts no second loader.
                if (this.mMediaList == null) {
                    this.mMediaList = new ArrayList<>();
                } else {
                    this.mMediaList.clear();
                }
                loadFileThread(callback);
            } else {
                error.errorCode = 232;
                error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
                callback.onResult(null, error);
            }
        }
    }

    /**
     * Follows the same checks as fetchMediaData: a null media gives -1 and a disconnected camera
     * gives -5. Otherwise the fetch runs on its own thread, and the result reaches resultCallback
     * from there.
     */
    @Override
    public void fetchMediaThumbnail(DJIMedia media, DJIExecuteResultCallback resultCallback) {
        if (checkLevel1IsValid()) {
            DJIError djiError = new DJIError();
            if (media == null) {
                djiError.errorCode = -1;
                djiError.errorDescription = DJIError.getErrorDescriptionByErrcode(djiError.errorCode);
                resultCallback.onResult(djiError);
            } else if (CameraCommands.isConnected()) {
                getThumbnailThread(resultCallback, media);
            } else {
                djiError.errorCode = -5;
                djiError.errorDescription = DJIError.getErrorDescriptionByErrcode(djiError.errorCode);
                resultCallback.onResult(djiError);
            }
        }
    }

    /**
     * Reports whatever code formatSdCard returns. This method does no checks of its own on
     * connection or card presence.
     */
    @Override
    public void formatSDCard(DJIExecuteResultCallback resultCallback) {
        if (checkLevel1IsValid()) {
            DJIError djiError = new DJIError();
            djiError.errorCode = CameraCommands.formatSdCard();
            djiError.errorDescription = DJIError.getErrorDescriptionByErrcode(djiError.errorCode);
            resultCallback.onResult(djiError);
        }
    }

    /**
     * The getters below share one pattern. The raw value is accepted when it lies between the
     * first and last constant's value(); it is then cached as values()[value] and code 0 is
     * reported. Any other raw value is reported as the error code itself.
     */
    @Override
    public void getCameraActionWhenConnectionBroken(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getActionWhenBreak();
            int errorCode = 0;
            // values()[value] indexes by ordinal, so this relies on each constant's value() being
            // equal to its position in the enum.
            if (value >= CameraActionWhenBreak.Camera_Keep_Current_State.value() && value <= CameraActionWhenBreak.Camera_Enter_Recording.value()) {
                mDjiCameraProperty.cameraAction = CameraActionWhenBreak.values()[value];
            } else {
                // An out-of-range reply leaves the cached cameraAction unchanged and passes the
                // raw number through as the error code.
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * For example, a raw reply inside the Auto to 50Hz range is stored as that anti-flicker
     * constant with code 0. A reply outside the range becomes the error code unchanged.
     */
    @Override
    public void getCameraAntiFlicker(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getAntiFlicker();
            int errorCode = 0;
            if (value >= CameraAntiFlickerType.Camera_Anti_Flicker_Auto.value() && value <= CameraAntiFlickerType.Camera_Anti_Flicker_50Hz.value()) {
                mDjiCameraProperty.antiFlicker = CameraAntiFlickerType.values()[value];
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Returns false, without asking CameraCommands, when the level check fails.
     */
    @Override
    public boolean getCameraConnectIsOk() {
        if (checkLevel1IsValid()) {
            return CameraCommands.isConnected();
        }
        return false;
    }

    /**
     * The range runs from Standard to Soft, and only replies inside it update the cached contrast.
     */
    @Override
    public void getCameraContrast(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getContrast();
            int errorCode = 0;
            if (value >= CameraContrastType.Camera_Contrast_Standard.value() && value <= CameraContrastType.Camera_Contrast_Soft.value()) {
                mDjiCameraProperty.contrast = CameraContrastType.values()[value];
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * The accepted range runs from the Default constant to the +2.0 constant. The raw reply
     * indexes values() directly.
     */
    @Override
    public void getCameraExposureCompensation(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getExposureCompensation();
            int errorCode = 0;
            if (value >= CameraExposureCompensationType.Camera_Exposure_Compensation_Default.value() && value <= CameraExposureCompensationType.Camera_Exposure_Compensation_P_2_0.value()) {
                mDjiCameraProperty.exposureCompensation = CameraExposureCompensationType.values()[value];
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void getCameraExposureMetering(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getExposureMetering();
            int errorCode = 0;
            if (value >= CameraExposureMeteringType.Camera_Exposure_Metering_Center.value() && value <= CameraExposureMeteringType.Camera_Exposure_Metering_Point.value()) {
                mDjiCameraProperty.exposureMetering = CameraExposureMeteringType.values()[value];
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * The reply's coordinates are copied into the cameraGps object made by the constructor, not
     * stored by reference. A null reply leaves the cache unchanged and reports -2.
     */
    @Override
    public void getCameraGps(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            DjiLocationCoordinate2D gps = CameraCommands.getGps();
            int errorCode = 0;
            if (gps != null) {
                mDjiCameraProperty.cameraGps.longitude = gps.longitude;
                mDjiCameraProperty.cameraGps.latitude = gps.latitude;
            } else {
                errorCode = -2;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Accepts values from the Auto constant to the 3200 constant. Anything else is passed back as
     * the error code.
     */
    @Override
    public void getCameraISO(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getIso();
            int errorCode = 0;
            if (value >= CameraISOType.Camera_ISO_Auto.value() && value <= CameraISOType.Camera_ISO_3200.value()) {
                mDjiCameraProperty.iso = CameraISOType.values()[value];
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Accepts values from the RAW constant to the JPEG constant. A value outside that range is
     * reported as the error code.
     */
    @Override
    public void getCameraPhotoFormat(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getPhotoFormat();
            int errorCode = 0;
            if (value >= CameraPhotoFormatType.Camera_Photo_RAW.value() && value <= CameraPhotoFormatType.Camera_Photo_JPEG.value()) {
                mDjiCameraProperty.photoFormat = CameraPhotoFormatType.values()[value];
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * The range runs from the Default constant to the 4608x3456 constant. An in-range reply
     * replaces the cached photo size.
     */
    @Override
    public void getCameraPhotoSize(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getPhotoSize();
            int errorCode = 0;
            if (value >= CameraPhotoSizeType.Camera_Photo_Size_Default.value() && value <= CameraPhotoSizeType.Camera_Photo_Size_4608x3456.value()) {
                mDjiCameraProperty.photoSize = CameraPhotoSizeType.values()[value];
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Both fields must be in range before either is cached, so a reply with a valid resolution but
     * a bad FOV changes nothing and reports 231. A null reply reports -2.
     */
    @Override
    public void getCameraRecordingParam(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            CameraCommands.RecordingParam param = CameraCommands.getRecordingParam();
            int errorCode = 0;
            if (param != null) {
                if (param.resolution < CameraRecordingResolutionType.Camera_Recording_Resolution_Default.value() || param.resolution > CameraRecordingResolutionType.Camera_Recording_Resolution_1920x1080_60p.value() || param.fov < CameraRecordingFovType.Camera_Recording_FOV0.value() || param.fov > CameraRecordingFovType.Camera_Recording_FOV2.value()) {
                    errorCode = 231;
                } else {
                    mDjiCameraProperty.recordingResolution = CameraRecordingResolutionType.values()[param.resolution];
                    mDjiCameraProperty.recordingFov = CameraRecordingFovType.values()[param.fov];
                }
            } else {
                errorCode = -2;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void getCameraSharpness(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getSharpness();
            int errorCode = 0;
            if (value >= CameraSharpnessType.Camera_Sharpness_Standard.value() && value <= CameraSharpnessType.Camera_Sharpness_Soft.value()) {
                mDjiCameraProperty.sharpness = CameraSharpnessType.values()[value];
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * This decodes the same bits as refreshCameraSystemState. The differences are that a failed
     * read (-1) is reported as error -5, and that the callback always fires once the level check
     * passes.
     */
    public void getCameraSytemState(DJIExecuteResultCallback callback) {
        // connectedToPc starts as true and is cleared only when bit 0x80000 is off. The result is
        // the same as refreshCameraSystemState's mapping.
        boolean connectedToPc = true;
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int errorCode = 0;
            int value = CameraCommands.getSystemState();
            if (value == -1) {
                errorCode = -5;
            } else {
                boolean bitSet;
                DJICameraSystemState state = mDjiCameraSystemState;
                if ((0x10000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTakingRawPhoto = bitSet;
                state = mDjiCameraSystemState;
                if ((0x8000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTakingContinusPhoto = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 16) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTakingMultiPhoto = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 8) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTakingOnePhoto = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 4) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isTimeSynced = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 32) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isRecording = bitSet;
                state = mDjiCameraSystemState;
                if ((0x4000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isCameraOverHeated = bitSet;
                state = mDjiCameraSystemState;
                if ((0x2000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isCameraSensorError = bitSet;
                state = mDjiCameraSystemState;
                if ((0x1000 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isInvalidOperation = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 384) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isSeriousError = bitSet;
                state = mDjiCameraSystemState;
                if ((0x800 & value) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isSDCardExist = bitSet;
                state = mDjiCameraSystemState;
                if ((value & 2) != 0) {
                    bitSet = true;
                } else {
                    bitSet = false;
                }
                state.isUSBMode = bitSet;
                DJICameraSystemState pcState = mDjiCameraSystemState;
                // As in refreshCameraSystemState, bit 0x80000 decides isConnectedToPC. A -1 reply
                // skips every assignment, so the cached flags keep their previous values.
                if ((0x80000 & value) == 0) {
                    connectedToPc = false;
                }
                pcState.isConnectedToPC = connectedToPc;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Returns null when the level is too low. Otherwise it returns whatever version string
     * CameraCommands gives.
     */
    @Override
    public String getCameraVersion() {
        if (checkLevel1IsValid()) {
            return CameraCommands.getVersion();
        }
        return null;
    }

    /**
     * Accepts raw values from the Auto constant to the Indoor constant. Anything else becomes the
     * error code.
     */
    @Override
    public void getCameraWhiteBalance(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getWhiteBalance();
            int errorCode = 0;
            if (value >= CameraWhiteBalanceType.Camera_White_Balance_Auto.value() && value <= CameraWhiteBalanceType.Camera_White_Balance_Indoor.value()) {
                mDjiCameraProperty.whiteBalance = CameraWhiteBalanceType.values()[value];
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Caches the count and interval only when the count is in 1 to 255 and the interval in 1 to
     * 65535. For example, a count of 0 or an interval of 70000 reports 231 and leaves the cache
     * untouched. A null reply reports -2.
     */
    public void getContinuousCapture(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            CameraCommands.ContinuousPhotoParam param = CameraCommands.getContinuousPhotoParam();
            int errorCode = 0;
            if (param != null) {
                if (param.count >= 1 && param.count <= 255 && param.interval >= 1 && param.interval <= 65535) {
                    mDjiCameraProperty.mContinuousPhotoParam.count = param.count;
                    mDjiCameraProperty.mContinuousPhotoParam.interval = param.interval;
                } else {
                    errorCode = 231;
                }
            } else {
                errorCode = -2;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Identical checks and effects to getContinuousCapture: both read the same command and write
     * the same cached object.
     */
    @Override
    public void getContinuousPhotoParam(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            CameraCommands.ContinuousPhotoParam param = CameraCommands.getContinuousPhotoParam();
            int errorCode = 0;
            if (param != null) {
                if (param.count >= 1 && param.count <= 255 && param.interval >= 1 && param.interval <= 65535) {
                    mDjiCameraProperty.mContinuousPhotoParam.count = param.count;
                    mDjiCameraProperty.mContinuousPhotoParam.interval = param.interval;
                } else {
                    errorCode = 231;
                }
            } else {
                errorCode = -2;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Returns the shared cached property object itself, not a copy, so later getter calls change
     * what the caller already holds. It returns null when the level is too low.
     */
    @Override
    public DJICameraProperty getDjiCameraProperty() {
        if (checkLevel1IsValid()) {
            return mDjiCameraProperty;
        }
        return null;
    }

    /**
     * Only the Shot_3 and Shot_5 values are accepted and cached. Any other reply, whatever its
     * size, is reported as the error code.
     */
    public void getMultiCaptureCount(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getMultiShotCount();
            int errorCode = 0;
            if (value == CameraMultiShotCount.Camera_Multi_Shot_3.value() || value == CameraMultiShotCount.Camera_Multi_Shot_5.value()) {
                if (value == CameraMultiShotCount.Camera_Multi_Shot_3.value()) {
                    mDjiCameraProperty.multiShotCount = CameraMultiShotCount.Camera_Multi_Shot_3;
                } else if (value == CameraMultiShotCount.Camera_Multi_Shot_5.value()) {
                    mDjiCameraProperty.multiShotCount = CameraMultiShotCount.Camera_Multi_Shot_5;
                }
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Same logic as getMultiCaptureCount, writing to the same cached multiShotCount field.
     */
    @Override
    public void getMutiPhotoCount(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            int value = CameraCommands.getMultiShotCount();
            int errorCode = 0;
            if (value == CameraMultiShotCount.Camera_Multi_Shot_3.value() || value == CameraMultiShotCount.Camera_Multi_Shot_5.value()) {
                if (value == CameraMultiShotCount.Camera_Multi_Shot_3.value()) {
                    mDjiCameraProperty.multiShotCount = CameraMultiShotCount.Camera_Multi_Shot_3;
                } else if (value == CameraMultiShotCount.Camera_Multi_Shot_5.value()) {
                    mDjiCameraProperty.multiShotCount = CameraMultiShotCount.Camera_Multi_Shot_5;
                }
            } else {
                errorCode = value;
            }
            error.errorCode = errorCode;
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Returns null when the level is too low. Otherwise the camera's own report decides between
     * Plus and Vision, with Vision as the fallback.
     */
    @Override
    public CameraVisionType getVisionType() {
        if (!checkLevel1IsValid()) {
            return null;
        }
        if (CameraCommands.isPlusVision()) {
            return CameraVisionType.Camera_Type_Plus;
        }
        return CameraVisionType.Camera_Type_Vision;
    }

    /**
     * The setters below pass the constant's value() straight to CameraCommands and report the
     * returned code. The cached property object is not updated; a getter must be called to refresh
     * it.
     */
    @Override
    public void restoreCameraDefaultSettings(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.restoreDefaults();
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * The callback is handed to CameraCommands, so this class builds no DJIError and
     * CameraCommands decides when the callback runs.
     */
    @Override
    public void saveCameraConfig(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            CameraCommands.saveConfig(callback);
        }
    }

    /**
     * action must not be null, because value() is called on it before anything else.
     */
    @Override
    public void setCameraActionWhenConnectionBroken(CameraActionWhenBreak action, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setActionWhenBreak(action.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setCameraAntiFlicker(CameraAntiFlickerType type, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setAntiFlicker(type.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setCameraContrast(CameraContrastType type, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setContrast(type.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setCameraExposureCompensation(CameraExposureCompensationType type, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setExposureCompensation(type.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setCameraExposureMetering(CameraExposureMeteringType type, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setExposureMetering(type.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Needs exactly level 2, not just level 1. Below that, the callback is never called.
     */
    @Override
    public void setCameraFilePrefix(String prefix, DJIExecuteResultCallback callback) {
        if (checkLevel2IsValid()) {
            DJIError error = new DJIError();
            // The prefix must be exactly four characters from A to Z or an underscore. For
            // example, DJI_ passes, while dji_ or AB are rejected with -1 before any command is
            // sent.
            if (prefix == null || prefix.length() != 4 || !checkFilePrefix(prefix)) {
                error.errorCode = -1;
                error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
                callback.onResult(error);
                return;
            }
            error.errorCode = CameraCommands.setFilePrefix(prefix);
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * The coordinate is forwarded as given, with no null or range check here; the returned code
     * decides the result.
     */
    @Override
    public void setCameraGps(DjiLocationCoordinate2D gps, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setGps(gps);
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setCameraISO(CameraISOType type, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setIso(type.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * The mode's value() is sent unchanged. Unlike startTakePhoto, no remapping happens here.
     */
    @Override
    public void setCameraMode(CameraMode mode, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setMode(mode.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setCameraPhotoFormat(CameraPhotoFormatType type, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setPhotoFormat(type.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setCameraPhotoSize(CameraPhotoSizeType type, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setPhotoSize(type.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * Both values are sent in one command, so the resolution and FOV succeed or fail together
     * under a single code.
     */
    @Override
    public void setCameraRecordingParam(CameraRecordingResolutionType resolution, CameraRecordingFovType fov, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setRecordingParam(resolution.value(), fov.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setCameraSharpness(CameraSharpnessType type, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setSharpness(type.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setCameraWhiteBalance(CameraWhiteBalanceType type, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setWhiteBalance(type.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * The count and interval go to the camera unchecked. The 1 to 255 and 1 to 65535 limits are
     * enforced only when the parameters are read back.
     */
    public void setContinuousCapture(int count, int interval, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setContinuousPhoto(count, interval);
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setContinuousPhotoParam(int count, int interval, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setContinuousPhoto(count, interval);
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setDjiCameraFileNameInfoCallBack(DJICameraFileNameInfoCallBack callback) {
        if (checkLevel2IsValid()) {
            CameraCommands.setFileNameInfoCallBack(callback);
        }
    }

    /**
     * Stores the listener statically. Timer ticks deliver to it only while startUpdateTimer's
     * timer is running, and passing null switches ticks to a silent refresh.
     */
    @Override
    public void setDjiCameraSdcardInfoCallBack(DJICameraSdCardInfoCallBack callback) {
        if (checkLevel1IsValid()) {
            mCameraSdCardInfoCallBack = callback;
        }
    }

    /**
     * Like the SD card listener, this is called from the timer's thread on each successful
     * refresh, and null stops delivery.
     */
    @Override
    public void setDjiCameraSystemStateCallBack(DJICameraSystemStateCallBack callback) {
        if (checkLevel1IsValid()) {
            mCameraSystemStateCallBack = callback;
        }
    }

    /**
     * Sends the same command as setMutiPhotoCount. cameraMultiShotCount must not be null.
     */
    public void setMultiCaptureCount(CameraMultiShotCount cameraMultiShotCount, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setMultiShotCount(cameraMultiShotCount.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    @Override
    public void setMutiPhotoCount(CameraMultiShotCount count, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.setMultiShotCount(count.value());
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }

    /**
     * No level check here, unlike the other listener setters. onVideoRecv forwards frames to
     * whatever is stored, and null stops forwarding.
     */
    @Override
    public void setReceivedVideoDataCallBack(DJIReceivedVideoDataCallBack callback) {
        mReceivedVideoDataCallBack = callback;
    }

    /**
     * No level check here. The work runs on a separate thread and the method always returns true
     * immediately, so the return value says nothing about whether the camera accepted the change.
     */
    @Override
    public boolean setStreamType(CameraPreviewResolutionType resolutionType) {
        new StreamTypeSetThread(this, resolutionType).start();
        return true;
    }

    /**
     * Completion is reported by CameraCommands through the given callback. This method only checks
     * the level.
     */
    @Override
    public void startRecord(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            CameraCommands.startRecord(callback);
        }
    }

    @Override
    public void startTakePhoto(CameraCaptureMode captureMode, DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            int commandValue = captureMode.value();
            // This mapping is sequential, not one-bit like getStreamType: 0→1, 1→2, 2→3. Any other mode
            // value is passed through unchanged.
            switch (commandValue) {
                case 0:
                    commandValue = 1;
                    break;
                case 1:
                    commandValue = 2;
                    break;
                case 2:
                    commandValue = 3;
                    break;
                default:
                    break;
            }
            // The remapped value selects the mode. The callback goes to CameraCommands, which
            // reports the outcome.
            CameraCommands.startTakePhotoInMode(commandValue, callback);
        }
    }

    @Override
    public void startTakePhoto(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            CameraCommands.startTakePhoto(callback);
        }
    }

    /**
     * Returns false when the level is too low or a timer is already running, so two timers never
     * run at once.
     */
    @Override
    public boolean startUpdateTimer(int period) {
        if (!checkLevel1IsValid()) {
            return false;
        }
        if (mTimer != null) {
            return false;
        }
        // The period is held to at least 100 ms. For example, a request of 50 becomes 100.
        if (period < 100) {
            period = 100;
        }
        mTimer = new Timer();
        // The first tick runs immediately, with zero delay, and later ticks follow every period
        // milliseconds on the Timer's own thread.
        mTimer.schedule(new CameraTimeTask(), 0, period);
        return true;
    }

    @Override
    public void stopRecord(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            CameraCommands.stopRecord(callback);
        }
    }

    @Override
    public void stopTakePhoto(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            CameraCommands.stopTakePhoto(callback);
        }
    }

    /**
     * Returns false when no timer is running. Otherwise it stops the timer and reports true.
     */
    @Override
    public boolean stopUpdateTimer() {
        if (!checkLevel1IsValid()) {
            return false;
        }
        if (mTimer == null) {
            return false;
        }
        // cancel stops future ticks, purge removes the cancelled task, and clearing the field lets
        // a later startUpdateTimer create a new timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        return true;
    }

    /**
     * Reports the code from CameraCommands.syncTime. The cached isTimeSynced flag changes only on
     * the next system-state refresh.
     */
    @Override
    public void syncTime(DJIExecuteResultCallback callback) {
        if (checkLevel1IsValid()) {
            DJIError error = new DJIError();
            error.errorCode = CameraCommands.syncTime();
            error.errorDescription = DJIError.getErrorDescriptionByErrcode(error.errorCode);
            callback.onResult(error);
        }
    }
}
