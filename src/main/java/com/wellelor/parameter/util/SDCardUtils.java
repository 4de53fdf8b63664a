/*
 * Tests for a regular file; a null dirPath makes fileName resolve on its own.
 */
package com.wellelor.parameter.util;

import java.io.File;

public class SDCardUtils {

    /**
     * 只有文件存在（不是目录）时返回true
     */
    public static boolean isFileExistsInSDCard(String dirPath, String fileName) {
        return new File(dirPath, fileName).isFile();
    }
}
