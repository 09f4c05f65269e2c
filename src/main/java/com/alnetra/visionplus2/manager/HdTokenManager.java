/*
 * Uploads flight logs, with matching screenshots, to a remote service and keeps track of which
 * logs were already sent. The instance registers on the greenrobot EventBus when it is built and
 * handles two event types on a background thread: a CallbackHolder starts a check of the stored
 * user token, and a PendingResult starts a sync. A sync first loads, once, the set of MD5 hashes
 * of sent logs from a hidden file. It then picks unsent logs and their screenshots within a
 * 20-part budget and posts them as one multipart request. Afterwards it adds the hashes of
 * accepted logs to the set and rewrites the file. Results go back through the event's callback as
 * integer codes, a partial batch posts a new sync event after a short delay, and stop()
 * unregisters from the bus.
 */
package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alnetra.visionplus2.Tools;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.touch.Md5Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Holds the sync state for each instance; uploading and tokenTestRunning are static, so every
 * instance shares them.
 */
public class HdTokenManager {
    private Context context;
    /**
     * When true, a sync request does nothing: manual requests get code 6 back and no files are
     * read.
     */
    private boolean autoSync = false;
    public static boolean uploading;
    // True while a token test runs, so that no second one starts
    public static boolean tokenTestRunning;
    /**
     * Set while a sync runs, so a second sync event that arrives meanwhile returns early, with
     * code 1 for a manual request.
     */
    private boolean syncing;
    /**
     * Guards the one-time read of the history file; it becomes true after the first loadHistory
     * call even when the file is missing or unreadable.
     */
    private boolean historyLoaded;
    // 16-byte hashes of flight logs that were already uploaded
    private HashMap<ByteBuffer, Integer> uploadedHashes;

    public HdTokenManager(Context context) {
        this.context = context;
        this.syncing = false;
        uploading = false;
        uploadedHashes = new HashMap<>();
        historyLoaded = false;

        // The two onEventBackgroundThread handlers only receive events while the instance is
        // registered; stop() undoes this.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    /**
     * Checks the stored user token against the server's auth endpoint. It reports 3 when no token
     * is set, -1 without network, 0 when the trimmed body is exactly OK, 1 for any other body
     * (error pages included) and 2 when the request throws. EventBus calls it on a background
     * thread, so the blocking network calls do not run on the posting thread.
     */
    @SuppressWarnings("unused")
    public void onEventBackgroundThread(VisionPlusActivity.CallbackHolder holder) {
        tokenTestRunning = true;
        Log.d("UploadManager","starting token test");
        if (VisionPlusActivity.settings.healthyDronesHash == null || VisionPlusActivity.settings.healthyDronesHash.equals("")) {
            if (holder.callback != null)
                holder.callback.onResult(3);
            return;
        }
        if (!Tools.isNetworkAvailable(context)) {
            if (holder.callback != null)
                holder.callback.onResult(-1);
            return;
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        // Set just before each return in the try block; the finally block also runs on those
        // returns, so it reports code 2 only when an exception cut the request short.
        boolean answered = false;

        try{
            // The base address can be overridden through the visionplus.hd.url system property,
            // and the token travels in the query string.
            URL url = new URL(String.format("%s/auth-api?usertoken=%s", System.getProperty("visionplus.hd.url", "https://healthydrones.com"), VisionPlusActivity.settings.healthyDronesHash));
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Cache-Control", "no-cache");

            // HttpURLConnection throws from getInputStream for error statuses, so the error stream
            // is read instead to still get the body.
            if (conn.getResponseCode() >= 400)
                is = new BufferedInputStream(conn.getErrorStream());
            else
                is = new BufferedInputStream(conn.getInputStream());

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line).append("\n");
            br.close();
            String response = sb.toString();
            Log.d("UploadManager", String.format("response: \n%s", response));
            // The loop adds a newline after every line, so trim is needed; a body of OK with a
            // trailing line end still matches.
            if (response.trim().equals("OK")) {
                if (holder.callback != null)
                    holder.callback.onResult(0);
                answered = true;
                return;
            }
            if (holder.callback != null)
                holder.callback.onResult(1);
            answered = true;
            return;
        }
        catch(MalformedURLException e){
            e.printStackTrace();
        }
        catch(ProtocolException e){
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null)
                conn.disconnect();
            if (!answered && holder.callback != null)
                holder.callback.onResult(2);
        }
    }

