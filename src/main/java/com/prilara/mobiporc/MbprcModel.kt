package com.prilara.mobiporc

/** The farm server's answers. */
object MbprcModel {
    /** A place as the server sends it: its counts come as text. */
    class Lieu(
        var ID_Lieu: Int = 0,
        var nom: String? = null,
        var inao: String? = null,
        var nb_porcelets: String? = null,
        var utilisable: String? = null,
        var surface: String? = null
    )

    /** The rows changed since the given last_dbts, the user's alerts and the user. */
    class SynchroResult(
        var animals: List<AnimalClass> = ArrayList(),
        var evts: List<EvtClass> = ArrayList(),
        var boucles: List<BoucleClass> = ArrayList(),
        var lieux: List<Lieu> = ArrayList(),
        var parente: List<ParenteClass> = ArrayList(),
        var formules: List<FormuleClass> = ArrayList(),
        var alertes: List<String> = ArrayList(),
        var user: UserClass = UserClass()
    )
}
