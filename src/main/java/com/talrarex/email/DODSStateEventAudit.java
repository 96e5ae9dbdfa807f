package com.talrarex.email;

import org.enhydra.shark.api.internal.eventaudit.StateEventAuditPersistenceInterface;

/** Klasa dziedzicząca po funkcjonalności obsługi zdarzeń procesu */
public class DODSStateEventAudit extends emailNotification implements StateEventAuditPersistenceInterface
{
	/** Poprzedni status procesu/aktywności*/
	private String oldState;
	
	/** Nowy status procesu/aktywności*/
	private String newState; 

	/** Ustawia poprzedni status procesu/aktywności*/
   	public void setOldState(String os){
   		// States are plain strings kept as given. Null is accepted and returned unchanged by the
   		// getter.
   		oldState = os; 
   	}
    
    /** Pobiera poprzedni status procesu/aktywności*/
	public String getOldState(){
		return oldState; 
	}
    
    
    /** Ustawia nowy status procesu/aktywności*/
    public void setNewState(String ns){
    	// Setting the new state leaves the old state untouched.
    	newState = ns;
    }
    
    /** Pobiera nowy status procesu/aktywności*/
    public String getNewState(){
   		return newState;
    }
}
