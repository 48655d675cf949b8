package com.wellebex.filegmu;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.wellebex.filegmu.module.GmuLightResource;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.GmuUtils;

import java.io.File;

public class FilePathUtils {

    /**
     * Compared case-sensitively with the parsed scheme, so only this exact spelling is recognised.
     */
    private static final String GMU_FILE_URL_SCHEME = "LightResource";

    private static final String GMU_FILE_EXTENSION_SYMBOL = ".";

    /**
     * Folder and authority prefix for mini-app files: appId app1 becomes mp_app1 both in the URI
     * and in the directory name.
     */
    private static final String GMU_MINI_APP_FILE_PATH_PREFIX = "mp_";

    private static final String GMU_COMMON_FILE_DIR_NAME = "commonFile";

    /**
     * Root of every local path built here; the methods concatenate it directly with folder names
     * and insert no separator after it.
     */
    private static final String GMU_LOCAL_FILE_REAL_PATH = AppConfig.QII__LOCAL_FILEPATH_TRANSFER;

    /**
     * 根据资源路径(绝对路径、URL地址、LightResource协议)生成工程中对应的相对路径
     *
     * @param sourcePath 绝对路径、URL地址、LightResource协议
     * @return 相对路径
     */
    @Nullable
    public static String lightResourceToGmuCommonPath(@NonNull String sourcePath){
        return lightResourceToGmuCustomPath(sourcePath, GMU_COMMON_FILE_DIR_NAME);
    }

    /**
     * 根据资源路径(绝对路径、URL地址、LightResource协议)生成工程中对应的相对路径
     *
     * @param lightResource 绝对路径、URL地址、LightResource协议
     * @return 相对路径
     */
    public static String lightResourceToGmuCommonPath(@NonNull GmuLightResource lightResource) {
        return lightResourceToGmuCommonPath(lightResource.getSourcePath());
    }

    /**
     * 根据资源路径(绝对路径、URL地址、LightResource协议)生成工程中对应的相对路径, 下载的文件放在一起，而不按照URL的路径区分
     *
     * @param sourcePath 绝对路径、URL地址、LightResource协议
     * @return 相对路径
     */
    @Nullable
    public static String lightResourceToGmuCustomPath(@NonNull String sourcePath, @NonNull String fileDirName){
        String gmuLightFileName = null;
        Uri sourceUri = Uri.parse(sourcePath);
        if (sourceUri != null) {
            String scheme = sourceUri.getScheme();
            String prefix = sourceUri.getAuthority();
            String fileName = sourceUri.getPath();
            // Any other scheme returns null, including a plain absolute path that has no scheme. A
            // LightResource URI with no authority also returns null.
            if (GMU_FILE_URL_SCHEME.equals(scheme)) {
                if (prefix == null) {
                    return null;
                }
                gmuLightFileName = GMU_LOCAL_FILE_REAL_PATH + fileDirName + File.separator + prefix;
                if (!TextUtils.isEmpty(fileName)) {
                    gmuLightFileName += fileName;
                }
            }else{
                return null;
            }
        }
        return gmuLightFileName;
    }

    /**
     * 根据资源路径(绝对路径、URL地址、LightResource协议)生成工程中对应的相对路径,下载的文件按照 mp_appId 区分
     *
     * @param sourcePath 绝对路径、URL地址、LightResource协议
     * @param appId  小程序appId
     *
     * @return 相对路径
     */
    @Nullable
    public static String lightResourceToGmuMiniAppFilePath(@NonNull String sourcePath,@NonNull String appId){
        String gmuLightFileName = null;
        Uri sourceUri = Uri.parse(sourcePath);
        if (sourceUri != null) {
            String scheme = sourceUri.getScheme();
            String prefix = sourceUri.getAuthority();
            String fileName = sourceUri.getPath();
            if (GMU_FILE_URL_SCHEME.equals(scheme)) {
                if (prefix == null) {
                    return null;
                }
                gmuLightFileName = GMU_LOCAL_FILE_REAL_PATH + GMU_COMMON_FILE_DIR_NAME
                        + File.separator + GMU_MINI_APP_FILE_PATH_PREFIX + appId + File.separator + prefix;
                if (!TextUtils.isEmpty(fileName)) {
                    gmuLightFileName += fileName;
                }
            }else{
                return null;
            }
        }
        return gmuLightFileName;
    }

