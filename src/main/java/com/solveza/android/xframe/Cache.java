/*
 * Stores strings and bitmaps as files in an xframe folder under the current activity's external
 * cache directory, keyed by a caller-given name. path builds each file path and creates the
 * folders on the way, and the writers and readers go through it. set can add a sibling
 * "<name>_expired" file holding a Unix-seconds deadline, which get checks before reading.
 * Everything depends on XSystem.currentActivity having been set, as Init.onCreate does.
 * DataCleanManager clears and measures the whole internal and external cache directories.
 */
package com.solveza.android.xframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * Cache模块
 */

public class Cache {


    /**
     * Checks only that the file exists; an expired entry still counts as existing here, although
     * get returns "" for it.
     */
    public static boolean exists(String code) {
        File dir = XSystem.currentActivity.getExternalCacheDir();
        if (dir == null) return false;
        if (!dir.exists()) return false;
        File file = new File(dir.getPath() + "/xframe/" + code);
        if (!file.exists()) return false;

        return true;
    }


    /**
     * 返回缓存文件路径，外部缓存目录不可用时返回空字符串
     */
    @NonNull
    private static String path(String name) {

        File dir = XSystem.currentActivity.getExternalCacheDir();
        if (dir == null) return "";
        // Folders are created on demand, so callers need not prepare the cache directory.
        if (!dir.exists()) dir.mkdir();

        File file = new File(dir.getPath() + "/xframe");
        if (!file.exists()) file.mkdir();

        return dir.getPath() + "/xframe/" + name;
    }



    /**
     * 清空缓存
     * @param code 如果为null 清空本软件cache；否则删除指定文件
     */
    public static void clean(String code) {
        if (code == null) {

            // A null code wipes the whole internal and external cache, the xframe folder included.
            DataCleanManager.clearAllCache(XSystem.currentActivity);

        } else {

            String path = path(code);
            if (path == "") return;
            // Only the data file is removed; any "<code>_expired" marker stays in place.
            new File(path).delete();

        }
    }

    /**
     * 创建/覆盖本地文件
     *
     * @param code     文件名
     * @param mContent 需要写入文件的内容
     * @param exp      有效期（秒），0 表示不过期
     */
    public static void set(String code, String mContent, int exp) {
        String path = path(code);
        if (path == "") return;

        try {

            File file = new File(path);
            if (!file.exists()) file.createNewFile();
            // Opening the stream truncates the file, so earlier content is fully replaced.
            FileOutputStream stream = new FileOutputStream(file);
            // Written in the platform default charset, which get also uses to decode.
            stream.write(mContent.getBytes());
            stream.close();

            // exp is in seconds. With now = 1,000,000 s and exp = 3600, "<code>_expired" gets
            // 1003600. exp 0 removes any earlier marker.
            if (exp != 0) {

                File efl = new File(path + "_expired");
                if(!efl.exists()) efl.createNewFile();

                long stamp = (System.currentTimeMillis() / 1000) + exp;
                FileOutputStream ef = new FileOutputStream(efl);
                ef.write(String.valueOf(stamp).getBytes());
                ef.close();
            } else {
                new File(path + "_expired").delete();
            }


        } catch (IOException e) {
            // If writing fails after the data file was written, the old expiry marker may remain
            // unchanged.
            XSystem.print("写入" + path + "错误", e);
        }
    }

