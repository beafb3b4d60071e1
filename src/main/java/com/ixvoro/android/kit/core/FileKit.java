/*
 * Wraps common file work on top of BestKit helpers: finding an app storage directory, checking,
 * deleting, reading, writing and copying files, measuring and formatting sizes, hashing a file and
 * turning it into a Uri. Most methods catch their own failures, log them through log(...) and
 * report them as false, null or 0 instead of throwing. Stream copying and closing go to io(),
 * hashing to cipher(), and Uri building to BestProvider. Deleting a directory and measuring its
 * size recurse through the same public methods they start from.
 */
package com.ixvoro.android.kit.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvoro.android.kit.view.BestProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

@SuppressWarnings("WeakerAccess")
public class FileKit extends BestKit {

    FileKit() {
    }

    /**
     * 获取文件存放路径，如果优先使用package路径，如果不存在就是用internal路径
     *
     * @param dir 目录名称
     */
    public File getFileDir(String dir) {
        // Prefers the app-specific external files directory; getExternalFilesDir returns null when
        // that storage is not available, which is the case the next check covers.
        File file = getContext().getExternalFilesDir("");
        if (null == file) {
            file = getContext().getFilesDir();
        }
        // The requested subdirectory is created on demand; null comes back only when it is missing
        // and mkdirs fails, so callers must null-check the result.
        file = new File(file, dir);
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        return file;
    }

    /**
     * 判断文件是否存在
     * @param path 文件路径
     */
    public boolean exists(String path) {
        // A null or empty path returns false before any File is built.
        return isNotEmpty(path) && exists(new File(path));
    }

    /**
     * 判断文件是否存在
     * @param file 文件
     */
    public boolean exists(File file) {
        return isNotNull(file) && file.exists();
    }

    /**
     * 删除文件或者目录
     * @param path 文件路径
     */
    public boolean delete(String path) {
        return isNotEmpty(path) && delete(new File(path));
    }


