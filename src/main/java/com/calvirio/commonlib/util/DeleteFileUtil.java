/*
 * Deletes a path that may be a regular file or a whole directory tree, and returns whether
 * everything was removed. delete dispatches on the file type. deleteDirectory then recurses
 * depth-first through deleteFile and itself, removing children before their parent, because a
 * non-empty directory cannot be deleted.
 */
package com.calvirio.commonlib.util;

import java.io.File;

/**
 * 删除文件帮助类
 */
public class DeleteFileUtil {

    /**
     * 删除单个文件或目录
     * @param filePath    被删除文件或目录的路径
     * @return 是否删除成功
     */
    public static boolean delete(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件不存在，返回false
        if (!file.exists()) {
            return false;
        }
        // 判断文件是否为文件，如果是文件，
        // 调用删除单个文件操作并返回结果
        if (file.isFile()) {
            return deleteFile(filePath);
        }
        // 如果为过程没有返回false，调用删除目录的方法
        // 并返回结果。
        return deleteDirectory(filePath);
    }

    /**
     * 删除单个文件
     * @param filePath    被删除文件的路径
     * @return 文件是否删除成功
     */
    public static boolean deleteFile(String filePath) {
        // Returns false for a directory or a missing path; only regular files are deleted here.
        File file = new File(filePath);
        // 判断文件路径所对应文件是否存在，
        // 存在就删除并返回ture
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除目录以及目录下的所有文件
     * @param filePath  被删除目录的路径
     * @return 是否删除成功
     */
    public static boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        // 如果目录不以指定的文件分隔符结尾，自动添加分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // listFiles returns null when the directory cannot be read, and that counts as failure.
        if (files == null) return false;
        boolean flag = true;
        // An empty directory skips the loop and goes straight to deleting itself. Entries that are
        // neither files nor directories are left in place, so the final delete of the parent then
        // fails.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                // The loop stops at the first failure. Entries already deleted stay gone and the
                // rest remain; nothing is rolled back.
                flag = deleteFile(files[i].getAbsolutePath());
                // 如果删除文件失败，跳出循环
                if (!flag) break;
            } // 删除子目录
            else if (files[i].isDirectory()) {
                // Absolute paths are passed so the recursion does not depend on the working
                // directory.
                flag = deleteDirectory(files[i].getAbsolutePath());
                // 如果是删除子目录失败，跳出循环
                if (!flag) break;
            }
        }
        if (!flag) return false;
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }
}
