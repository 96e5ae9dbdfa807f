/*
 * Applies edited organizational unit data from the form and then hands over to the organizational
 * units listing. The unit is loaded by id, and its name, symbol, higher unit and director position
 * are set. It is persisted only if the validation shared with the add-unit action accepts it.
 * Errors are logged and shown as an error message, and the listing action runs on every path and
 * chooses the forward.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.OrgUnitDataForm;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.ServletUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeOrgUnitAction extends Action 
{
	
	public static Logger log = Logger.getLogger(ChangeOrgUnitAction.class);

    public ChangeOrgUnitAction()
    {
            
    }
    

	
    public ActionForward execute(    ActionMapping mapping,
                        ActionForm form,
                        HttpServletRequest request,
                        HttpServletResponse response)
    {
    	log.debug("******************************ChangeOrgUnitAction********************");
    	
    	try{
    	

    	OrgUnitDataForm orgUnitDataForm = (OrgUnitDataForm) form;
    	
    	String orgUnitId = orgUnitDataForm.getOrgUnitId();
    	String orgUnitName = orgUnitDataForm.getOrgUnitName();
    	String orgUnitSymbol = orgUnitDataForm.getOrgUnitSymbol();
    	String orgUnitDirector = orgUnitDataForm.getOrgUnitDirector();
    	String orgUnitHigherOrgUnit = orgUnitDataForm.getOrgUnitHigherOrgUnit();

    	// The higher unit and director ids may be absent. The null checks below treat a null
    	// result as clearing that link rather than keeping the old one.
    	Long ouId = ServletUtils.readLong( orgUnitId );
    	Long houId = ServletUtils.readLong( orgUnitHigherOrgUnit );
    	Long dId = ServletUtils.readLong( orgUnitDirector );

    	StructureService ous = ServiceFactory.getStructureService();
        OrganizationalUnit ou = ous.getOrganizationalUnit( ouId );
        
        ou.setName( orgUnitName );
        ou.setSymbol( orgUnitSymbol );
        
        if( houId != null ) {
        	ou.setHigherOrganizationalUnit( ous.getOrganizationalUnit( houId ) );
        } else {
        	ou.setHigherOrganizationalUnit( null );
        }

        if( dId != null ) {
        	ou.setDirectorPosition( ous.getPosition( dId ) );
        }
        else
        {
           ou.setDirectorPosition( null );
        }
        
        AddOrgUnitAction aoua = new AddOrgUnitAction();
        // Validation runs on the already modified object. When it returns false, no update is made
        // here and no success message is set.
        if( aoua.validate( request, ou ) ) {
        ous.updateOrganizationalUnit( ou );
        
		request.setAttribute("auditSuccess",true);  	
		request.setAttribute("message",MessageHelper.getMessage("Dane_jednostki_zostaly_zmienione"));
		request.setAttribute("messageType","success");
        }
    	}
    	catch(Exception ex)
    	{
    		log.error(ex.getMessage(), ex);
    		request.setAttribute("message", ex.getMessage());
    		request.setAttribute("messageType", "error");
    	}
    	// This is reached after success, rejection or an exception, so the listing is rebuilt with
    	// the same mapping, form and request attributes.
    	OrganizationalUnitsAction organizationalUnitsAction = new OrganizationalUnitsAction ();
		return organizationalUnitsAction.execute(mapping, form, request, response);
    }

}
