package com.prilara.mobiporc;

import java.io.Serializable;

/**
 * One animal of the farm, as stored in the animal table and exchanged with the farm server.
 * Screens read it both through its fields and through its getters, and it travels in Bundles.
 */
public class AnimalClass implements Serializable {
    public String NID;
    public String EID;
    public String wkID;
    public String sexe;
    public String type;
    /** Birth date, dd/MM/yyyy. */
    public String DN;
    public String NID_Pere;
    public String NID_Mere;
    public String NID_Mere_Adoptive;
    public int ID_Lieu;
    public String famille;
    public int dernier_evt_repro;
    public String statut;
    public String date_next;
    public String parente;
    public int mort;

    public String getNID() { return NID; }
    public String getEID() { return EID; }
    public String getWkID() { return wkID; }
    public String getSexe() { return sexe; }
    public String getType() { return type; }
    public String getDN() { return DN; }
    public String getNID_Pere() { return NID_Pere; }
    public String getNID_Mere() { return NID_Mere; }
    public String getNID_Mere_Adoptive() { return NID_Mere_Adoptive; }
    public int getID_Lieu() { return ID_Lieu; }
    public String getFamille() { return famille; }
    public int getDernier_evt_repro() { return dernier_evt_repro; }
    public String getStatut() { return statut; }
    public String getParente() { return parente; }
    public int getMort() { return mort; }
}