    /**
     * 根据资源路径(绝对路径、URL地址、LightResource协议)生成工程中对应的相对路径
     *
     * @param lightResource 绝对路径、URL地址、LightResource协议
     * @param appId  小程序appId
     * @return 相对路径
     */
    public static String lightResourceToGmuMiniAppFilePath(@NonNull GmuLightResource lightResource,@NonNull String appId) {
        return lightResourceToGmuMiniAppFilePath(lightResource.getSourcePath(),appId);
    }

    /***
     * 通过 ligtResource 搜索本地已下载到应用工程的文件
     * @return 本地文件绝对路径，没有找到则返回空字符串 “”
     */
    public static String searchGmuFileRealPath(@NonNull String sourcePath){
        // getGmuLightResource returns null for non-LightResource input, which is not found here.
        GmuLightResource resource = getGmuLightResource(sourcePath);
        if (resource == null) {
            return "";
        }
        // With no file prefix given, this is authority plus path, e.g. mp_app1/x.png, which
        // findFile matches against the end of each file's absolute path.
        String fileName = resource.getFileName();

        // 遍历本地文件根目录及其子目录来寻找文件
        return findFile(new File(GMU_LOCAL_FILE_REAL_PATH), fileName);
    }

    /**
     * 查找父路径下的文件
     *
     * @param baseDirectory 父路径
     * @param fileName 文件名
     *
     * @return 文件绝对路径
     */
    private static String findFile(File baseDirectory, String fileName) {
        String fileAbsolutePath = "";
        // listFiles returns null when the path is not a directory or cannot be read, which ends
        // this branch with an empty result.
        File[] files = baseDirectory.listFiles();
        if (files == null) {
            return fileAbsolutePath;
        }
        // Depth-first: a match inside a subdirectory returns at once, so the first hit in
        // listFiles order wins. That order is not specified, so the same name in several folders
        // gives no fixed answer.
        for (File file : files) {
            if (file.isDirectory()) {
                fileAbsolutePath = findFile(file, fileName);
                if (!fileAbsolutePath.isEmpty()) {
                    return fileAbsolutePath;
                }
            } else {
                // A mini-app file name carries its mp_<appId> folder, so the path's end is compared.
                if (file.getAbsolutePath().endsWith(File.separator + fileName)) {
                    return file.getAbsolutePath();
                }
            }
        }
        return fileAbsolutePath;
    }

    /**
     * 根据资源路径(绝对路径、URL地址、LightResource协议)生成工程中对应的相对路径
     *
     * @param lightResource 绝对路径、URL地址、LightResource协议
     * @param fileDirName 文件夹名称
     *
     * @return 相对路径
     */
    public static String lightResourceToGmuCustomPath(@NonNull GmuLightResource lightResource,@NonNull String fileDirName) {
        return lightResourceToGmuCustomPath(lightResource.getSourcePath(), fileDirName);
    }

    /**
     * 获取Gmu通用的文件存放路径
     */
    public static String getGmuCommonFilePath() {
        return GMU_LOCAL_FILE_REAL_PATH + GMU_COMMON_FILE_DIR_NAME;
    }

    /**
     * 获取小程序的文件存放路径
     */
    public static String getGmuMiniAppFilePath(String appId) {
        // Matches the folder that lightResourceToGmuMiniAppFilePath writes into for the same
        // appId.
        return GMU_LOCAL_FILE_REAL_PATH + GMU_COMMON_FILE_DIR_NAME + File.separator + GMU_MINI_APP_FILE_PATH_PREFIX + appId;
    }

    /**
     * 生成Gmu内部自己的文件路径,譬如 图片、音频、视频等
     *
     * @param filePath 文件路径
     *
     * @return 工程中文件绝对路径
     */
    @NonNull
    public static String generateGmuCustomFilePath(@NonNull String filePath) {
        // filePath is appended as given; a leading separator in it is kept.
        return GMU_LOCAL_FILE_REAL_PATH + filePath;
    }

    public static String generateGmuLightResourcePath(String urlOrfileExtension) {
        return generateGmuLightResourcePath("", urlOrfileExtension, "");
    }

    public static String generateGmuLightResourcePath(String urlOrfileExtension, String fileName) {
        return generateGmuLightResourcePath("", urlOrfileExtension, fileName);
    }

