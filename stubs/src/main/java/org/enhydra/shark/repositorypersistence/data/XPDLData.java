package org.enhydra.shark.repositorypersistence.data;

/** Stand-in for the workflow engine: the contents of an XPDL package version, as text and as a serialized package. */
public class XPDLData {

    private byte[] xpdlContent;
    private byte[] xpdlClassContent;

    public XPDLData() {
    }

    public XPDLData(byte[] xpdlContent, byte[] xpdlClassContent) {
        this.xpdlContent = xpdlContent;
        this.xpdlClassContent = xpdlClassContent;
    }

    public byte[] getXpdlContent() {
        return xpdlContent;
    }

    public byte[] getXpdlClassContent() {
        return xpdlClassContent;
    }
}