    /** The folder the flight logs are written to and uploaded from. */
    public static File getLogFolder() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LitchiApp/flightlogs");
    }

    /**
     * Enabling this blocks all later syncs, manual ones included; see the autoSync check in the
     * sync handler.
     */
    public void setAutoSync(boolean enable) {
        autoSync = enable;
    }

    /**
     * Runs one sync pass. A cancelable PendingResult is an automatic request and never gets a
     * callback. A non-cancelable one with a callback is manual and is answered with a code: 6 sync
     * blocked, 3 no token, -1 no network, 1 already syncing, 4 nothing to send, or a code from
     * uploadFiles or handleUploadResponse.
     */
    @SuppressWarnings("unused")
    public void onEventBackgroundThread(VisionPlusActivity.PendingResult result) {
        boolean manualSync = !result.cancelable && result.callback != null;
        // Only the Inspire model with loaded settings syncs; automatic requests also need
        // hdAutoSync, while manual ones skip that setting.
        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE && VisionPlusActivity.settings != null
                && (!result.cancelable || VisionPlusActivity.settings.hdAutoSync)) {
            // After a failed automatic upload, autosyncRetry holds a time one hour ahead.
            // Automatic requests before then are dropped, and the first one after it clears the
            // timer and proceeds. Manual requests ignore the timer.
            if (result.cancelable && VisionPlusActivity.settings.autosyncRetry != 0) {
                if (System.currentTimeMillis() < VisionPlusActivity.settings.autosyncRetry) {
                    Log.d("UploadManager", "cancelling auto sync due to autosyncretry timer");
                    return;
                }
                VisionPlusActivity.settings.setAutosyncRetry(0);
            }
            boolean success = false;
            if (autoSync) {
                if (manualSync)
                    result.callback.onResult(6, "");
                return;
            }
            if (VisionPlusActivity.settings.healthyDronesHash == null || VisionPlusActivity.settings.healthyDronesHash.equals("")) {
                if (manualSync)
                    result.callback.onResult(3, "");
                return;
            }
            if (!Tools.isNetworkAvailable(context)) {
                if (manualSync)
                    result.callback.onResult(-1, "");
                return;
            }
            if (syncing) {
                Log.d("UploadManager", "already syncing, leaving");
                if (manualSync)
                    result.callback.onResult(1, "");
                return;
            }
            // The flag stays set until the end of the handler, so events delivered meanwhile leave
            // at the check above.
            syncing = true;
            Log.d("UploadManager", "syncing with hd");
            // The uploaded-hash set must be filled from disk before the candidate logs are
            // filtered against it.
            ensureHistoryLoaded();
            String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            File folder = getLogFolder();
            folder.mkdirs();
            ArrayList<File> files = new ArrayList<>();
            ArrayList<File> imageFiles = new ArrayList<>();
            HashMap<String, Integer> fileNameMap = new HashMap<>();

            boolean partial = false;
            if (folder.exists()) {
                File[] listOfFiles = folder.listFiles();
                // Only names containing _v2 are candidates. The first 20 unsent logs are kept,
                // each with its list index in fileNameMap. Finding any further unsent log marks
                // the batch partial, so another pass follows.
                for (File f : listOfFiles) {
                    if (!f.getName().contains("_v2")) continue;
                    if (files.size() >= 21) break;

                    // The MD5 reads each candidate in full, so logs that were already sent are
                    // still hashed on every pass; a file whose hash cannot be computed is skipped.
                    byte[] md5 = Md5Util.computeMd5(f);
                    if (md5 == null || uploadedHashes.containsKey(ByteBuffer.wrap(md5, 0, 16)))
                        continue;
                    if (files.size() < 20) {
                        fileNameMap.put(f.getName(), files.size());
                        files.add(f);
                    } else
                        partial = true;
                }
            }
            Log.d("UploadManager", String.format("initialFilesToUpload size: %d", files.size()));
            if (files.size() > 0) {
                // Screenshots are only looked for when at least one log is pending; otherwise the
                // else branch reports code 4 to a manual request.
                File imageFolder = new File(extPath + "/LitchiApp/screenshots");
                imageFolder.mkdirs();
                LinkedHashMap<Integer, ArrayList<File>> images = new LinkedHashMap<>();
                ArrayList<File> filesToUpload = new ArrayList<>();
                if (imageFolder.exists()) {
                    // Group 1 is the log name without extension, so abc_v2_photo_3.jpg pairs with
                    // abc_v2.csv.
                    final String pattern = "^(.*)_(video|photo)_\\d+\\.jpg$";
                    final Pattern r = Pattern.compile(pattern);
                    File[] listOfFiles = imageFolder.listFiles();
                    for (File f : listOfFiles) {
                        Matcher m = r.matcher(f.getName());
                        // screenshots go with their logs only with photo sync on
                        if (!m.matches() || VisionPlusActivity.settings.hdPhotoSync == 0) continue;

                        // Images whose log is not in this batch are ignored; the others are
                        // grouped by log index in the order listFiles returns them.
                        Integer idx = fileNameMap.get(m.group(1) + ".csv");
                        if (idx == null) continue;

                        ArrayList<File> logImages = images.get(idx);
                        if (logImages == null) {
                            logImages = new ArrayList<>();
                            logImages.add(f);
                            images.put(idx, logImages);
                        } else {
                            logImages.add(f);
                        }
                    }
                    // at most 20 parts per request, a log counts together with its screenshots
                    int total = 0;
                    // A group that would push the total past 20 is skipped rather than ending the
                    // loop, so a smaller later group can still fit. For example, log 0 with 15
                    // images takes 16 parts and log 1 with 5 images would need 6, so log 1 is
                    // skipped, while a log 2 with no images brings the total to 17.
                    for (int i = 0; i < files.size(); i++) {
                        ArrayList<File> logImages = images.get(i);
                        int count = 1;
                        if (logImages != null) {
                            count += logImages.size();
                        }
                        if (total + count > 20) continue;
                        filesToUpload.add(files.get(i));
                        if (logImages != null)
                            imageFiles.addAll(logImages);
                        total += count;
                    }
                    // Skipped logs stay out of the history, so the follow-up pass picks them up
                    // again.
                    if (files.size() > filesToUpload.size())
                        partial = true;
                }
                Log.d("UploadManager", String.format("total: %d, files: %d, images: %d", filesToUpload.size() + imageFiles.size(), filesToUpload.size(), imageFiles.size()));

                // The follow-up pass only starts when this upload succeeded; after a failure the
                // remaining logs wait for a later event.
                success = uploadFiles(filesToUpload, imageFiles, result, partial);
                if (success && partial) {
                    // immediately queue up another upload request
                    if (result.cancelable) {
                        // Automatic follow-ups wait 2000 ms and are posted as new automatic
                        // requests. Manual ones wait 250 ms and carry the same callback, so the
                        // caller also hears about each later batch.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.PendingResult(true));
                            }
                        }).start();
                    }
                    else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.PendingResult(false, result.callback));
                            }
                        }).start();
                    }
                }
            }
            else {
                if (manualSync)
                    result.callback.onResult(4, "");
            }
            syncing = false;
        }
    }

    /**
     * Sends the token, the gzip-compressed logs and the raw screenshots in one multipart/form-data
     * POST, and returns whether the server accepted the batch. A manual request gets code 2 when
     * the request fails before the response is handled. An automatic request that does not succeed
     * arms the one-hour autosync retry timer.
     */
    private boolean uploadFiles(ArrayList<File> files, ArrayList<File> images, VisionPlusActivity.PendingResult result, boolean partial) {
        boolean manualSync = !result.cancelable && result.callback != null;

        Log.d("UploadManager", "starting uploads");
        boolean badSendoff = false;
        boolean success = false;
        boolean completed = false;
        URL url;
        HttpURLConnection conn = null;
        DataOutputStream request = null;
        InputStream is = null;
        RandomAccessFile reader = null;
        ByteArrayOutputStream baos = null;
        GZIPOutputStream gzos = null;
        try {
            // Uses the same overridable base address as the token check.
            url = new URL(System.getProperty("visionplus.hd.url", "https://healthydrones.com") + "/upload-api");
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            // Each part ends with CRLF and --boundary, and the next part starts with CRLF. This
            // gives --boundary CRLF, the headers, CRLF CRLF, the body, CRLF --boundary.
            String boundary = "*****";
            String crlf = "\r\n";
            String twoHyphens = "--";
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            request = new DataOutputStream(conn.getOutputStream());
            Log.d("UploadManager", "preparing upload request");

            //write user token
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"usertoken\"" + crlf + crlf);
            request.writeBytes(VisionPlusActivity.settings.healthyDronesHash + crlf);
            request.writeBytes(twoHyphens + boundary);

            //write log files
            int imageCount = images.size(); //file count for ensuring array[] syntax
            for (File fileIn : files) {
                request.writeBytes(crlf);
                // The field is named file[] whenever the request holds more than one file part,
                // logs and images together, and file for a single log. Each log's filename gets
                // .gz, which handleUploadResponse strips to match the reply.
                request.writeBytes("Content-Disposition: form-data; name=\"file" + (files.size() + imageCount > 1 ? "[]" : "") + "\"; filename=\"" + fileIn.getName() + ".gz\"" + crlf);
                request.writeBytes("Content-Type: application/octet-stream" + crlf + crlf);

                // Each log is read fully into memory and gzipped into a byte array before it is
                // written to the request.
                baos = new ByteArrayOutputStream();
                gzos = new GZIPOutputStream(baos);
                reader = new RandomAccessFile(fileIn.getAbsolutePath(), "r");
                byte[] buffer = new byte[(int) reader.length()];
                reader.readFully(buffer);
                reader.close();
                gzos.write(buffer);
                gzos.close();
                request.write(baos.toByteArray());
                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary);
            }

            //write images if any
            if (imageCount > 0) {
                // Screenshots are sent as stored, without compression, always under file[] since
                // there is at least one log with them.
                for (File fileIn : images) {

                    request.writeBytes(crlf);
                    request.writeBytes("Content-Disposition: form-data; name=\"file[]\"; filename=\"" + fileIn.getName() + "\"" + crlf);
                    request.writeBytes("Content-Type: image/jpeg" + crlf + crlf);

                    reader = new RandomAccessFile(fileIn.getAbsolutePath(), "r");
                    byte[] buffer = new byte[(int) reader.length()];
                    reader.readFully(buffer);
                    reader.close();
                    request.write(buffer);

                    request.writeBytes(crlf);
                    request.writeBytes(twoHyphens + boundary);
                }
            }

            //finished
            request.writeBytes(twoHyphens);
            // The two hyphens written just before turn the last boundary into the closing
            // --boundary-- marker.
            request.flush();
            request.close();

            // getResponseCode completes the request and waits for the reply; the status decides
            // which stream holds the body.
            int statusCode = conn.getResponseCode();
            if (statusCode >= 400)
                is = new BufferedInputStream(conn.getErrorStream());
            else
                is = new BufferedInputStream(conn.getInputStream());

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line).append("\n");
            br.close();
            String response = sb.toString();
            Log.d("UploadManager", String.format("response: \n%s", response));

            // completed is set only after the response has been handled, so an exception while
            // writing or reading leaves it false and the finally block sends code 2.
            success = handleUploadResponse(statusCode, response, files, result, partial);
            completed = true;
        }
        catch(MalformedURLException e){
            e.printStackTrace();
        }
        catch(ProtocolException e){
            e.printStackTrace();
        }
        catch(UnknownHostException e){
            e.printStackTrace();
            badSendoff = true;
        }
        catch(SocketTimeoutException e){
            e.printStackTrace();
            badSendoff = true;
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally {
            if (is != null) {
                try { is.close();} catch (IOException e) {e.printStackTrace();}
            }
            if (conn != null)
                conn.disconnect();
            if (!completed && manualSync)
                result.callback.onResult(2, "");
        }
        // 1000 * 60 * 60 is 3,600,000 ms, one hour; the sync handler drops automatic requests
        // until then.
        if (result.cancelable && (!success || badSendoff))
            VisionPlusActivity.settings.setAutosyncRetry(System.currentTimeMillis() + 1000 * 60 * 60);
        return success;
    }

    /**
     * Parses the server's reply and marks the accepted logs as uploaded. Only status 200 is
     * parsed; any other status gives a manual request code 1 and returns false.
     */
    private boolean handleUploadResponse(int statusCode, String response, ArrayList<File> files, VisionPlusActivity.PendingResult result, boolean partial) {
        boolean manualSync = !result.cancelable && result.callback != null;
        
        if (statusCode == 200) {
            //parse response, mark uploaded files
            String[] lines = response.split("\n");
            // The body was rebuilt with a newline after every line, and split drops trailing empty
            // strings, so the last element is the final real line, which carries the batch status.
            int lastLine = lines.length - 1;
            String error = null;
            String detail = null;
            int uploadCount = 0;
            HashMap<String, Integer> uploadedFiles = new HashMap<>();
            for (int i = 0; i < lines.length; i++) {
                String l = lines[i];
                if (i == lastLine)
                    error = l.trim();
                else {
                    // The other lines hold comma-separated cells: id, code, file name and an
                    // optional detail. Lines with fewer than three cells are ignored. detail keeps
                    // the value from the last such line and goes out with code 5 when the status
                    // is not a success.
                    String[] cells = l.split(",");
                    if (cells.length < 3)
                        continue;
                    String id = cells[0]; //not used
                    String code = cells[1];
                    String fileName = cells[2];
                    detail = "";
                    if (cells.length > 3)
                        detail = cells[3];

                    // Code 0 marks an accepted part, and only names containing .gz count. For
                    // example, 12,0,abc_v2.csv.gz records abc_v2.csv, while lines for screenshots
                    // are ignored.
                    if (code != null && code.equals("0") && fileName != null && fileName.contains(".gz")) {
                        uploadedFiles.put(fileName.replace(".gz", ""), 1);
                    }
                }
            }
            // Only logs sent in this batch are matched, so names in the reply that are not in
            // files mark nothing.
            for (File f : files) {
                if (!uploadedFiles.containsKey(f.getName()))
                    continue;
                markUploaded(f);
                ++uploadCount;
            }
            Log.d("UploadManager", String.format("uploaded %d files", uploadCount));
            // The history file is rewritten only when something new was accepted.
            if (uploadCount > 0)
                saveHistory();
            // PARTIAL or SUCCESS counts as success even if no log was marked. A manual request
            // gets code 0 with count_flag, for example 3_1 for three logs marked with more left
            // locally.
            if (error != null && (error.equals("PARTIAL") || error.equals("SUCCESS"))) {
                if (manualSync)
                    result.callback.onResult(0, uploadCount + "_" + (partial ? 1 : 0));
                return true;
            }
            if (manualSync)
                result.callback.onResult(5, detail == null ? "" : detail);
            return false;
        }

        if (manualSync)
            result.callback.onResult(1, "");
        return false;
    }

    /**
     * Adds the file's MD5 to the in-memory history; saveHistory must run afterwards for it to
     * persist. ByteBuffer keys compare by their remaining bytes, so a fresh wrap of the same hash
     * matches the stored key.
     */
    public void markUploaded(File file){
        ensureHistoryLoaded();
        byte[] md5 = Md5Util.computeMd5(file);
        if (md5 != null)
            uploadedHashes.put(ByteBuffer.wrap(md5, 0, 16), 1);
    }

    /**
     * Reads the history file at most once per instance; later calls reuse the in-memory set.
     */
    private void ensureHistoryLoaded(){
        if (!historyLoaded) {
            loadHistory();
            historyLoaded = true;
        }
    }

    /**
     * Reads .flogs, a plain run of 16-byte MD5 hashes, into uploadedHashes. A missing file leaves
     * the set as it is, and read errors are only printed.
     */
    private void loadHistory(){
        Log.d("UploadManager", "init history...");
        String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(extPath + "/LitchiApp/.flogs");
        RandomAccessFile inputFile = null;

        try{
            if (file.exists()){
                inputFile = new RandomAccessFile(file, "r");
                long len = inputFile.length();
                byte[] allHashes = new byte[(int)len];
                inputFile.readFully(allHashes);
                ByteBuffer b;

                for (int i = 0; i < len; i+=16){
                    // Each hash is copied into its own array, so each key holds its own bytes; 48
                    // bytes on disk give keys at offsets 0, 16 and 32.
                    b = ByteBuffer.wrap(Arrays.copyOfRange(allHashes, i, i+16), 0, 16);
                    uploadedHashes.put(b, 1);
                }
            }
        }
        catch (EOFException e){
            e.printStackTrace();
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if (inputFile != null) {
                try {
                    inputFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("UploadManager", String.format("history size: %d", uploadedHashes.size()));
    }

    /**
     * Truncates .flogs and writes every hash in the set, in the map's iteration order.
     */
    private void saveHistory(){
        Log.d("UploadManager", "saving history");
        // Loading first matters because the file is rewritten from the set alone; without it, a
        // set holding only new hashes would erase the older history.
        ensureHistoryLoaded();
        FileOutputStream fs = null;
        try{
            String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(extPath + "/LitchiApp/.flogs");
            fs = new FileOutputStream(file);
            byte[] hash = new byte[16];
            for (Map.Entry<ByteBuffer, Integer> e : uploadedHashes.entrySet()){
                ByteBuffer b = e.getKey();
                // get moves the buffer's position to 16 and rewind puts it back to 0. Without
                // that, the key would have no remaining bytes, which changes its hashCode and
                // equals and leaves it unfindable in the map.
                b.get(hash, 0, 16);
                ((Buffer) b).rewind();
                fs.write(hash);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * After this call the instance gets no more token-test or sync events.
     */
    public void stop() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }
}
