/*
 * Cordova plugin that moves file contents between the web layer and the app's private storage as
 * Base64 text, and hands files to other apps for viewing. execute dispatches on the action name:
 * "writeFile" decodes content into a private file and returns its absolute path, "readFile"
 * returns a private file's bytes Base64-encoded, and "openFile" launches a view intent for a path
 * or file URI. Each action accepts either a JSON object as the first argument or plain positional
 * strings. Failures go to the Cordova log and, when one is available, to the application's logging
 * service through log.
 */
package com.syvilor.mobile.client.plugins;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.syvilor.mobile.client.FieldServiceMobileActivity;
import com.syvilor.mobile.client.LoggingService;
import com.syvilor.mobile.client.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin providing file system access.
 */
public class FileSystem extends CordovaPlugin {
    /**
     * Fully qualified class name, used as the tag for the Cordova LOG calls in this plugin.
     */
    private static final String LOG_TAG = FileSystem.class.getName();

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray,
     * org.apache.cordova.CallbackContext)
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Set to false wherever an error callback is sent, so the boolean returned to Cordova is
        // false for bad arguments, unknown actions and I/O failures.
        boolean pass = true;
        if ("writeFile".equals(action)) {
            // optJSONObject returns null when the first argument is not an object, which selects
            // the positional form [filename, content]; the object form uses the keys "filename"
            // and "content".
            JSONObject jsonObj = args.optJSONObject(0);
            String data = null;
            String fileName = null;
            if (jsonObj != null) {
                try {
                    // getString throws when a key is missing, and the catch only logs. A missing
                    // key therefore leaves its variable null, and the emptiness check below
                    // reports the error.
                    data = jsonObj.getString("content");
                    fileName = jsonObj.getString("filename");
                } catch (JSONException e) {
                    LOG.e(LOG_TAG, "Error accessing JSON arguments " + e.getMessage(), e);
                    log(LoggingService.Level.ERROR, "Error accessing JSON arguments " + e.getMessage(), e);
                }
            } else {
                try {
                    fileName = args.getString(0);
                    data = args.getString(1);
                } catch (JSONException e) {
                    LOG.e(LOG_TAG, "Error accessing JSON arguments " + e.getMessage(), e);
                    log(LoggingService.Level.ERROR, "Error accessing JSON arguments " + e.getMessage(), e);
                }
            }
            // Both values must be non-empty; for example {"filename":"a.dat","content":""} fails
            // here and never reaches write.
            if (data != null && data.length() > 0 && fileName != null && fileName.length() > 0) {
                try {
                    LOG.d(LOG_TAG, "Attempting to decoded encoded data to file [" + fileName + "]");
                    // Sent to the logging service at ERROR level, unlike the debug-level Cordova
                    // log just above.
                    log(LoggingService.Level.ERROR, "Attempting to decoded encoded data to file [" + fileName + "]", null);
                    // fileName is reused to hold the returned absolute path. If write throws, it
                    // still holds the requested name, and that is the name the error messages
                    // below report.
                    fileName = write(data, fileName);
                    LOG.d(LOG_TAG, "Wrote binary data to file [" + fileName + "]");
                    // Data was checked non-empty, so write either returns the absolute path or
                    // throws; this branch therefore sends success after every completed write.
                    if (fileName != null && fileName.length() > 0) {
                        callbackContext.success(fileName);
                    }
                } catch (IOException e1) {
                    LOG.e(LOG_TAG, "Error writing file [" + fileName + "] " + e1.getMessage(), e1);
                    log(LoggingService.Level.ERROR, "Error writing file [" + fileName + "] " + e1.getMessage(), e1);
                    callbackContext.error("Error writting file [" + fileName + "]");
                    pass = false;
                }
            } else {
                callbackContext.error("No file name or data specified.");
                pass = false;
            }
        } else if ("readFile".equals(action)) {
            // Same argument handling as writeFile: the object form reads the "filename" key, and
            // the positional form takes the first string.
            JSONObject jsonObj = args.optJSONObject(0);
            String fileName = null;
            if (jsonObj != null) {
                try {
                    fileName = jsonObj.getString("filename");
                } catch (JSONException e) {
                    LOG.e(LOG_TAG, "Error accessing JSON arguments " + e.getMessage(), e);
                    log(LoggingService.Level.ERROR, "Error accessing JSON arguments " + e.getMessage(), e);
                }
            } else {
                try {
                    fileName = args.getString(0);
                } catch (JSONException e) {
                    LOG.e(LOG_TAG, "Error accessing JSON arguments " + e.getMessage(), e);
                    log(LoggingService.Level.ERROR, "Error accessing JSON arguments " + e.getMessage(), e);
                }
            }
            if (fileName != null && fileName.length() > 0) {
                try {
                    // fileName is reused to carry the Base64 contents back to the caller; read
                    // returns null only for an empty name, which is excluded above.
                    fileName = read(fileName);
                    if (fileName != null) {
                        callbackContext.success(fileName);
                    }
                } catch (IOException e1) {
                    // When read throws, fileName has not been reassigned, so these messages name
                    // the requested file rather than its contents.
                    LOG.e(LOG_TAG, "Error reading file [" + fileName + "] " + e1.getMessage(), e1);
                    log(LoggingService.Level.ERROR, "Error reading file [" + fileName + "] " + e1.getMessage(), e1);
                    callbackContext.error("Error reading file [" + fileName + "]");
                    pass = false;
                }
            } else {
                callbackContext.error("No file name specified.");
                pass = false;
            }
        } else if ("openFile".equals(action)) {
            JSONObject jsonObj = args.optJSONObject(0);
            String fileName = null;
            if (jsonObj != null) {
                try {
                    fileName = jsonObj.getString("uri");
                } catch (JSONException e) {
                    LOG.e(LOG_TAG, "Error error accessing JSON arguments " + e.getMessage(), e);
                    log(LoggingService.Level.ERROR, "Error accessing JSON arguments " + e.getMessage(), e);
                }
            } else {
                try {
                    fileName = args.getString(0);
                } catch (JSONException e) {
                    LOG.e(LOG_TAG, "Error error accessing JSON arguments " + e.getMessage(), e);
                    log(LoggingService.Level.ERROR, "Error accessing JSON arguments " + e.getMessage(), e);
                }
            }
            if (fileName != null && fileName.length() > 0) {
                try {
                    // open only logs when the file does not exist, so the caller still receives
                    // success in that case. Only exceptions, such as a failed activity launch,
                    // reach the catch.
                    open(fileName);
                    callbackContext.success();
                } catch (Exception e2) {
                    LOG.e(LOG_TAG, "Error opening file [" + fileName + "] " + e2.getMessage(), e2);
                    log(LoggingService.Level.ERROR, "Error opening file [" + fileName + "] " + e2.getMessage(), e2);
                    callbackContext.error("Error opening file [" + fileName + "]");
                    pass = false;
                }
            } else {
                callbackContext.error("No file URI specified.");
                pass = false;
            }
        } else {
            // Unknown action names get an error callback and a false result.
            callbackContext.error("Invalid action specified");
            pass = false;
        }
        return pass;
    }

    /**
     * Write the base64 encoded data out as a file to the device.
     * 
     * @param base64EncodedData the base64 encoded data to write out to a file
     * @param fileName the filename to use writing the data
     * @return filePath
     * @throws IOException
     */
    private String write(String base64EncodedData, String fileName) throws IOException {
        // create a file on the device
        String filePath = null;
        // Null or empty data skips all work, and write returns null.
        if (base64EncodedData != null && base64EncodedData.length() > 0) {
            // if a file name is not supplied default to the epoch time
            if (fileName == null || fileName.length() <= 0) {
                // Default name built from the current time in milliseconds, for example
                // 1700000000000.dat.
                fileName = String.valueOf(new Date().getTime()) + ".dat";
            }
            // get the binary representation of the base 64 encoded data
            byte[] binaryData = Base64.decode(base64EncodedData.getBytes(), Base64.DEFAULT);

            // write the binary data to the device
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileOutputStream fos = null;
            try {
                // The decoded bytes are staged in an in-memory stream and copied out with
                // toByteArray, so the file content is held in memory more than once before it is
                // written.
                baos.write(binaryData);
                baos.flush();

                // MODE_PRIVATE creates the file in the app's private files directory and replaces
                // any existing file of the same name.
                fos =
                        webView.getContext().getApplicationContext()
                                .openFileOutput(fileName, android.content.Context.MODE_PRIVATE);
                fos.write(baos.toByteArray());
                fos.flush();

                // attempt to locate the file and get the file path
                File file =
                        webView.getContext().getApplicationContext().getFileStreamPath(fileName);
                // getFileStreamPath resolves the same private-directory path that openFileOutput
                // wrote to; the absolute path taken here is what the web layer receives.
                if (file.exists()) {
                    filePath = file.getAbsolutePath();
                } else {
                    throw new IOException("Failed to create file " + fileName);
                }
            } finally {
                // Close errors are swallowed, so an exception thrown in the try block is the one
                // that propagates to execute.
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        // fail silently
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // fail silently
                    }
                }
            }
        }
        return filePath;
    }

    /**
     * Read data from the file on the device and Base64 encoded contents.
     * 
     * @param fileName the file name to read
     * @return b64EncodedData the file contents encoded in b64EncodedData.
     * @throws IOException
     */
    private String read(String fileName) throws IOException {
        String b64EncodedData = null;
        // A null or empty name returns null without touching storage.
        if (fileName != null && fileName.length() > 0) {
            LOG.d(LOG_TAG, "Reading file using FileSystem plugin. [" + fileName + "]");
            log(LoggingService.Level.DEBUG, "Reading file using FileSystem plugin. [" + fileName + "]", null);
            FileInputStream fis = null;
            try {
                // openFileInput throws FileNotFoundException, which is an IOException, when no
                // private file of that name exists; execute reports that as a read error.
                fis = webView.getContext().getApplicationContext().openFileInput(fileName);
                // get the file length and create an array of bytes the length of the file.
                File file =
                        webView.getContext().getApplicationContext().getFileStreamPath(fileName);
                // The buffer is sized from the length that getFileStreamPath reports for the same
                // name, cast to int.
                byte[] binaryData = new byte[(int) file.length()];

                // read the binary data into the byte array
                fis.read(binaryData);

                // b64 encode the binary data
                b64EncodedData = new String(Base64.encode(binaryData, Base64.DEFAULT));
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // fail silently
                    }
                }
            }
        }
        // Base64.DEFAULT inserts line breaks into the encoded output, so the returned string may
        // contain newlines.
        return b64EncodedData;
    }

    /**
     * Open the file on the device.
     * 
     * @param fileUri the URI of the file to open.
     */
    @SuppressLint("DefaultLocale")
    private void open(String fileUri) {
        // A value that Util.isEmpty treats as empty is ignored without logging.
        if (!Util.isEmpty(fileUri)) {
            // strip the "file:///mnt" or "file://" prefix to get a local path
            if (fileUri.indexOf("file:///mnt") != -1) {
                fileUri = fileUri.replaceFirst("file:///mnt", "");
            } else if (fileUri.indexOf("file://") != -1) {
                fileUri = fileUri.replaceFirst("file://", "");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(fileUri);
            // A missing file is only logged and raises no exception, so execute still reports
            // success.
            if (file.exists()) {
                LOG.d(LOG_TAG, "Opening file using FileSystem plugin. [" + file.getPath() + "]");
                log(LoggingService.Level.ERROR, "Opening file using FileSystem plugin. [" + file.getPath() + "]",
                        null);
                // The extension is everything after the last dot, lower-cased: Report.PDF gives
                // pdf. A name with no dot gives the whole name, because lastIndexOf returns -1 and
                // the substring starts at 0.
                String fileName = file.getName();
                String extension =
                        fileName.substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
                // MimeTypeMap returns null for an unknown extension, and the intent is then sent
                // without a type.
                intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension));
                // Started from the WebView's context. If no app handles the intent, the exception
                // propagates to execute's catch.
                webView.getContext().startActivity(intent);
            } else {
                LOG.w(LOG_TAG, "File [" + fileUri + "] could not be found.");
                log(LoggingService.Level.ERROR, "File [" + fileUri + "] could not be found.", null);
            }
        }
    }

    /**
     * Log through the application's logging service.
     * 
     * @param level The logging level.
     * @param message The logging message.
     * @param throwable The logging throwable, may be null.
     */
    private void log(LoggingService.Level level, String message, Throwable throwable) {
        // The service is looked up statically on each call; when it is null, the message is
        // dropped here.
        LoggingService loggingService = FieldServiceMobileActivity.getLoggingService();
        if (loggingService != null) {
            loggingService.write(level, message, throwable);
        }
    }
}
