/*
 * saveFile reads fileName, isolationPath and is_save_extern from the request JSON and resolves the
 * LightResource filePath to a temp file under commonTempFile. It copies that file to commonFile or
 * commonFile/mp_<isolationPath> under its name with tmp_ stripped. When is_save_extern is true and
 * fileName is set, a second copy goes to external storage, either at once or after a runtime
 * permission prompt. Each derived path is checked with isPathInside before use, and the temp file
 * is deleted only after every requested copy succeeds.
 */
package com.wellebex.filegmu;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.wellebex.filegmu.module.GmuLightResource;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Copies a "tmp_" LightResource temp file into permanent storage, and optionally to external
 * storage. The outcome is reported through SaveCallBack, which may be called more than once: once
 * per copy.
 */
public class FileSaveManager {
    /**
     * Request options; the keys read are fileName, isolationPath and is_save_extern. saveFile
     * dereferences it when reading isolationPath, so it has to be non-null.
     */
    private JSONObject mInputParam;
    /**
     * Each report is guarded by a null check, so a null callback drops results without error.
     */
    public SaveCallBack saveCallBack;

    public FileSaveManager(JSONObject mInputParam, SaveCallBack saveCallBack) {
        this.mInputParam = mInputParam;
        this.saveCallBack = saveCallBack;

    }

