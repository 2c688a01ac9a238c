/*
 * Reads and writes small text files named "<name>.cw" in a directory under external storage, where
 * the directory name comes from the SDK parameter "configDir". read returns the whole file as a
 * string, or "" when the file is missing or reading fails. save replaces the file's content with
 * UTF-8 text and creates the directory and the file first when needed. Both methods build the same
 * path, so the text save stores under a name is what read returns for that name.
 */
package com.u8.sdk.util;

import android.os.Environment;

import com.u8.sdk.U8SDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtil {

	
	  /**
     * 读取文件
     * 
     * @param name 文件名（不含扩展名）
     */
    public static String read(String name) {
        InputStream in = null;
        String content = "";

        // The directory part is trimmed, so configDir " cw " with name "account" gives the path
        // <external root>/cw/account.cw.
        String cloudPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + U8SDK.getInstance().getSDKParams().getString("configDir").trim();
        
        String cloudFileName = "/" + name + ".cw";
        File cloudFile = new File(cloudPath + cloudFileName);

        // A missing file skips the read, and the method returns the initial empty string.
        if (cloudFile.exists()) {
            try {
                in = new FileInputStream(cloudFile);
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        in));
                int c;
                // Characters are appended one at a time until read returns -1, so line breaks come
                // back exactly as stored.
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                 }
                // content is assigned only after the loop ends, so an exception part way through
                // leaves it as "" and discards the partial text.
                content = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return content;
    }

    /**
     * 保存文件
     * 
     * @param data 数据
     * @param name 文件名（不含扩展名）
     */
    public static void save(String data, String name) {
    	
        // 判断SD卡是否存在
        boolean sdCardExist = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());

        // When external storage is not mounted, the method returns without writing and gives the
        // caller no signal.
        if (sdCardExist) {
            String diskDir = Environment.getExternalStorageDirectory()
                    .getPath() + "/" + 
                    U8SDK.getInstance().getSDKParams().getString("configDir").trim();

            File dir = new File(diskDir);
            // 目录不存在则创建
            if (!dir.exists()) {
                // mkdir creates only the last path level. Its failure throws outside the try
                // block, so this RuntimeException reaches the caller, unlike errors in the write
                // below.
                boolean isDirMade = dir.mkdir();
                 if (!isDirMade) {
                    throw new RuntimeException("mk dir failed!");
                }
            }
            
            String filePath = "/"+ name + ".cw";
            File newFile = new File(diskDir + filePath);
            OutputStreamWriter out = null;
            try {

                // 没有文件时，创建文件
                if (!newFile.exists()) {
                    // A failed createNewFile throws inside the try, so that RuntimeException is
                    // caught by the catch below and only printed.
                    boolean isNewFile = newFile.createNewFile();
                     if (!isNewFile) {
                        throw new RuntimeException("createNewFile failed!");
                    }
                    out = new OutputStreamWriter(new FileOutputStream(newFile),
                            "utf-8");
                } else {// 文件已存在，清空文件内容
                    // Opening with append set to false truncates the existing file, so old content
                    // is replaced rather than extended.
                    out = new OutputStreamWriter(new FileOutputStream(newFile,
                            false), "utf-8");
                }
                out.write(data);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                    out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
