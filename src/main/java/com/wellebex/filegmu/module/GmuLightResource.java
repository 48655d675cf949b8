/*
 * Holds the parts of one parsed resource address in six String fields, each with only a getter and
 * setter. No field is checked or derived from another here, so keeping sourcePath consistent with
 * scheme, prefix, fileName and suffix rests with the code that sets them.
 */
package com.wellebex.filegmu.module;

/**
 * One LightResource address taken apart: LightResource://&lt;prefix&gt;&lt;fileName&gt;, with the suffix of
 * its file name.
 */
public class GmuLightResource {
    private String sourcePath;
    private String scheme;
    private String fullFileName;
    private String prefix;
    private String fileName;
    private String suffix;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getFullFileName() {
        return fullFileName;
    }

    public void setFullFileName(String fullFileName) {
        this.fullFileName = fullFileName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
