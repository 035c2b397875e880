package com.prilara.mobiporc;

import java.io.Serializable;

/**
 * One event recorded on an animal, with the columns that DatabaseHandler.insertEvt writes.
 * date_evt is dd/MM/yyyy and date_evt_ts the same day as a timestamp; both are null on the empty
 * event that the look-ups return when nothing matches.
 */
public class EvtClass implements Serializable {
    public String ID_Evt;
    public String NID;
    public String EID;
    public int ref_evt;
    public String date_evt;
    public Long date_evt_ts;
    public String id_bande;
    public int nb;
    public int nb_sur;
    public int nb_mort;
    public int nb_momie;
    public int ref_cause_mort;
    public int id_porcherie_autre;
    public int id_loge;
    public int id_nid;
    public int ref_lactation;
    public int ref_resultat;
    public int portNe;
    public int pereN;
    public int truie_race;
    public String truie_labo;
    public String truie_num;
    public String verrat_label;
    public String verrat_num;
    public String dose_IA;
    public int ref_raisonIA;
    public String date_mes_1;
    public String date_mes_2;
    public String date_mes_3;
    public String date_mes_4;
    public String date_mes_5;
    public String date_mes_6;
    public String observation;
    public int porcherie_session;
    public int id_valeur;
    public String id_usr;
    public int nb_prophy;
    public int porcherie_insem;
    public int ref_position_y;
    public int ref_position_x;
    public int ref_type_porc;
    public String commentaire;
    public int aSynchro;
    public String dateMvtVente;
    public String hourMvtVente;
    public int camion;
    public String immat;
    public String nom;
    public String chauffeur;
    public String agrementAbattoir;
    public int acheteurVille;
    public int rienDeclarer;
    public int notAop;
    public int chaine;
    public int transport;
    public String detail;
    public int etat;

    public String getDate_evt() { return date_evt; }
    public Long getDate_evt_ts() { return date_evt_ts; }
}