    /**
     * 通过URL或文件后缀/文件名，自动生成唯一的 Gmu工程文件路径
     *
     * @param filePathPrefix 自定义文件路径前缀
     * @param urlOrfileExtension URL地址或文件后缀
     * @param fileName 自定义文件名 注意：意味着少许ID生成逻辑，存在冲突概率，尽量别用自定义文件名
     *
     * @return Gmu工程中文件相对路径
     */
    public static String generateGmuLightResourcePath(String filePathPrefix, String urlOrfileExtension, String fileName) {
        // The authority is filePathPrefix + md5(millis + urlOrfileExtension) + either fileName or
        // the extracted suffix. A custom fileName replaces the suffix rather than following it, so
        // it must carry its own extension.
        String suffix = "";
        String prefix = "";
        if (!TextUtils.isEmpty(filePathPrefix)) {
            // 自定义的路径前缀
            prefix += filePathPrefix;
        }
        if (!TextUtils.isEmpty(urlOrfileExtension)) {
            String tmpString = urlOrfileExtension;
            // The hash covers the whole input, but its only varying part is the millisecond clock,
            // so identical inputs within the same millisecond give the same name.
            prefix += GmuUtils.md5(System.currentTimeMillis() + tmpString);
            if (tmpString.lastIndexOf(File.separator) > 0) {
                tmpString = tmpString.substring(tmpString.lastIndexOf(File.separator) + 1);
            }

            if (tmpString.lastIndexOf(GMU_FILE_EXTENSION_SYMBOL) > 0) {
                suffix = tmpString.substring(tmpString.lastIndexOf(GMU_FILE_EXTENSION_SYMBOL));
            }
        }

        if (!TextUtils.isEmpty(fileName)) {
            prefix += fileName;
        } else if (!suffix.isEmpty()) {
            prefix += suffix;
        }

        // With an empty urlOrfileExtension and no fileName, the authority holds only
        // filePathPrefix, or nothing at all.
        return new Uri.Builder().scheme(GMU_FILE_URL_SCHEME).authority(prefix).build().toString();
    }

    /**
     * 通过URL或文件后缀/文件名，自动生成唯一的 Gmu工程文件路径
     *
     * @param appId 小程序Id
     * @param filePathPrefix 自定义文件路径前缀
     * @param urlOrfileExtension URL地址或文件后缀
     * @param fileNameSuffix 文件后缀 注意：意味着少许ID生成逻辑，存在冲突概率，尽量别用自定义文件名
     *
     * @return Gmu工程中文件相对路径
     */
    public static String generateGmuMiniAppLightResourcePath(String appId, String filePathPrefix, String urlOrfileExtension, String fileNameSuffix) {
        // Without an appId there is no mp_ authority to build, so the empty string is returned
        // instead of a URI.
        if (appId == null || appId.length() == 0) {
            return "";
        }

        String path = "";
        String suffix = "";

        if (!TextUtils.isEmpty(filePathPrefix)) {
            // 自定义的路径前缀
            path += filePathPrefix;
        }

        if (!TextUtils.isEmpty(urlOrfileExtension)) {
            String tmpString = urlOrfileExtension;
            path += GmuUtils.md5(System.currentTimeMillis() + tmpString);
            if (tmpString.lastIndexOf(File.separator) > 0) {
                tmpString = tmpString.substring(tmpString.lastIndexOf(File.separator) + 1);
            }

            if (tmpString.lastIndexOf(GMU_FILE_EXTENSION_SYMBOL) > 0) {
                suffix = tmpString.substring(tmpString.lastIndexOf(GMU_FILE_EXTENSION_SYMBOL));
            }
        }

        if (!TextUtils.isEmpty(fileNameSuffix)) {
            path += fileNameSuffix;
        } else if (!suffix.isEmpty()) {
            path += suffix;
        }

        return new Uri.Builder().scheme(GMU_FILE_URL_SCHEME).authority(GMU_MINI_APP_FILE_PATH_PREFIX + appId).path(path).build().toString();
    }

    /**
     * 通过URL或文件后缀/文件名，自动生成唯一的 Gmu 文件协议
     *
     * @param tmpPrefix 自定义文件路径前缀
     * @param urlOrfileExtension URL地址或文件后缀
     * @param fileName 自定义文件名 注意：意味着少许ID生成逻辑，存在冲突概率，尽量别用自定义文件名
     *
     * @return Gmu文件协议对象
     */
    public static GmuLightResource generateGmuLightResource(String tmpPrefix, String urlOrfileExtension, String fileName) {
        String res = generateGmuLightResourcePath(tmpPrefix, urlOrfileExtension, fileName);
        // Parses the generated URI with tmpPrefix, so the returned object's prefix and file name
        // are split at that prefix.
        return getGmuLightResource(res, tmpPrefix);
    }

