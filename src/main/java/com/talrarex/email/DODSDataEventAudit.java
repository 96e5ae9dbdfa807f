package com.talrarex.email;

import java.util.Map;

import org.enhydra.shark.api.internal.eventaudit.DataEventAuditPersistenceInterface;

/**
 * Klasa dziedzicząca po funkcjonalności obsługi zdarzeń procesu
 */
public class DODSDataEventAudit extends emailNotification implements DataEventAuditPersistenceInterface
{
	/* Poprzednia wartość zmienionej zmiennnej procesowej*/
    private Map oldData;
	
    /* Nowa wartość zmienionej zmiennnej procesowej*/
    private Map newData;
    
	/** Ustawia poprzednie wartości */
    public void setOldData(Map od){
    	// The map is kept by reference, not copied, so later changes by the caller show through
    	// getOldData.
    	oldData = od; 
    }

    /** Pobiera poprzednie wartości*/
    public Map getOldData(){
    	return oldData; 
    }
    
    /** Ustawia nowe wartości */
    public void setNewData(Map nd){
    	// The new values map is kept the same way.
    	newData = nd; 
    }

	/** Pobiera nowe wartości */
	public Map getNewData(){
		return newData; 
	}
}
