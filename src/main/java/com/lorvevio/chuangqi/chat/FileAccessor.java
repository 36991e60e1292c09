package com.lorvevio.chuangqi.chat;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files of the chat: the voice folder on external storage, file names and voice lengths.
 */
public class FileAccessor {

    private static final String AMR_HEADER = "#!AMR\n";

    /**
     * Bytes after the header byte of an AMR-NB frame, by its frame type (bits 3 to 6 of that
     * byte): the eight speech modes, SID, three reserved types, and 15 for no data.
     */
    private static final int[] AMR_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    // 每帧20毫秒
    private static final int AMR_FRAME_MILLIS = 20;

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 语音文件目录
     */
    public static String getVoicePathName() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/txsc/voice";
    }

    public static void initFileAccess() {
        new File(getVoicePathName()).mkdirs();
    }

    /**
     * Length of an AMR-NB file in whole seconds, counted from its frames; 0 when it can't be read
     * or has no AMR header.
     */
    public static long calculateVoiceTime(String path) {
        long frames = 0;
        try (InputStream in = new FileInputStream(path)) {
            byte[] header = new byte[AMR_HEADER.length()];
            if (in.read(header) != header.length || !AMR_HEADER.equals(new String(header, StandardCharsets.US_ASCII))) {
                return 0;
            }
            int frameHeader;
            while ((frameHeader = in.read()) != -1) {
                int size = AMR_FRAME_BYTES[(frameHeader >> 3) & 0x0f];
                if (in.skip(size) != size) {
                    break;
                }
                frames++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return frames * AMR_FRAME_MILLIS / 1000;
    }
}
