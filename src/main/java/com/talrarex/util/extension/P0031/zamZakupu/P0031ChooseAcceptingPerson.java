/*
 * Moves an approval through its steps. It takes the comma-separated approver list, the required
 * and completed counts and the chosen action. "AKCEPTUJ" counts one more approval and then picks
 * the next step's entry. "PRZEKAZ" forwards the current step without touching the counters. Any
 * other action picks an entry from the current count. The chosen entry goes to both the current
 * approver and io_osobaAkceptujacaOld, so a later forward with "*" can restore it.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031ChooseAcceptingPerson
{
  public static Logger log = Logger.getLogger(P0031ChooseAcceptingPerson.class);

  public static void execute(AppParameter i_lWymaganychAkcept, AppParameter io_lDokonanychAkcept, AppParameter i_osobyAkceptujace, AppParameter o_osobaAkceptujaca, AppParameter i_dzialanie, AppParameter io_przekazDo, AppParameter io_osobaAkceptujacaOld, AppParameter io_krokAkceptacji)
  {
    log.trace("*************** P0031ChooseAcceptingPerson execute *****************");
    
    // Pobieranie parametrów
    Long lLiczbaWymaganychAkcpet = (Long)i_lWymaganychAkcept.the_value;
    // io_lDokonanychAkcept is both read and written back; its value is the number of steps already
    // approved.
    Long lLiczbaDokonanychAkcept = (Long)io_lDokonanychAkcept.the_value;
    String sOsobyAkceptujace = (String)i_osobyAkceptujace.the_value;
    String sOsobaAkceptujaca = "";
    String sDzialanie = (String)i_dzialanie.the_value;
    
    // Jeśli zatwierdzono akceptację, zwiększenie liczby dokonanych akceptacji
    if (sDzialanie.equals("AKCEPTUJ"))
    {
      // The incremented count is stored at once and then serves as the zero-based index of the
      // next step below.
      lLiczbaDokonanychAkcept++;
      io_lDokonanychAkcept.the_value = lLiczbaDokonanychAkcept;
      log.debug("Liczba dokonanych akceptacji: " + lLiczbaDokonanychAkcept.toString());
    }
    // Jeśli wybrano przekazanie akceptacji, należy przygotować wszystkie parametry i zakończyć aktywność
    else if (sDzialanie.equals("PRZEKAZ"))
    {
      String przekazDo = (String)io_przekazDo.the_value;
      // "*" means no new recipient was chosen, so the approver last assigned by this method is put
      // back.
      if(przekazDo.equals("*")) {
    	  o_osobaAkceptujaca.the_value = io_osobaAkceptujacaOld.the_value;
      } else {
    	  o_osobaAkceptujaca.the_value = io_przekazDo.the_value;
      }

      // The recipient is cleared so the next forward starts empty; returning here leaves the
      // counters and the step label as they were.
      io_przekazDo.the_value = "";      
      return;
    }

    
    // Jeśli liczba dokonanych akceptacji jest mniejsza od wymaganej liczby, należy przypisać dalsze akceptacje
    if (lLiczbaDokonanychAkcept < lLiczbaWymaganychAkcpet)
    {
      // Each comma-separated entry is one step and may hold several logins joined by ";". Example:
      // "a,b;c,d" with 1 approval done gives index 1, "b;c", labelled "2 z 3".
      String[] sTemp = sOsobyAkceptujace.split(",");
      sOsobaAkceptujaca = sTemp[lLiczbaDokonanychAkcept.intValue()];
      o_osobaAkceptujaca.the_value = sOsobaAkceptujaca;
      io_osobaAkceptujacaOld.the_value = sOsobaAkceptujaca;
      log.debug("Osoba akceptujaca: " + sOsobaAkceptujaca);      
      String krokAkceptacji = String.valueOf(lLiczbaDokonanychAkcept + 1).concat(" z ").concat(String.valueOf(lLiczbaWymaganychAkcpet));
      io_krokAkceptacji.the_value = krokAkceptacji ;
      
    }
    // Jeśli wszystkie wymagane akceptacje zostały dokonane, należy przypisać ostatnią osobę do akceptacji
    else
    {
      String[] sTemp = sOsobyAkceptujace.split(",");
      // Once the count reaches the requirement, the last step's entry stays assigned and the count
      // is capped at the required number.
      sOsobaAkceptujaca = sTemp[(int)(lLiczbaWymaganychAkcpet - 1)];
      io_lDokonanychAkcept.the_value = lLiczbaWymaganychAkcpet;
      o_osobaAkceptujaca.the_value = sOsobaAkceptujaca;
      io_osobaAkceptujacaOld.the_value = sOsobaAkceptujaca;
      log.debug("Dokonano wszystkich wymaganych akceptacji");
      
    }
    log.trace("*************** P0031ChooseAcceptingPerson execute finished **********");
  }
}
