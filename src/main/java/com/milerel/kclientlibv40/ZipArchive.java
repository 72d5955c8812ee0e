package com.milerel.kclientlibv40;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The second packer of CUtil.zipOrCopyFile / unzipOrCopyFile (method 2): a zip archive holding one
 * file, written with a chosen deflate level. Errors are thrown; the callers report their message.
 */
final class ZipArchive {

    private ZipArchive() {
    }

    /** Packs the file fileFrom into a new zip file fileTo as one entry (its name), at deflate level 0..9. */
    static void compress(String fileFrom, String fileTo, int level) throws IOException {
        File source = new File(fileFrom);
        // Opened before the try, so when the source cannot be read nothing is created at fileTo.
        InputStream in = new FileInputStream(source);
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileTo)));
            // Out-of-range levels are clamped rather than rejected: 12 gives 9, and -1, the
            // library's default level, gives 0.
            out.setLevel(Math.max(0, Math.min(9, level)));
            // The entry holds only the file name, with no folders.
            out.putNextEntry(new ZipEntry(source.getName()));
            copy(in, out);
            out.closeEntry();
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /** Writes the first file entry of the zip file fileFrom to the file fileTo. */
    static void decompress(String fileFrom, String fileTo) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(fileFrom));
        try {
            ZipEntry entry = in.getNextEntry();
            // Directory entries are skipped. Only the first file entry is written; any later ones
            // are ignored.
            while (entry != null && entry.isDirectory()) {
                entry = in.getNextEntry();
            }
            // In this case fileTo is never created.
            if (entry == null) {
                throw new IOException("File has no file compressed!");
            }
            // An existing fileTo is overwritten.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileTo));
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
