/*
 * Wraps a remote release service that archives files, calling its operations through JAX-RPC
 * dynamic invocation. LoginToArchive must succeed first, because it stores the user that
 * GetClasses, GetIndexes and AddFileToArchive send as their first parameter; until then that user
 * is null. Each call builds a fresh Service and Call from the WSDL, then sets the operation name
 * and the endpoint. Failures are logged and turned into null, false or -1. Storing a file takes
 * two calls in order: the document upload returns a file id, then the indexes are saved against
 * that id.
 */
package com.talrarex.directorymonitor;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceFactory;

import org.apache.log4j.Logger;

public class ArchiveTools
{
    private static Logger log = Logger.getLogger(ArchiveTools.class);
    /**
     * Set only by a successful login and reset to null when a login fails or throws.
     */
    private String sUser;
    private String sPassword;
    /**
     * Used only to build the Service from its WSDL; the Call itself targets wsdlURL2, the same
     * address without the query.
     */
    public static String wsdlURL = 
        "http://localhost:8080/PlusWorkflow/services/ReleaseService?wsdl";
    public static String wsdlURL2 = 
        "http://localhost:8080/PlusWorkflow/services/ReleaseService";
    /**
     * Together with serviceName, forms the qualified name of the service inside the WSDL.
     */
    public static String namespace = "http://services.talrarex.com";
    public static String serviceName = "ReleaseService";

    /**
     * Remote operation names, used exactly as they stand.
     */
    private String sLoginInSystem = "LoginInSystem";
    private String sGetArchiveDocClass = "GetArchiveDocClass";
    private String sGetArchiveDocClassIndecies = "GetArchiveDocClassIndecies";
    private String sSaveIndeciesInArchive = "SaveIndeciesInArchive1";
    private String sSaveDocumentInArchive = "SaveDocumentInArchive";
    