    /**
     * 删除文件或者目录
     * @param file 文件
     */
    public boolean delete(File file) {
        // A null or missing file reports false, so deleting a path that is already gone does not
        // count as success.
        if (!exists(file)) return false;
        // Children are removed first because File.delete fails on a non-empty directory; failures
        // of single children are ignored, and only the final delete of this file or directory
        // decides the result.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, and then the loop is
            // skipped.
            if (files != null) for (File f : files) delete(f);
        }
        return file.delete();
    }

    /**
     * 写入byte数据给指定路径文件
     * @param path 文件路径
     * @param data 写入的byte数据
     */
    public boolean write(String path, byte[] data){
        // Null or zero-length data returns false without touching the file, so an empty array
        // never creates or truncates it.
        return null!=data && data.length>0 && write(path, io().toStream(data));
    }

    /**
     * 把InputStream数据写到文件中
     * @param path 文件路径
     * @param in 输入流
     */
    public boolean write(String path, InputStream in){
        return write(path,in,false);
    }

    /**
     * 把InputStream数据写到文件中
     * @param path 文件路径
     * @param in 输入流
     * @param append 是否是追加模式
     */
    public boolean write(String path, InputStream in, boolean append) {
        // A null path or stream returns false before anything is opened or closed.
        if (isNull(path) || isNull(in)) return false;
        FileOutputStream fos = null;
        try {
            // With append false an existing file is truncated; with true the data is added at its
            // end.
            fos = new FileOutputStream(path, append);
            io().write(in, fos);
            fos.flush();
            return true;
        } catch (Exception e) {
            log(e);
        } finally {
            // The caller's input stream and the output stream are both handed to io().close
            // whatever the outcome, so the caller should not reuse the input afterwards.
            io().close(in);
            io().close(fos);
        }
        return false;
    }

    /**
     * 读取指定路径的文件，编码为 UTF-8
     * @param path 文件路径
     * @return 读取到的数据
     */
    public String readFile(String path) {
        return readFile(path, "UTF-8");
    }

    /**
     * 读取指定路径的文件
     *
     * @param path            文件路径
     * @param byteArrayOSCode 编码
     * @return 读取到的数据
     */
    public String readFile(String path, String byteArrayOSCode) {
        // Null is returned for an empty path or charset name, a missing file, or any read failure,
        // so null does not tell these cases apart.
        if (isEmpty(path) || isEmpty(byteArrayOSCode)) return null;

        File file = new File(path);
        if (!file.exists()) return null;
        FileInputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            is = new FileInputStream(file);
            os = new ByteArrayOutputStream();
            io().write(is, os);
            os.flush();
            // The whole file is buffered in memory before decoding; an unsupported charset name
            // throws here and also ends in null.
            return os.toString(byteArrayOSCode);
        } catch (Throwable ex) {
            log(path, ex);
        } finally {
            io().close(is);
            io().close(os);
        }
        return null;
    }

    /**
     * 获取格式化大小
     * @param path 文件或者目录
     */
    public String getFormatSize(String path){
        return formatSize(getFileSize(path));
    }

    /**
     * 获取文件或者目录的大小，如果是目录就是目录中所有文件的大小和
     * @param path 文件或者目录
     */
    public long getFileSize(String path){
        return getFileSize(new File(path));
    }

    /**
     * 获取文件或者目录的大小，如果是目录就是目录中所有文件的大小和
     * @param f 文件或者目录
     */
    public long getFileSize(File f) {
        // A null or missing file adds 0, so a nonexistent path measures as 0 rather than failing.
        if(!exists(f)) return 0;
        if (f.isFile()) return f.length();
        File flist[] = f.listFiles();
        // listFiles gives null for a directory that cannot be read, which then counts as empty.
        if (null == flist) return 0;
        long size = 0;
        // The recursion sums nested directories: a folder with a 100-byte file and a subfolder
        // holding a 50-byte file gives 150.
        for (File file : flist) size += getFileSize(file);
        return size;
    }

    /**
     * 格式化大小
     * @param fileS 大小
     * @return 带单位的大小，如 1.50MB
     */
    public String formatSize(long fileS) {
        float size = fileS;
        String unit = "B";
        // Each step divides by 1024 once the value passes 900, not 1024, so 950 bytes already
        // shows as 0.93KB; 1,572,864 bytes goes to 1536KB, then 1.5MB, and stops there.
        if (size > 900) {
            size = size / 1024;
            unit = "KB";
        }

        if (size > 900) {
            size = size / 1024;
            unit = "MB";
        }

        if (size > 900) {
            size = size / 1024;
            unit = "GB";
        }

        if (size > 900) {
            size = size / 1024;
            unit = "TB";
        }

        if (size > 900) {
            size = size / 1024;
            unit = "PB";
        }

        String sizeStr;
        // Together these tests give two decimals to any value under 100, so 1.5 prints as
        // "1.50MB", and none from 100 up, so 512000 bytes prints as "500KB".
        if (size < 1 || size < 10 || size < 100) {
            sizeStr = String.format("%.2f" + unit, size);
        } else {
            sizeStr = String.format("%.0f" + unit, size);
        }
        return sizeStr;
    }

    /**
     * 复制文件
     * @param path 文件原路径
     * @param newPath 复制的新路径
     */
    public boolean copyFile(String path, String newPath){
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(newPath)) return false;
        File oldFile = new File(path);
        // Only an existing regular file can be copied; a directory as source returns false.
        if (!oldFile.exists() || !oldFile.isFile()) return false;

        File newFile = new File(newPath);
        // An existing target is never overwritten; the call logs and returns false.
        if (newFile.exists()) {
            log(newPath + " is exists.");
            return false;
        } else {
            // A target ending in a slash is treated as a directory path and created; otherwise
            // only missing parent directories are created so the sink can open the file.
            if (newFile.getPath().endsWith("/"))
                newFile.mkdirs();
            else if (!newFile.getParentFile().exists())
                newFile.getParentFile().mkdirs();
        }

        BufferedSink sink = null;
        Source source = null;
        try {
            // Okio buffers the sink and writeAll pulls from the source until it is exhausted; both
            // are passed to io().close in the finally block even when copying fails.
            sink = Okio.buffer(Okio.sink(newFile));
            source = Okio.source(oldFile);
            sink.writeAll(source);
            sink.flush();
            return true;
        } catch (Exception e) {
            log(e);
        } finally {
            io().close(sink);
            io().close(source);
        }
        return false;
    }

    /**
     * 转成Uri
     */
    public Uri toUri(File file){
        return toUri(getContext(), file);
    }

    /**
     * 转成Uri
     */
    public Uri toUri(Context context, File file){
        return BestProvider.getUriFile(context, file);
    }

    /**
     * 文件md5
     */
    public String md5(File data){
        FileInputStream in=null;
        try{
            in=new FileInputStream(data);
            // Any failure to open or hash the file, such as a missing file, is logged and gives
            // null.
            return cipher().md5(in);
        }catch(Exception e){
            log(e);
        }finally{
            io().close(in);
        }
        return null;
    }
}
