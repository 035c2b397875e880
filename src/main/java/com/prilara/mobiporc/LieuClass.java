package com.prilara.mobiporc;

import java.io.Serializable;

/** A place of the farm (a room or a pen); inao is "1" for a place of the INAO (AOP) scheme. */
public class LieuClass implements Serializable {
    public int ID_Lieu;
    public String nom;
    public String inao;
    public int nb_porcelets;
    public int utilisable;
    public String surface;

    public int getID_Lieu() { return ID_Lieu; }
    public void setID_Lieu(int ID_Lieu) { this.ID_Lieu = ID_Lieu; }
    public String getNom() { return nom; }
}
