package com.prilara.mobiporc

import java.io.Serializable

/** An ear tag of the farm's stock, and the animal that wears it once used. */
class BoucleClass(var EID: String? = null, var NID: String? = null) : Serializable

/** A kinship code that animals carry in their parente field. */
class ParenteClass(var parente: String? = null, var libelle: String? = null) : Serializable

/** A feed formula. */
class FormuleClass(var ID_Formule: Int = 0, var nom: String? = null) : Serializable
