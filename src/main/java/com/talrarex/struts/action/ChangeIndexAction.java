/*
 * Saves an edited document-class index from the submitted form and redisplays the class's index
 * list. An existing index with the same type is updated in place. A type change is done by
 * deleting the index and adding a new one at the end of the order, and it is refused with an error
 * message while any link connection still refers to the index. Every path forwards to the same
 * index-list view.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkTable;
import com.talrarex.struts.form.IndexForm;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.persistence.links.LinkDAO;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeIndexAction extends Action 
{
	

    public ActionForward execute(    ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {

    	IndexForm indexForm = (IndexForm) form;
    	DBManagement dbm = new DBManagement();
    	
    	// The lookup key comes from the form's link id. When nothing is found, no change is made
    	// and the list is shown without a message.
    	IndexTable index = DBManagement.getIndex(indexForm.getLinkId());
    	if (index!=null)
    	{
    		if(index.getIndexType().compareTo(indexForm.getIndexType())!=0)
    		{
    			// a changed type requires recreating the index, unless a link connection uses it
                List<LinkConnectionTable> connections = dbm.getLinkConnectionByDocumentClassIndex(index.getId().toString());
                // Only the first connection is named in the error. The index stays untouched, and
                // the list is loaded for the stored index's document class.
                if (connections != null && !connections.isEmpty())
                {
                	LinkConnectionTable connection = connections.get(0);
                	LinkTable link = LinkDAO.getLink(connection.getLinkId().toString());
                	request.setAttribute("message", MessageHelper.getMessage("archive.docclass.index.usedinlinkconnection", new Object[] { link.getLinkName() }));
    			    request.setAttribute("messageType","error");
    			
    			    IndeciesAction indeciesAction = new IndeciesAction();
    			    ArrayList alIndecies = indeciesAction.GetIndecies(request, index.getDocclassId().toString());
    			    request.setAttribute("alIndecies",alIndecies);
    			    return mapping.findForward("showNewIndecies");
                }
                dbm.deleteIndex(index.getId().toString());
    			
    			IndexTable indexTable = new IndexTable(new Long(indexForm.getDocclassId()),indexForm.getIndexName(), indexForm.getIndexDescription(), indexForm.getIndexType(), indexForm.getIndexValue());
    			// The recreated index goes after the highest existing order. A maximum of 4 gives
    			// order 5, and a class with no indexes (a null maximum, taken as -1) gives 0.
    			Long lMaxIdx = dbm.getMaxOrderIndex(index.getDocclassId().toString());
    			if (lMaxIdx == null){
    				lMaxIdx = new Long(-1);
    			}
    			indexTable.setIndexOrderId(lMaxIdx+1);
    			dbm.addIndex(indexTable);
    		}
    		else
    		{
    			// When the type is unchanged, the loaded row is overwritten and saved through
    			// changeIndex, with no order computed here.
    			index.setIndexTable(new Long(indexForm.getDocclassId()), indexForm.getIndexName(), indexForm.getIndexDescription(), indexForm.getIndexType(), indexForm.getIndexValue());
    			dbm.changeIndex(index);
    		}
	    	request.setAttribute("auditSuccess",true); 
    	}
    	
    	IndeciesAction indeciesAction = new IndeciesAction();
    	ArrayList alIndecies = indeciesAction.GetIndecies(request, indexForm.getDocclassId());
      
    	request.setAttribute("alIndecies",alIndecies);
    	
    	if (index!=null)
    	{
    		request.setAttribute("message",MessageHelper.getMessage("Indeks_zostal_zmieniony"));
    		request.setAttribute("messageType","success");
    	}
    	
    	return mapping.findForward("showNewIndecies");
        
    }

}