    /**
     * Sends only the stored user and casts the reply to a String array; any failure, including a
     * failed cast, is logged and yields null.
     */
    public String[] GetClasses()
    {
        try
        {
            QName serviceQN = new QName(namespace, serviceName);
            ServiceFactory serviceFactory = ServiceFactory.newInstance();
            Service service =
                serviceFactory.createService(new URL(wsdlURL), serviceQN);
            Call call = service.createCall();
            call.setOperationName(new QName(sGetArchiveDocClass));
            call.setTargetEndpointAddress(wsdlURL2);

            String[] params = new String[1];
            params[0] = sUser;

            return (String[])call.invoke(params);
        }
        catch (Exception e)
        {
            log.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Like GetClasses, but also sends the class name so the service returns that class's indexes;
     * yields null on any failure.
     */
    public String[] GetIndexes(String sClass)
    {
        try
        {
            QName serviceQN = new QName(namespace, serviceName);
            ServiceFactory serviceFactory = ServiceFactory.newInstance();
            Service service =
                serviceFactory.createService(new URL(wsdlURL), serviceQN);
            Call call = service.createCall();
            call.setOperationName(new QName(sGetArchiveDocClassIndecies));
            call.setTargetEndpointAddress(wsdlURL2);

            String[] params = new String[2];
            params[0] = sUser;
            params[1] = sClass;

            return (String[])call.invoke(params);
        }
        catch (Exception e)
        {
            log.error(e.getLocalizedMessage(), e);
            return null;
        }

    }


    /**
     * Makes no remote call. It returns true only when the class is "Klasa 1" or "Klasa 2" (case
     * ignored) and the "Index 1" value equals "1.tif" (case ignored). A null class, or a map
     * without "Index 1", throws NullPointerException, since nothing here catches it.
     */
    public boolean IfFileExist(String sClass, Map<String, String> mIndexesValue)
    {
        if (sClass.compareToIgnoreCase("Klasa 1") == 0)
        {
            if (mIndexesValue.get("Index 1").compareToIgnoreCase("1.tif") == 0)
                return true;
        }
        else if (sClass.compareToIgnoreCase("Klasa 2") == 0)
        {
            if (mIndexesValue.get("Index 1").compareToIgnoreCase("1.tif") == 0)
                return true;
        }
        return false;
    }
    
    /**
     * The parameters shadow the fields of the same name, so the assignments below must use this.
     */
    public boolean LoginToArchive(String sUser, String sPassword)
    {
        Boolean bResult = false;
        try
        {
            QName serviceQN = new QName(namespace, serviceName);
            ServiceFactory serviceFactory = ServiceFactory.newInstance();
            Service service =
                serviceFactory.createService(new URL(wsdlURL), serviceQN);
            Call call = service.createCall();
            call.setOperationName(new QName(sLoginInSystem));
            call.setTargetEndpointAddress(wsdlURL2);

            String[] params = new String[2];
            params[0] = sUser;
            params[1] = sPassword;
            String sRes = (String) call.invoke(params);
            
            // The reply counts as success when it matches "true" in any case, so "TRUE" passes. A
            // null reply throws here, and the catch block then clears the stored credentials.
            if (sRes.compareToIgnoreCase("true") == 0)
                bResult = true;
            else
                bResult = false;
            
            if (bResult)
            {
                this.sUser = sUser;
                this.sPassword = sPassword;
            }
            else 
            {
                this.sUser = null;
                this.sPassword = null;
            }
            
            return bResult;
        }
        catch (Exception e)
        {
            // A failed call is logged only at debug level, without the exception.
            log.debug("Nieudane logowanie do systemu na użytkownika: " + sUser);
            this.sUser = null;
            this.sPassword = null;
            return false;
        }
    }

    
    /**
     * Returns the index-save result, or -1 when the upload gives a non-positive id or any step
     * throws.
     */
    public int AddFileToArchive(
                                String sClass,
                                String[] asIndexes,
                                File fFile,
                                String sSaveAsNewVersion)
    {
        Integer nResult = -1;
        try
        {
            QName serviceQN = new QName(namespace, serviceName);
            ServiceFactory serviceFactory = ServiceFactory.newInstance();
            Service service =
                serviceFactory.createService(new URL(wsdlURL), serviceQN);
            Call call = service.createCall();

            // ustawianie ograniczenia czasowego przesylania plikow (1 godzina)
            call.setProperty("axis.connection.timeout",
                             new Integer(1 * 60 * 60 * 1000));
            
            call.setOperationName(new QName(sSaveDocumentInArchive));
            call.setTargetEndpointAddress(wsdlURL2);

            String sFile = fFile.getName();
            // Only the bare name is sent, not the path, with apostrophes replaced: "a'b.tif"
            // becomes "a_b.tif".
            sFile = sFile.replace("'", "_");
            FileInputStream inStream = new FileInputStream(fFile);
            Long nStreamSize;
            String sSize;
            byte[] aFile;
            try
            {
                // The array length and the size string both come from available(); the loop then
                // reads that many bytes one at a time.
                nStreamSize = new Long(inStream.available());
                sSize = nStreamSize.toString();
                aFile = new byte[nStreamSize.intValue()];
                for (int i = 0; i < nStreamSize; i++)
                {
                    aFile[i] = (byte)(inStream.read());
                }
            }
            finally
            {
                inStream.close();
            }
            log.debug("Invoke SaveDocumentInArchive: " + "User="+sUser + 
                             "; Class=" + sClass + "; File="+sFile + "; " + 
                             "sSize=" + sSize + ";"); 
            
            // The service takes parameters by position: user, class, file name, size, three nulls,
            // then the bytes. A non-numeric reply makes new Integer throw, which ends in -1.
            String sRes =
                (String)call.invoke(new Object[] { sUser, sClass, sFile, sSize,
                                                   null, null, null, aFile });
            Integer nFileId = new Integer(sRes);

            // Only a positive id leads to saving indexes; otherwise nResult keeps its initial -1.
            if (nFileId > 0)
            {
                // A separate Call is built because the second request uses a different operation.
                serviceQN = new QName(namespace, serviceName);
                serviceFactory = ServiceFactory.newInstance();
                service =
                    serviceFactory.createService(new URL(wsdlURL), serviceQN);
                call = service.createCall();
                call.setOperationName(new QName(sSaveIndeciesInArchive));
                call.setTargetEndpointAddress(wsdlURL2);

                // Ustawianie ograniczenia czasowego wysylania plikow (1 godzina).
                call.setProperty("axis.connection.timeout",
                                 new Integer(1 * 60 * 60 * 1000));
                
                // Anything but "true" in some case becomes "false": "yes" or null becomes "false",
                // while "TRUE" is sent unchanged.
                if (sSaveAsNewVersion == null || sSaveAsNewVersion.compareToIgnoreCase("true")!=0)
                { 
                	sSaveAsNewVersion = "false";
                }
                log.debug("******** sUser: " + sUser + " sClass: " + sClass +
                          " FileId: " + nFileId.toString() + " NewVersion: " + 
                          sSaveAsNewVersion);
                // A null asIndexes throws here and ends in -1.
                for (int i = 0; i < asIndexes.length; i++)
                    log.debug(asIndexes[i]);
                
                // The reply is parsed as the method's result, so a non-numeric reply also yields
                // -1.
                sRes =
                    (String)call.invoke(new Object[] { sUser, sClass,
                                                       nFileId.toString(),
                                                       asIndexes, sSaveAsNewVersion });
                nResult = new Integer(sRes);
            }
            return nResult;
        }
        catch (Exception e)
        {
            log.error(e.getLocalizedMessage(), e);
            return -1;
        }

    }
}
