package org.enhydra.shark.repositorypersistence.data;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the workflow engine: an uploaded XPDL package version, with its stored contents. */
public class XPDL {

    private String xpdlId;
    private String xpdlVersion;
    private Timestamp xpdlUploadTime;
    private List xpdlDatas = new ArrayList();

    public XPDL() {
    }

    public XPDL(String xpdlId, String xpdlVersion, Timestamp xpdlUploadTime, XPDLData data) {
        this.xpdlId = xpdlId;
        this.xpdlVersion = xpdlVersion;
        this.xpdlUploadTime = xpdlUploadTime;
        this.xpdlDatas.add(data);
    }

    public String getXpdlId() {
        return xpdlId;
    }

    public String getXpdlVersion() {
        return xpdlVersion;
    }

    public Timestamp getXpdlUploadTime() {
        return xpdlUploadTime;
    }

    public List getXpdlDatas() {
        return xpdlDatas;
    }
}
