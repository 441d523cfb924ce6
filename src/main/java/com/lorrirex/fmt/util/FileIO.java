package com.lorrirex.fmt.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Text file reads and writes (UTF-8) and file copies.
 */
public class FileIO {
    private static final String LOG_TAG = "FileIO";

    public static String read(String path) {
        return read(new File(path));
    }

    /**
     * The whole file as text; "" when it is missing or cannot be read.
     */
    public static String read(File file) {
        StringBuilder text = new StringBuilder();
        Reader reader = null;
        try {
            // The reader does the decoding, so a multi-byte character is never split between two
            // buffer reads.
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            char[] buffer = new char[4096];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                text.append(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot read " + file.getAbsolutePath() + ": " + e.getMessage());
            // A missing file and an unreadable one both give "", the same as an empty file.
            return "";
        } finally {
            // Runs on every path, the early return included; close accepts a reader that was never
            // opened.
            close(reader);
        }
        return text.toString();
    }

    /**
     * Writes the text to folder/name, replacing the file; the folder is created when missing.
     */
    public static void write(String folder, String name, String text) {
        File dir = new File(folder);
        // The result is ignored; if the folder cannot be made, the open below fails and is only
        // logged.
        dir.mkdirs();

        Writer writer = null;
        try {
            // false truncates an existing file instead of appending to it.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, name), false), "UTF-8");
            writer.write(text);
        } catch (IOException e) {
            // Failures are only logged; the caller gets no sign of them.
            Log.e(LOG_TAG, "Cannot write " + folder + "/" + name + ": " + e.getMessage());
        } finally {
            close(writer);
        }
    }

    /**
     * Copies source to dest, replacing dest.
     */
    public static void copyFileUsingFileStreams(File source, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of file and at least 1 otherwise, since the buffer is never
            // empty.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } finally {
            // Input is closed first; a failing close is printed and does not keep the output from
            // being closed.
            close(input);
            close(output);
        }
    }

    /**
     * Copies the file at path from to path to (used when a rename fails).
     */
    public static void CopyStream(String from, String to) throws IOException {
        copyFileUsingFileStreams(new File(from), new File(to));
    }

    /**
     * Accepts null so finally blocks can call it for a stream whose constructor threw.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
