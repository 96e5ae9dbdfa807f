/*
 * Represents one rights entry for a document class, holding raw string values for a user or group
 * and turning them into display output. The yes/no getters do not return the stored text; they
 * render HTML image tags from it. getRightLevel turns known level codes into localized labels
 * through the held I18N instance. The three add-document flags are linked: the first constructor
 * and setAddDocument copy one value into all three, so a separate archive or process value holds
 * only if it is set afterwards. getIsGroupVar is the one accessor that returns the raw group flag.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18N;

public class DocClassProtection
{
    /**
     * Created per instance and replaceable through setoMessage; only getRightLevel uses it to look
     * up labels.
     */
    private I18N oMessage = new I18N();

    private String docclassId;

    private String userName;

    private String isGroup;

    private String rightLevel;

    private String addDocument;

    private String addDocumentInArchive;

    private String addDocumentInProcess;

    private String conditionalRights;

    private String printingRights;

    private String showAllDocumentsRight;

    private String protector;

    /**
     * Sets the same add-document value for general, archive and process adding; the other fields,
     * including docclassId and isGroup, stay null.
     */
    public DocClassProtection(String userName, String rightLevel, String addDocument)
    {
        this.userName = userName;
        this.rightLevel = rightLevel;
        this.addDocument = addDocument;
        this.addDocumentInArchive = addDocument;
        this.addDocumentInProcess = addDocument;

    }

    /**
     * Sets only protector; every other field stays null, so each image getter shows no.gif and
     * getRightLevel returns null.
     */
    public DocClassProtection(String protector)
    {
        this.protector = protector;
    }

    public String getAddDocument()
    {
        // compareTo is case-sensitive, so only exactly "true" shows yes.gif; "TRUE", an empty
        // string or null all show no.gif.
        if (addDocument != null && addDocument.compareTo("true") == 0)
        {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        }

        return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
    }

    /**
     * Also overwrites the archive and process flags, so call this before their own setters.
     */
    public void setAddDocument(String addDocument)
    {
        this.addDocument = addDocument;
        this.addDocumentInArchive = addDocument;
        this.addDocumentInProcess = addDocument;
    }

    public String getRightLevel()
    {
        // Maps the codes read, modify, delete and none to localized labels by key, checked in that
        // order. Any other code, such as "admin", comes back unchanged, and null comes back as
        // null.
        if (rightLevel != null && rightLevel.compareTo("read") == 0)
        {
            return oMessage.getString("Odczyt");
        }
        else
        {
            if (rightLevel != null && rightLevel.compareTo("modify") == 0)
            {
                return oMessage.getString("Modyfikacja");
            }
            else
            {
                if (rightLevel != null && rightLevel.compareTo("delete") == 0)
                {
                    return oMessage.getString("Usuwanie");
                }
                else
                {
                    if (rightLevel != null && rightLevel.compareTo("none") == 0)
                    {
                        return oMessage.getString("Brak");
                    }
                }
            }
        }

        return rightLevel;
    }

    public void setRightLevel(String rightLevel)
    {
        this.rightLevel = rightLevel;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Returns the stored flag text, for callers that need the value rather than the image markup
     * from getIsGroup.
     */
    public String getIsGroupVar()
    {
        return isGroup;
    }

    public String getIsGroup()
    {
        if (isGroup != null && isGroup.compareTo("true") == 0)
        {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        }
        else
        {
            return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
        }
    }

    public void setIsGroup(String isGroup)
    {
        this.isGroup = isGroup;
    }

    public String getDocclassId()
    {
        return docclassId;
    }

    public void setDocclassId(String docclassId)
    {
        this.docclassId = docclassId;
    }

    public String getAddDocumentInArchive()
    {
        if (addDocumentInArchive != null && addDocumentInArchive.compareTo("true") == 0)
        {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        }

        return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
    }

    public void setAddDocumentInArchive(String addDocumentFromArchive)
    {
        this.addDocumentInArchive = addDocumentFromArchive;
    }

    public String getAddDocumentInProcess()
    {
        if (addDocumentInProcess != null && addDocumentInProcess.compareTo("true") == 0)
        {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        }

        return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
    }

    public void setAddDocumentInProcess(String addDocumentFromProcess)
    {
        this.addDocumentInProcess = addDocumentFromProcess;
    }

    public String getConditionalRights()
    {
        if (conditionalRights != null && conditionalRights.compareTo("true") == 0)
        {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        }

        return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
    }

    public void setConditionalRights(String conditionalRights)
    {
        this.conditionalRights = conditionalRights;
    }

    public String getPrintingRights()
    {
        // equals gives the same exact, case-sensitive match as compareTo does in the other flag
        // getters.
        if (printingRights != null && printingRights.equals("true"))
        {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        }

        return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
    }

    public void setPrintingRights(String printingRights)
    {
        this.printingRights = printingRights;
    }

    public String getShowAllDocumentsRight()
    {
        if (showAllDocumentsRight != null && showAllDocumentsRight.equals("true"))
        {
            return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
        }
        return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
    }

    public void setShowAllDocumentsRight(String showAllDocumentsRight)
    {
        this.showAllDocumentsRight = showAllDocumentsRight;
    }

    /**
     * @return the oMessage
     */
    public I18N getoMessage()
    {
        return oMessage;
    }

    /**
     * @param oMessage
     *            the oMessage to set
     */
    public void setoMessage(I18N oMessage)
    {
        this.oMessage = oMessage;
    }

    public String getProtector()
    {
        return protector;
    }

    public void setProtector(String protector)
    {
        this.protector = protector;
    }

}