    /**
     * 根据scheme判断是否为lightResource 文件URL
     *
     * @param sourcePath
     *
     * @return
     */
    public static boolean isLightResourcePath(@NonNull String sourcePath) {
        Uri sourceUri = Uri.parse(sourcePath);
        if (sourceUri != null) {
            String scheme = sourceUri.getScheme();
            String prefix = sourceUri.getAuthority();
            // A missing authority fails the test. In the overload below, an empty filePrefix
            // matches any authority.
            if (GMU_FILE_URL_SCHEME.equals(scheme) && prefix != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据scheme以及文件前缀判断是否为lightResource 文件URL
     *
     * @param sourcePath
     *
     * @return
     */
    public static boolean isLightResourcePath(@NonNull String sourcePath, @NonNull String filePrefix) {
        Uri sourceUri = Uri.parse(sourcePath);
        if (sourceUri != null) {
            String scheme = sourceUri.getScheme();
            String prefix = sourceUri.getAuthority();
            if (GMU_FILE_URL_SCHEME.equals(scheme) && prefix != null) {
                // Only the authority is tested; a prefix that appears only in the path does not
                // count.
                if (prefix.startsWith(filePrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    public static String getFileExtension(String fileName) {
        // Splits on "/" and keeps the text from the last dot, with the same rules as the generate
        // methods. dir/photo.jpg gives .jpg and archive.tar.gz gives .gz, while .bashrc or a name
        // without a dot gives an empty string.
        String fileExtension = "";
        if (!TextUtils.isEmpty(fileName)) {
            String tmpString = fileName;
            if (tmpString.lastIndexOf("/") > 0) {
                tmpString = tmpString.substring(tmpString.lastIndexOf("/") + 1);
            }
            if (tmpString.lastIndexOf(".") > 0) {
                fileExtension = tmpString.substring(tmpString.lastIndexOf("."));
            }
        }
        return fileExtension;
    }

    public static GmuLightResource getGmuLightResource(String imgSource) {
        return getGmuLightResource(imgSource, "");
    }

    public static GmuLightResource getGmuLightResource(String imgSource, String filePrefix) {
        // Rejects any URI that isLightResourcePath refuses, so non-LightResource input yields null
        // rather than an object.
        if (!isLightResourcePath(imgSource)) {
            return null;
        }
        Uri imgUri = Uri.parse(imgSource);
        String scheme = imgUri.getScheme();
        String prefix = imgUri.getAuthority();
        String fileName = imgUri.getPath();

        GmuLightResource lightResource = new GmuLightResource();
        lightResource.setSourcePath(imgSource);
        lightResource.setScheme(scheme);
        // The full name is the authority followed by the raw path, e.g. mp_app1 + /x.png =
        // mp_app1/x.png.
        String tmpFileName = prefix;
        if (!TextUtils.isEmpty(fileName)) {
            tmpFileName += fileName;
        }
        lightResource.setFullFileName(tmpFileName);

        // An empty authority also yields null; the object filled above is then dropped.
        if (prefix == null || !(prefix.length() > 0)) {
            return null;
        }

        if (!TextUtils.isEmpty(filePrefix)) {
            // Cuts everything up to the end of the first occurrence of filePrefix, so tmp_abc.png
            // with tmp_ becomes abc.png. It is stored only in the two branches where filePrefix
            // was matched.
            String strippedFileName = tmpFileName.substring(tmpFileName.indexOf(filePrefix) + filePrefix.length());

            if (prefix.startsWith(filePrefix)) {
                lightResource.setPrefix(filePrefix);
                lightResource.setFileName(strippedFileName);
            } else if (fileName != null && fileName.startsWith(filePrefix)) {
                lightResource.setPrefix(filePrefix);
                lightResource.setFileName(strippedFileName);
            } else {
                // Without a match the name keeps its prefix and the prefix is set to empty, the
                // same shape as a call with no filePrefix.
                lightResource.setFileName(tmpFileName);
                lightResource.setPrefix("");
            }
        } else {
            lightResource.setFileName(tmpFileName);
            lightResource.setPrefix("");
        }

        // The suffix comes from the last segment, so a mini-app URI whose name lives in the path
        // gets its extension too.
        if (tmpFileName.lastIndexOf(GMU_FILE_EXTENSION_SYMBOL) > tmpFileName.lastIndexOf(File.separator) + 1) {
            lightResource.setSuffix(tmpFileName.substring(tmpFileName.lastIndexOf(GMU_FILE_EXTENSION_SYMBOL)));
        } else {
            lightResource.setSuffix("");
        }
        return lightResource;
    }

}
