/*
 * Holds the type, path, file name and config name of one node; the class offers setters only.
 */
package com.melnelor.pcc.query.vo;

/** A before or after node of a query config. */
public class SeniorQueryNodeDTO {

    private String type;

    private String path;

    private String fileName;

    private String confName;

    public void setType(String type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setConfName(String confName) {
        this.confName = confName;
    }
}
