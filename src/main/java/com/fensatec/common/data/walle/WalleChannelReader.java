package com.fensatec.common.data.walle;

import android.content.Context;

import com.fensatec.common.log.FNLog;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the Walle channel of the installed APK: a UTF-8 JSON {"channel":"..."} stored under id
 * 0x71777777 in the APK Signing Block, which sits just before the ZIP central directory.
 */
public class WalleChannelReader {

    private static final String TAG = "WalleChannelReader";
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final byte[] SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /**
     * The channel, or null when the APK has no Walle block or it cannot be read.
     */
    public static String getChannel(Context context) {
        try {
            String json = readBlock(new File(context.getApplicationInfo().sourceDir), CHANNEL_BLOCK_ID);
            return json == null ? null : new JSONObject(json).optString("channel", null);
        } catch (Throwable e) {
            FNLog.e(TAG, "getChannel >> error:" + e);
            return null;
        }
    }

    /**
     * The value stored under id in the APK Signing Block of apk as a UTF-8 string, or null.
     */
    private static String readBlock(File apk, int id) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            long fileSize = raf.length();
            if (fileSize < EOCD_MIN_SIZE) return null;
            // End of central directory: 22 bytes plus a comment of up to 65535 bytes.
            int tailSize = (int) Math.min(fileSize, EOCD_MIN_SIZE + 0xFFFF);
            ByteBuffer tail = read(raf, fileSize - tailSize, tailSize);
            long cdOffset = -1;
            for (int i = tailSize - EOCD_MIN_SIZE; i >= 0; i--) {
                if (tail.getInt(i) == EOCD_SIGNATURE
                        && (tail.getShort(i + 20) & 0xFFFF) == tailSize - EOCD_MIN_SIZE - i) {
                    cdOffset = tail.getInt(i + 16) & 0xFFFFFFFFL;
                    break;
                }
            }
            if (cdOffset < 32 || cdOffset > fileSize) return null;
            // Block footer: uint64 size (excluding this leading size field), then the 16-byte magic.
            ByteBuffer footer = read(raf, cdOffset - 24, 24);
            if (!Arrays.equals(Arrays.copyOfRange(footer.array(), 8, 24), SIG_BLOCK_MAGIC)) return null;
            long blockSize = footer.getLong(0);
            if (blockSize < 24 || blockSize > cdOffset - 8 || blockSize > Integer.MAX_VALUE - 8) return null;
            ByteBuffer block = read(raf, cdOffset - blockSize - 8, (int) blockSize + 8);
            if (block.getLong(0) != blockSize) return null;
            // Pairs: uint64 length, then uint32 id and (length - 4) bytes of value.
            int pos = 8;
            int end = block.capacity() - 24;
            while (pos + 12 <= end) {
                long len = block.getLong(pos);
                if (len < 4 || len > end - pos - 8) return null;
                if (block.getInt(pos + 8) == id) {
                    return new String(block.array(), pos + 12, (int) len - 4, StandardCharsets.UTF_8);
                }
                pos += 8 + (int) len;
            }
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
