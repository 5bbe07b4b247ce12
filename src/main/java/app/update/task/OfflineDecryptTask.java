/*
 * Decrypts a local encrypted upgrade file on a background thread into a fixed-name cache file
 * beside it, while a non-cancelable alert dialog with a horizontal progress bar shows progress.
 * The constructor builds the dialog, onPreExecute fills in its message and the bar's maximum, and
 * doInBackground streams the DES-decrypted bytes into the cache file while advancing the bar. The
 * outcome reaches the DecryptListener either from onPostExecute (null or empty result means
 * success) or directly from the dialog's cancel button.
 */
package app.update.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ProgressBar;

import app.upgrade.log.UpgradeLogger;
import app.upgrade.util.CryptoUtils;
import app.upgrade.util.StreamUtils;
import app.upgrade.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class OfflineDecryptTask extends AsyncTask<String, Integer, String> {
    public static final String TAG = "appUpgrade";

    // 待解密的源文件
    public File sourceFile = null;
    // 解密生成的文件
    public File decryptedFile = null;
    // 是否取消
    public boolean isCancelled = false;
    // 回调
    public DecryptListener listener = null;

    //dialog
    public AlertDialog dialog = null;
    public Context context = null;
    public ProgressBar progressBar = null;

    /**
     * Field initializers run before this body, so cancelClickListener is already set when
     * createDialog attaches it to the dialog button.
     */
    public OfflineDecryptTask(Context context, File sourceFile, DecryptListener callback) {
        this.context = context;
        this.listener = callback;
        this.sourceFile = sourceFile;

        // 初始化dialog
        dialog = createDialog();
    }

    @Override
    public String doInBackground(String... strings) {
        String errorMessage = null;
        // The output always lands in the source file's own directory under the same name, so any
        // leftover from an earlier run is deleted first to start from an empty file.
        File parent = sourceFile.getParentFile();
        String decryptingName = "stb_update.cache";
        String newFilePath = parent.getAbsolutePath() + File.separator + decryptingName;
        decryptedFile = new File(newFilePath);
        if (decryptedFile.exists()) {
            decryptedFile.delete();
        }

        // Data is moved in chunks of up to 512,000 bytes; each chunk is written and flushed before
        // the next read.
        int dataSize = 1024 * 500;
        byte[] data = new byte[dataSize];
        int size;
        int totalSize = 0;

        FileInputStream fis = null;
        CipherInputStream cis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(decryptedFile);
            Cipher desCipher = CryptoUtils.createDesCipher(Cipher.DECRYPT_MODE, CryptoUtils.DES_KEY);
            // Decryption happens while reading: the CipherInputStream runs source bytes through
            // the cipher, so the loop only ever sees plaintext.
            cis = new CipherInputStream(fis, desCipher);
            UpgradeLogger.logInfo(TAG, "offline decrypt start");
            // The loop ends when the stream reports no more data or when the cancel button has set
            // isCancelled; a cancel stops at the next chunk boundary and leaves a partial output
            // file.
            while ((size = cis.read(data)) > 0) {
                if (isCancelled) {
                    break;
                }
                totalSize += size;
                // Progress counts decrypted bytes against the maximum set in onPreExecute from the
                // source length, so for a 2,000,000-byte source the bar fills as roughly 2,000,000
                // bytes are written.
                this.progressBar.setProgress(totalSize);
                fos.write(data, 0, size);
                fos.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            UpgradeLogger.logWarn(TAG, "Local Encrypt File Decrypt Fail! Reason : FileNotFoundException");
            if (decryptedFile != null) {
                // On failure the result is the output file's path, and onPostExecute treats any
                // non-empty result as a failure.
                errorMessage = decryptedFile.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
            UpgradeLogger.logWarn(TAG, "Local Encrypt File Decrypt Fail! Reason : IOException");
            if (decryptedFile != null) {
                errorMessage = decryptedFile.getAbsolutePath();
            }
        } finally {
            StreamUtils.closeAllWithTag(TAG, fis, fos, cis);
        }
        return errorMessage;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The message and bar maximum are only set when the source can be read and written;
        // otherwise the dialog still opens with the generic message from createDialog.
        if (sourceFile != null && sourceFile.exists() && sourceFile.canRead() && sourceFile.canWrite()) {
            long fileSize = sourceFile.length();
            String filePath = sourceFile.getAbsolutePath();
            String filePathMessage = StringUtils.translate(context, "content_encrypt_package_find");
            String waitMessage = StringUtils.translate(context, "please_wait");
            dialog.setMessage(filePathMessage + "\n" + filePath + "\n" + waitMessage);
            progressBar.setMax((int) fileSize);
        }
        dialog.show();
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        dialog.dismiss();
        if (listener != null) {
            // Null or an empty string means the loop finished without an exception, so the
            // finished cache file is handed over.
            if (TextUtils.isEmpty(s)) {
                listener.onFileDecrypted(decryptedFile);
            } else {
                listener.onDecryptFailed(s);
            }
        }
    }

    /**
     * 取消对话框的按钮事件
     */
    public DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        // Clicking the button closes the dialog; cancel(true) also keeps onPostExecute from
        // running, which is why the failure is reported here with an empty string.
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            OfflineDecryptTask.this.cancel(true);
            isCancelled = true;
            listener.onDecryptFailed("");
        }
    };

    /**
     * Progress dialog when file is found
     *
     * @return Dialog
     */
    private AlertDialog createDialog() {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String filePathMessage = StringUtils.translate(context, "title_decrypt_offline");
        String filePathDescp = StringUtils.translate(context, "content_encrypt_package_find");
        String waitMessage = StringUtils.translate(context, "please_wait");
        String cancelBtnText = StringUtils.translate(context, "button_negative_tips");
        AlertDialog.Builder progressDialog = new AlertDialog.Builder(context);
        progressDialog.setTitle(filePathMessage);
        progressDialog.setMessage(filePathDescp + "," + waitMessage);
        progressDialog.setPositiveButton(cancelBtnText, cancelClickListener);
        progressDialog.setCancelable(false);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressDialog.setView(progressBar);
        AlertDialog dialog = progressDialog.create();
        // Shown as a system alert window, so the dialog can appear over other apps and need not
        // belong to an activity window.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        return dialog;
    }

    /**
     * onFileDecrypted receives the decrypted cache file; onDecryptFailed receives the output path
     * after an I/O error, or an empty string after a user cancel.
     */
    public interface DecryptListener {
        void onFileDecrypted(File decrytedFile);

        void onDecryptFailed(String intentPath);
    }
}
