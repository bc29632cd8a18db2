/*
 * Copies one open file stream into another by moving bytes between their channels, then closes
 * both channels even if the copy fails.
 */
package com.quarinia.reign.helpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileHelper {

    /**
     * Copies the whole input file into the output file and closes both.
     */
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        // The channels start as null so the cleanup can tell which of them were actually obtained
        // before a failure.
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            // The copy starts at byte 0 and covers the file's size at that moment, whatever
            // position the input stream was at.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            // The nested finally makes sure the output channel is still closed when closing the
            // input channel throws.
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {
                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }
}
