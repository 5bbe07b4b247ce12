/*
 * Reads and writes small text files for the upgrade flow and copies files through NIO channels.
 * Reads first check that the file exists and is readable, then open a buffered stream and join its
 * lines as UTF-8. Writes turn a string into a byte stream and copy it into a target file,
 * reporting through a WriteCallback. replaceFileWithText builds on that write: it fills a temp
 * file first and, only on success, deletes the target and renames the temp file over it. Most
 * failures are logged and come back as null, false or onError rather than as exceptions.
 */
package app.upgrade.ui;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

import app.upgrade.log.UpgradeLogger;
import app.upgrade.util.StreamUtils;
import app.upgrade.util.StringUtils;

public class FileIo {

    public static final String TAG = "itvUpgrade";
    public static final String CHARSET_NAME = "UTF-8";
    /**
     * Size of each read and write chunk; a 25000-byte ByteArrayInputStream is written in chunks of
     * 10240, 10240 and 4520 bytes.
     */
    public static final int BUFFER_SIZE = 10240;// 缓冲区大小

    /**
     * Holds the callback of the most recent writeStreamToFile call; each write replaces it, so all
     * writes on one instance share this field.
     */
    public WriteCallback callback = null;

    /**
     * Returns null instead of throwing when the file is missing, unreadable or cannot be opened. A
     * null file also gives null, because the NullPointerException from exists() is caught below.
     * The caller owns the returned stream, and readText closes it.
     */
    private InputStream openInputStream(File file) {
        try {
            if (!file.exists()) {
                UpgradeLogger.logError(TAG, "read " + file.getAbsolutePath() + " fail! reason : targetFile not exist");
                return null;
            }
            if (!file.canRead()) {
                UpgradeLogger.logError(TAG, "read " + file.getAbsolutePath()
                        + " targetFile fail! reason : targetFile can not read");
                return null;
            }
            return new BufferedInputStream(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLogger.logError(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * A null or empty path is rejected before a File is built, and gives null like the other
     * failure cases.
     */
    private InputStream openInputStreamByPath(String filePath) {
        if (StringUtils.isNullOrEmpty(filePath)) {
            UpgradeLogger.logError(TAG, "read " + filePath + " fail! reason : targetFile is null");
            return null;
        }
        return openInputStream(new File(filePath));
    }

    /**
     * Copies the whole stream into targetFile in BUFFER_SIZE chunks and reports the outcome on the
     * given callback, which is also stored in the callback field. A null stream ends the call with
     * onError before any file is opened; stringToStream returns one for null or empty text.
     */
    private void writeStreamToFile(InputStream inputStream, File targetFile, WriteCallback callback) {
        this.callback = callback;
        if (inputStream == null) {
            UpgradeLogger.logError(TAG, "inputStream write targetFile fail! reason : inputStream is null ");
            if (this.callback != null) {
                this.callback.onError("inputStream write targetFile fail! reason : inputStream or targetFile is null ");
            }
            return;
        }
        // isFileReady only passes for a target that already exists and is readable and writable; a
        // failed check is reported through onError.
        if (!isFileReady(targetFile)) {
            UpgradeLogger.logError(TAG, "inputStream write targetFile fail! reason : ready() not pass");
            if (this.callback != null) {
                this.callback.onError("inputStream write targetFile fail! reason : ready() not pass");
            }
        }

        FileOutputStream fos = null;
        boolean written = false;
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int len = 0;
            // FileOutputStream truncates an existing target, so the file ends up holding only the
            // new bytes.
            fos = new FileOutputStream(targetFile);
            // read returns -1 at the end of the stream, which ends the loop; each chunk writes
            // only the len bytes actually read.
            while ((len = inputStream.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            // Set only after the last chunk is written, so onSuccess below never fires after an
            // exception.
            written = true;
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onError(e.getMessage());
            }
            e.printStackTrace();
            UpgradeLogger.logError(TAG, e.getMessage());
        } finally {
            // The output stream is closed before onSuccess runs, so the success callback sees the
            // complete file; replaceFileWithText relies on this when it renames the temp file.
            StreamUtils.closeWithTag(TAG, fos);
            if (written && this.callback != null) {
                this.callback.onSuccess();
            }
        }
    }

    /**
     * 拷贝文件内容到其他文件
     */
    public boolean copyFile(File sourceFile, File targetFile) {
        // Returns true only after every byte of sourceFile has been transferred; null arguments or
        // an IOException give false.
        if (sourceFile == null || targetFile == null) {
            return false;
        }
        // Any existing target is removed first, so the copy starts from a fresh empty file.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        FileInputStream inputStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(targetFile);
            outChannel = outputStream.getChannel();
            inChannel = inputStream.getChannel();
            // The source size is read once up front, so bytes added to the source during the copy
            // are not copied.
            long size = inChannel.size();
            long position = 0;
            // transferFrom may move fewer bytes than asked, so the loop advances position by the
            // returned count until it reaches size. For a 30000-byte source that first moves
            // 20000, the calls ask for 30000 and then 10000. An empty source gives size 0 and a
            // single call that moves nothing.
            do {
                position += outChannel.transferFrom(inChannel, position, size - position);
            } while (position < size);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes both streams and both channels whether the copy succeeded or failed.
            StreamUtils.closeAll(inputStream, outputStream, outChannel, inChannel);
        }
        return false;
    }

    /**
     * Returns the file's text, or null when the file cannot be opened.
     */
    public String readFile(File targetFile) {
        InputStream inputStream = openInputStream(targetFile);
        return readText(inputStream);
    }

    /**
     * Decodes the stream as UTF-8 and appends it line by line. readLine strips line terminators
     * and nothing adds them back, so "a\nb" comes back as "ab". A read error partway through
     * returns the text gathered so far, and the stream is closed on every path.
     */
    public String readText(InputStream inputStream) {
        if (inputStream == null) {
            UpgradeLogger.logError(TAG, "load text fail! reason : inputStream is null");
            return null;
        }
        StringBuffer text = null;
        BufferedReader reader = null;
        try {
            text = new StringBuffer();
            String str = null;
            reader = new BufferedReader(new InputStreamReader(inputStream, CHARSET_NAME));
            while ((str = reader.readLine()) != null) {
                text.append(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLogger.logError(TAG, e.getMessage());
        } finally {
            StreamUtils.closeAllWithTag(TAG, inputStream, reader);
        }
        return text.toString();
    }

    public String readTextFromPath(String filePath) {
        InputStream inputStream = openInputStreamByPath(filePath);
        return readText(inputStream);
    }

    /**
     * Holds no resources, so it only logs.
     */
    public void destroy() {
        UpgradeLogger.logInfo(TAG, "destroy nothing");
    }

    /**
     * Checks null, existence, read permission and write permission in that order, and logs a
     * warning for the first check that fails. A file that exists but is read-only therefore counts
     * as not ready.
     */
    public boolean isFileReady(File tempFile) {
        if (tempFile == null) {
            UpgradeLogger.logWarn(TAG, "Target File Ready Fail! Reason : Temp File Is Null");
            return false;
        }
        if (!tempFile.exists()) {
            UpgradeLogger.logWarn(TAG, "Target File Can Not Find! : " + tempFile.getAbsolutePath());
            return false;
        }
        // 能否可读
        if (!tempFile.canRead()) {
            UpgradeLogger.logWarn(TAG, "Target File Can Not Read! : " + tempFile.getAbsolutePath());
            return false;
        }
        // 能否可写
        if (!tempFile.canWrite()) {
            UpgradeLogger.logWarn(TAG, "Target File Can Not Write! : " + tempFile.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Empty content, a null target or a null temp file end the call silently, with no callback.
     */
    public void replaceFileWithText(final File targetFile, final File tempFile, String content) {
        if (StringUtils.isNullOrEmpty(content)) {
            return;
        }
        if (targetFile == null) {
            return;
        }
        // 临时文件如果为null,则考虑目标文件需要覆盖,但是临时文件因为各种原因创建失败
        if (tempFile == null) {
            return;
        }
        // 转换成输入流,写入到temp文件
        InputStream inputStream = stringToStream(content);

        // The target is touched only from onSuccess, after the full content is in the temp file;
        // on error the target is left as it was.
        writeStreamToFile(inputStream, tempFile, new WriteCallback() {

            @Override
            public void onSuccess() {
                String msg = "delete : " + targetFile.getAbsolutePath();
                // The delete runs before renameTo, so the temp file moves onto a free path.
                if (targetFile.delete()) {
                    msg += " success";
                } else {
                    msg += " fail";
                }
                UpgradeLogger.logDebug(TAG, msg);
                tempFile.renameTo(targetFile);
                UpgradeLogger.logDebug(TAG, "package info temp file renameTo targetFile");
            }

            @Override
            public void onError(String errorMsg) {
                UpgradeLogger.logError(TAG, errorMsg);
            }
        });
    }

    /**
     * 将文字内容写入到文件
     */
    public void writeText(final File file, final String content) {
        // Uses a callback that only logs the outcome, including the written content.
        writeTextWithCallback(file, content, new WriteCallback() {

            @Override
            public void onSuccess() {
                UpgradeLogger.logDebug(TAG, "text:" + content + "save on" + file.getAbsolutePath() + " : success");
            }

            @Override
            public void onError(String errorMsg) {
                UpgradeLogger.logError(TAG, errorMsg);
                UpgradeLogger.logDebug(TAG, "text:" + content + "save on" + file.getAbsolutePath() + " : fail");
            }
        });
    }

    /**
     * 将文字写入到输出文件,并通过回调返回执行结果
     * 
     * @param targetFile
     *            输出文件
     * @param content
     *            文字
     * @param callback
     *            写入的回调
     * 
     */
    public void writeTextWithCallback(File targetFile, String content, WriteCallback callback) {
        // Null or empty content yields a null stream, which writeStreamToFile reports through
        // onError.
        InputStream inputStream = stringToStream(content);
        writeStreamToFile(inputStream, targetFile, callback);
    }

    /**
     * 将文字写入到输出文件路径,并通过回调返回执行结果
     */
    public void writeTextToPath(String filePath, String content, WriteCallback callback) {
        // An empty path returns without calling the callback at all.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        writeTextWithCallback(new File(filePath), content, callback);
    }

    /**
     * 将字符串,转成输入流的形式
     */
    public InputStream stringToStream(String content) {
        // The bytes come from String.getBytes() with the platform default charset. A null or empty
        // string gives null rather than an empty stream.
        InputStream inputStream = null;
        if (!TextUtils.isEmpty(content)) {
            inputStream = new ByteArrayInputStream(content.getBytes());
        }
        return inputStream;
    }

    /**
     * 针对写入文件,设计的完成回调
     * 
     */
    public interface WriteCallback {

        /**
         * 写入流程结束后调用
         */
        public void onSuccess();

        /**
         * 写入失败后调用
         * 
         * @param errorMsg
         *            错误信息
         */
        public void onError(String errorMsg);

    }
}
