/*
 * Walks a directory tree depth first and writes each regular file into one zip entry, named by its
 * path relative to the source root with '/' separators. The output file is skipped by comparing
 * canonical paths, so zipping into the source directory does not add the growing archive to
 * itself.
 */
package com.daltedex.telecom.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a directory (recursively) into one file.
 */
public class ZipCompressor {
    public static void zip(String srcDir, String dstZip) throws IOException {
        File src = new File(srcDir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dstZip))) {
            add(out, src, "", new File(dstZip).getCanonicalFile());
        }
    }

    private static void add(ZipOutputStream out, File f, String name, File exclude) throws IOException {
        if (f.getCanonicalFile().equals(exclude)) {
            return;
        }
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            // listFiles gives null for an unreadable directory, and that subtree is skipped; empty
            // directories get no entry because only files are written.
            if (children == null) {
                return;
            }
            for (File c : children) {
                add(out, c, name.isEmpty() ? c.getName() : name + "/" + c.getName(), exclude);
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        out.closeEntry();
    }
}