    /**
     * Error codes: 10002 for a malformed path or one that resolves outside its folder, 10003 when
     * the temp file is missing, and 10004 for an exception during copying or in the external
     * branch.
     */
    public void saveFile(String filePath) {
        String fileName = "";
        if (mInputParam != null && mInputParam.has("fileName") && mInputParam.opt("fileName") instanceof String) {
            fileName = mInputParam.optString("fileName");
            // A literal "null" string, in any case, counts as no name. With no name the external
            // copy is skipped entirely.
            if (TextUtils.isEmpty(fileName) || "null".equalsIgnoreCase(fileName)) {
                fileName = "";
            }
        }
        // fileName 首字符存在/则去掉
        if (fileName.startsWith("/")) {
            // externalBaseDir already ends with "/", so a leading slash would double it; only one
            // slash is removed.
            fileName = fileName.substring(1);
        }
        final String reallyFileNameTemp = fileName;
        final String isolationPath = mInputParam.optString("isolationPath");


        final GmuLightResource gmuLightResource = FilePathUtils.getGmuLightResource(filePath,"tmp_");
        if (gmuLightResource == null) {
            if (saveCallBack != null) {
                saveCallBack.onFail("参数格式不正确:[filePath]格式不正确", "10002");
            }
            return;
        }

        final String newFileName = gmuLightResource.getFileName();
        // The temp file lives under the unstripped name, root + commonTempFile/tmp_abc.png, while
        // the permanent copy uses abc.png.
        final String commonTempPath = FilePathUtils.lightResourceToGmuCustomPath(gmuLightResource, "commonTempFile");
        // Canonical comparison rejects names whose .. segments lead out of commonTempFile.
        if (!isPathInside(FilePathUtils.generateGmuCustomFilePath("commonTempFile"), commonTempPath)) {
            if (saveCallBack != null) {
                saveCallBack.onFail("参数格式不正确:[filePath]格式不正确", "10002");
            }
            return;
        }


        File file = new File(commonTempPath);
        if (file.exists()){// 判断临时文件是否存在
            String saveTempDirPath = "";
            if (!TextUtils.isEmpty(isolationPath)) {
                saveTempDirPath = FilePathUtils.getGmuMiniAppFilePath(isolationPath);
            }else{
                saveTempDirPath = FilePathUtils.getGmuCommonFilePath();
            }

            // An isolationPath such as ../x would leave commonFile and is refused here. The next
            // check does the same for newFileName inside the chosen folder.
            if (!isPathInside(FilePathUtils.getGmuCommonFilePath(), saveTempDirPath)) {
                if (saveCallBack != null) {
                    saveCallBack.onFail("参数格式不正确:[isolationPath]格式不正确", "10002");
                }
                return;
            }
            if (!isPathInside(saveTempDirPath, saveTempDirPath + File.separator + newFileName)) {
                if (saveCallBack != null) {
                    saveCallBack.onFail("参数格式不正确:[filePath]格式不正确", "10002");
                }
                return;
            }

            File fileTempDir = new File(saveTempDirPath);
            if (!fileTempDir.exists()) {
                // The mkdirs result is not checked; if the folder cannot be made, createNewFile
                // throws during the copy and reports 10004.
                fileTempDir.mkdirs();
            }

            // 1、先保存到应用内的文件目录
            final String tempFileName = saveTempDirPath + File.separator + newFileName;
            // The internal copy runs first and reports its own success or failure. Its result then
            // gates deletion of the temp file in every branch below.
            final boolean comResult = saveFileToPermanentPath(file, tempFileName, newFileName, isolationPath);

            if (mInputParam.has("is_save_extern")) {
                boolean isSave =false;
                try {
                    isSave = mInputParam.optBoolean("is_save_extern", false);
                    if (isSave) {
                        // 判断权限
                        final Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                        int permissionCheck = 0;
                        // Runtime checks exist from API 23. Below that, permissionCheck stays 0,
                        // which equals PERMISSION_GRANTED, so the direct branch runs.
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                            permissionCheck = activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                        }
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // The copy waits in onSucessed, which may run after saveFile has
                            // returned; file and the final locals are captured for it.
                            PermissionsHelper.checkPermission(activity, new String[]{
                                    "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionCallBack() {

                                @Override
                                public void onSucessed(Bundle param) {
                                    // 保存到外部存储对应目录
                                    if (!TextUtils.isEmpty(reallyFileNameTemp)) {
                                        // Example: isolationPath app1 and fileName docs/a.pdf give
                                        // <external>/LightMiniappFile/app1/permanent/docs/a.pdf.
                                        // Without isolationPath the file goes to
                                        // <external>/LightCommonFile/docs/a.pdf.
                                        String externalFileDir = Environment.getExternalStorageDirectory()
                                                .getAbsolutePath() + "/";
                                        String externalRootDir;
                                        if (!TextUtils.isEmpty(isolationPath)) {
                                            externalRootDir = externalFileDir + "LightMiniappFile/";
                                            externalFileDir += "LightMiniappFile/" + isolationPath + "/permanent/";
                                        } else {
                                            externalRootDir = externalFileDir + "LightCommonFile/";
                                            externalFileDir += "LightCommonFile/";
                                        }
                                        String externalBaseDir = externalFileDir;

                                        externalFileDir += reallyFileNameTemp;

                                        // The first check keeps isolationPath under
                                        // LightMiniappFile and the second keeps fileName under the
                                        // base folder. Failing either reports 10002, after the
                                        // internal copy has already run and reported.
                                        if (!isPathInside(externalRootDir, externalBaseDir)
                                                || !isPathInside(externalBaseDir, externalFileDir)) {
                                            if (saveCallBack != null) {
                                                saveCallBack.onFail("参数格式不正确:[fileName]格式不正确", "10002");
                                            }
                                            return;
                                        }

                                        // The parent folder is everything before the last "/", so
                                        // subfolders in fileName, such as docs above, are created.
                                        File abDir = new File(externalFileDir.substring(0, externalFileDir.lastIndexOf("/")));
                                        if (!abDir.exists()) {
                                            abDir.mkdirs();
                                        }

                                        // Passes newFileName, so the second onSuccess reports the
                                        // same LightResource path as the internal copy, not the
                                        // external location.
                                        boolean externResult = saveFileToPermanentPath(file, externalFileDir, newFileName, isolationPath);
                                        // Deletion needs both copies to succeed. If either failed,
                                        // the temp file stays, so a later saveFile call still
                                        // finds it.
                                        if (comResult && externResult) {
                                            if (!file.delete()) {
                                                // 表示要求删除动作推迟到JVM退出时候执行
                                                file.deleteOnExit();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailed(Bundle param) {
                                }

                            });
                        } else {
                            // 保存到外部存储对应目录
                            if (!TextUtils.isEmpty(reallyFileNameTemp)) {
                                String externalFileDir = Environment.getExternalStorageDirectory()
                                        .getAbsolutePath() + "/";
                                String externalRootDir;
                                if (!TextUtils.isEmpty(isolationPath)) {
                                    externalRootDir = externalFileDir + "LightMiniappFile/";
                                    externalFileDir += "LightMiniappFile/" + isolationPath + "/permanent/";
                                } else {
                                    externalRootDir = externalFileDir + "LightCommonFile/";
                                    externalFileDir += "LightCommonFile/";
                                }
                                String externalBaseDir = externalFileDir;

                                externalFileDir += reallyFileNameTemp;

                                if (!isPathInside(externalRootDir, externalBaseDir)
                                        || !isPathInside(externalBaseDir, externalFileDir)) {
                                    if (saveCallBack != null) {
                                        saveCallBack.onFail("参数格式不正确:[fileName]格式不正确", "10002");
                                    }
                                    return;
                                }

                                File abDir = new File(externalFileDir.substring(0, externalFileDir.lastIndexOf("/")));
                                if (!abDir.exists()) {
                                    abDir.mkdirs();
                                }

                                boolean externResult = saveFileToPermanentPath(file, externalFileDir, newFileName, isolationPath);
                                if (comResult && externResult) {
                                    if (!file.delete()) {
                                        // 表示要求删除动作推迟到JVM退出时候执行
                                        file.deleteOnExit();
                                    }
                                }
                            }
                        }
                    } else {
                        // is_save_extern is present but false, so only the internal copy is made,
                        // and its success alone allows deletion.
                        if (comResult) {
                            if (!file.delete()) {
                                // 表示要求删除动作推迟到JVM退出时候执行
                                file.deleteOnExit();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Covers failures in the permission and external steps; an onSuccess from the
                    // internal copy may already have been sent.
                    if (saveCallBack != null) {
                        saveCallBack.onFail("API内部错误:保存失败:" + e.getMessage(), "10004");
                    }
                    e.printStackTrace();
                }
            } else {
                // Key absent: handled the same as is_save_extern false.
                if (comResult) {
                    if (!file.delete()) {
                        // 表示要求删除动作推迟到JVM退出时候执行
                        file.deleteOnExit();
                    }
                }
            }
        } else {
           // 不存在提示
            if (saveCallBack != null) {
                saveCallBack.onFail("没有找到符合条件的数据:该文件不存在！", "10003");
            }
        }
    }

    /**
     * 复制文件到目标路径，成功后回调保存后的 LightResource 路径
     * @param originFile 源文件
     * @param goalFile 目标文件路径
     */
    private boolean saveFileToPermanentPath(File originFile, String goalFile, String reallyFileName, String isolationPath) {
        // Returns true only when the copy and the success callback finish without an exception.
        // Any exception, even one thrown by onSuccess, is reported as 10004 and returns false.
        try {
            File fileGoal = new File(goalFile);
            if (!fileGoal.exists()) {
                fileGoal.createNewFile();
            }
            try (FileInputStream inputStream = new FileInputStream(originFile);
                 FileOutputStream outputStream = new FileOutputStream(fileGoal)) {
                byte[] buf = new byte[1024];
                int bytesRead;
                while (-1 != (bytesRead = inputStream.read(buf))) {
                    outputStream.write(buf, 0, bytesRead);
                }
                outputStream.flush();
            }
            JSONObject jsonObject = new JSONObject();
            if (TextUtils.isEmpty(isolationPath)) {
                jsonObject.put("savedFilePath", "LightResource://" + reallyFileName);
            } else {
                jsonObject.put("savedFilePath", "LightResource://mp_" + isolationPath + "/" + reallyFileName);
            }
            if (saveCallBack != null) {
                saveCallBack.onSuccess(jsonObject);
            }
        } catch (Exception e) {
            if (saveCallBack != null) {
                saveCallBack.onFail("API内部错误:保存失败:" + e.getMessage(), "10004");
            }
            e.printStackTrace();
            return false;
        }


        return true;
    }

    /**
     * Canonical paths resolve ., .. and symbolic links before comparing. The appended separator
     * stops /a/commonFile2 passing as inside /a/commonFile. The base itself counts as inside, and
     * an IOException counts as outside.
     */
    private static boolean isPathInside(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * onFail's code is one of 10002, 10003 or 10004. onSuccess receives a JSON object whose only
     * key is savedFilePath.
     */
    public interface SaveCallBack {
        void onSuccess(JSONObject obj);
        void onFail(String message, String code);
    }
}