    /**
     * 读取指定文件
     *
     * @param code 文件名
     */
    public static String get(String code) {
        String path = path(code);

        File exp = new File(path + "_expired");
        if (exp.exists()) {
            try {
                FileInputStream fis = new FileInputStream(exp);
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                fis.close();
                Long stamp = Long.parseLong(new String(buffer));
                // The deadline second itself is still valid: with stamp 1003600, a read at 1003600
                // succeeds and one at 1003601 returns "". Expired files are not deleted.
                if ((System.currentTimeMillis() / 1000) > stamp ) return "";
            } catch (IOException e) {
                XSystem.print("读取" + path + "_expired" + "错误", e);
            }

        }

        File file = new File(path);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                fis.close();

                return new String(buffer);

            } catch (IOException e) {
                XSystem.print("读取" + path + "错误", e);
                return "";
            }
        } else {
            // An empty string stands for a missing file as well as an expired or unreadable one,
            // so callers cannot tell these apart.
            return "";
        }
    }


    /**
     * Bitmap.compress ignores the quality for PNG.
     */
    public static void writeBitmapToFile(String code, Bitmap bm, int quality) {

        String path = path(code);
        if (path.equals("") ) return;
        // A null bitmap writes nothing and leaves any earlier file in place.
        if (bm == null) return;

        try {

            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // The file is always written as PNG and overwrites any earlier one.
            bm.compress(Bitmap.CompressFormat.PNG, quality, bos);
            bos.flush();
            bos.close();

        } catch (IOException e) {
            XSystem.print(e);
        }

    }


    /**
     * Reads from the xframe cache path, not from assets, and does not use the context argument.
     */
    public static Bitmap readBitmapFromAssetsFile(Context context, String code) {
        Bitmap bitmap = null;
        String path = path(code);

        try {

            File file = new File(path);
            FileInputStream input = new FileInputStream(file);
            // decodeStream yields null for data it cannot decode; a missing file throws
            // FileNotFoundException, which is caught, so the method returns null in both cases.
            bitmap = BitmapFactory.decodeStream(input);
            input.close();

        } catch (IOException e) {
            XSystem.print(e);
        }

        return bitmap;

    }

    /**
     * 自定义缓存管理类
     */
    public static class DataCleanManager {

        /**
         * 获取缓存大小
         */
        public static String getTotalCacheSize(Context context) throws Exception {
            long cacheSize = getFolderSize(context.getCacheDir());
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The external cache is added only while external storage is mounted.
                cacheSize += getFolderSize(context.getExternalCacheDir());
            }
            return getFormatSize(cacheSize);
        }

        /**
         * 清除内部、外部存储器的应用缓存
         */
        public static void clearAllCache(Context context) {
            // deleteDir removes the cache directories themselves, not only their contents.
            deleteDir(context.getCacheDir());
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                deleteDir(context.getExternalCacheDir());
            }
        }

        /**
         * 清除缓存目录
         * @param dir 需要删除的目录
         * @return 删除目录是否成功
         */
        private static boolean deleteDir(File dir) {
            // Deletes depth-first; the first child that fails stops the walk and leaves the
            // remaining children in place.
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            // For a plain file this simply deletes it.
            return dir.delete();
        }

        /**
         * 递归计算目录大小（字节）
         */
        public static long getFolderSize(File file) throws Exception {
            long size = 0;
            try {
                // listFiles returns null for an unreadable directory, and a null file throws as
                // well; either error is caught, and the bytes counted so far, possibly 0, are
                // returned.
                File[] fileList = file.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isDirectory()) {
                        size = size + getFolderSize(fileList[i]);
                    } else {
                        size = size + fileList[i].length();
                    }
                }

            } catch (Exception e) {
                XSystem.print(e);
            }
            return size;
        }


        /**
         * 转换文件大小单位(b/kb/mb/gb)
         */
        public static String getFormatSize(double size) {
            // Each unit is 1024 of the previous one. 500 bytes gives "0K", 1536 gives "1.50K" and
            // 3145728 gives "3.00M". Results are rounded half up to two decimals.
            double kiloByte = size / 1024;
            if (kiloByte < 1) {
                return "0K";
            }

            double megaByte = kiloByte / 1024;
            if (megaByte < 1) {
                BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
                return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
            }

            double gigaByte = megaByte / 1024;
            if (gigaByte < 1) {
                BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
                return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
            }

            double teraBytes = gigaByte / 1024;
            if (teraBytes < 1) {
                BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
                return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
            }
            BigDecimal result4 = new BigDecimal(teraBytes);
            return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";

        }
    }

}
