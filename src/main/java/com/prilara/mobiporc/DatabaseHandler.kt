/*
 * The farm's local data in SQLite. Each table's columns are the fields of its model class, so a
 * row and an object map onto each other by name. Rows written on this device carry aSynchro = 1
 * until synchro has sent them (setAllUpdated); rows from the farm server replace the row with the
 * same key and count as sent.
 */
package com.prilara.mobiporc

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * Keeps the farm's tables in SQLite. Each table's columns are built by reflection from its model
 * class, and rows are read back into objects the same way. Changing dbVersion drops and rebuilds
 * every table.
 */
class DatabaseHandler(context: Context, version: Int) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, version) {

    companion object {
        const val DATABASE_NAME = "mobiporc.db"

        /** ref_evt of a farrowing (mise bas) and of the identification of its piglets. */
        const val EVT_MISE_BAS = 1
        const val EVT_IDENTIFICATION = 5

        /**
         * Table names. TABLES pairs each one with its model class and its key column.
         */
        private const val ANIMAL = "animal"
        private const val EVT = "evt"
        private const val LIEU = "lieu"
        private const val BOUCLE = "boucle"
        private const val PARENTE = "parente"
        private const val FORMULE = "formule"
        private const val USER = "user"

        /** Each table: its model class and its key. */
        private val TABLES = listOf(
            Triple(ANIMAL, AnimalClass::class.java, "NID"),
            Triple(EVT, EvtClass::class.java, "ID_Evt"),
            Triple(LIEU, LieuClass::class.java, "ID_Lieu"),
            Triple(BOUCLE, BoucleClass::class.java, "EID"),
            Triple(PARENTE, ParenteClass::class.java, "parente"),
            Triple(FORMULE, FormuleClass::class.java, "ID_Formule"),
            Triple(USER, UserClass::class.java, "user_code")
        )

        /**
         * The column list of a table is the non-static fields of its model class, for the schema,
         * for writing and for reading alike. The tables are only built in onCreate, so a field
         * added to a model class gets no column in an existing database until dbVersion changes.
         */
        private fun fields(type: Class<*>): List<Field> =
            type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }

        /**
         * Int and Long fields, primitive or boxed, become INTEGER columns; every other field is
         * TEXT. For example, ID_Lieu (int) and date_evt_ts (Long) are INTEGER, and DN (String) is
         * TEXT.
         */
        private fun sqlType(field: Field): String = when (field.type) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType,
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> "INTEGER"
            else -> "TEXT"
        }

        /** date_evt as a timestamp, null when it is not a dd/MM/yyyy date. */
        fun timestamp(date: String?): Long? =
            try { date?.let { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(it)?.time } }
            catch (e: Exception) { null }
    }

    /**
     * Runs only when the database file is first created, or from onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        for ((table, type, key) in TABLES) {
            val columns = fields(type).joinToString(", ") {
                // The key named in TABLES becomes the primary key, and it is what CONFLICT_REPLACE
                // matches on. For the animal table that gives "NID TEXT PRIMARY KEY".
                it.name + " " + sqlType(it) + (if (it.name == key) " PRIMARY KEY" else "")
            }
            // AnimalClass and FormuleClass have no aSynchro field, so their tables get the column
            // here. The evt table gets its aSynchro column from the field of EvtClass. Lieu,
            // boucle, parente and user have no such column at all.
            val synchro = if (table == ANIMAL || table == FORMULE) ", aSynchro INTEGER DEFAULT 0" else ""
            db.execSQL("CREATE TABLE $table ($columns$synchro)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every table is dropped, unsent local rows and the stored user included. On the next
        // start getUser is null, so MainActivity asks for the user code again and the first
        // synchro brings everything back.
        for ((table) in TABLES) db.execSQL("DROP TABLE IF EXISTS $table")
        onCreate(db)
    }

    /**
     * Puts one entry per model field, keyed by the field name. Int and Long stay numbers, null
     * stays NULL and anything else is stored with toString. The aSynchro column of animal and
     * formule is not in the result; callers add it.
     */
    private fun values(row: Any): ContentValues {
        val values = ContentValues()
        for (field in fields(row.javaClass)) {
            when (val v = field.get(row)) {
                null -> values.putNull(field.name)
                is Int -> values.put(field.name, v)
                is Long -> values.put(field.name, v)
                else -> values.put(field.name, v.toString())
            }
        }
        return values
    }

    /**
     * The type needs a no-argument constructor. The Java models have one implicitly, and the
     * Kotlin models get one because every constructor parameter has a default.
     */
    private fun <T> read(cursor: Cursor, type: Class<T>): T {
        val row = type.getDeclaredConstructor().newInstance()
        for (field in fields(type)) {
            val i = cursor.getColumnIndex(field.name)
            // A column that is missing from the result or NULL leaves the field at its default (0
            // or null). Columns with no matching field, such as aSynchro on animal, are ignored.
            if (i < 0 || cursor.isNull(i)) continue
            field.set(row, when (field.type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> cursor.getInt(i)
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> cursor.getLong(i)
                else -> cursor.getString(i)
            })
        }
        return row
    }

    /**
     * The arguments are bound to the "?" placeholders in order. The cursor is closed by use, and
     * the result is an empty list when nothing matches.
     */
    private fun <T> query(type: Class<T>, sql: String, vararg args: String): ArrayList<T> {
        val list = ArrayList<T>()
        readableDatabase.rawQuery(sql, args).use { while (it.moveToNext()) list.add(read(it, type)) }
        return list
    }

    /**
     * Reads the first column of the first row, or 0 when there is no row.
     */
    private fun count(sql: String): Int =
        readableDatabase.rawQuery(sql, null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * With REPLACE, SQLite deletes any row with the same key and inserts the new one. Columns left
     * out of values take their defaults, so an animal written without aSynchro gets 0.
     */
    private fun replace(table: String, values: ContentValues) {
        writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The server's rows: each replaces the row with the same key, and counts as sent. */
    private fun replaceAll(table: String, rows: List<Any>?, adjust: (ContentValues) -> Unit = {}) {
        val db = writableDatabase
        // All rows of one call commit together. An exception in the loop ends the transaction
        // without setTransactionSuccessful, so the table stays as it was.
        db.beginTransaction()
        try {
            // A null list writes nothing and commits an empty transaction.
            rows?.forEach { row ->
                val values = values(row)
                // adjust runs after the row's values are built, so it can add or override columns.
                // Putting aSynchro 0 is what marks a server row as sent. A local unsent row with
                // the same key is replaced and no longer counted as a change.
                adjust(values)
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // ---------------------------------------------------------------- Local changes

    fun getNbrOfAnimalChanges(): Int = count("SELECT COUNT(*) FROM $ANIMAL WHERE aSynchro = 1")
    /**
     * The evt table's aSynchro comes from EvtClass's own field, which insertEvt sets to 1 by
     * default.
     */
    fun getNbrOfEvtChanges(): Int = count("SELECT COUNT(*) FROM $EVT WHERE aSynchro = 1")
    fun getNbrOfFormuleChanges(): Int = count("SELECT COUNT(*) FROM $FORMULE WHERE aSynchro = 1")

    /**
     * AnimalClass has no aSynchro field, so the returned animals do not carry the flag. EvtClass
     * objects carry it, set to 1.
     */
    fun listNoUpdatedAnimals(): List<AnimalClass> =
        query(AnimalClass::class.java, "SELECT * FROM $ANIMAL WHERE aSynchro = 1")
    fun listNoUpdatedEvts(): List<EvtClass> =
        query(EvtClass::class.java, "SELECT * FROM $EVT WHERE aSynchro = 1")
    fun listNoUpdatedFormule(): List<FormuleClass> =
        query(FormuleClass::class.java, "SELECT * FROM $FORMULE WHERE aSynchro = 1")

    /** The local changes have reached the server. */
    fun setAllUpdated() {
        // Only these three tables have an aSynchro column.
        for (table in listOf(ANIMAL, EVT, FORMULE)) {
            writableDatabase.execSQL("UPDATE $table SET aSynchro = 0 WHERE aSynchro = 1")
        }
    }

    // ---------------------------------------------------------------- The server's rows

    fun insertAllAnimals(list: List<AnimalClass>?) = replaceAll(ANIMAL, list) { it.put("aSynchro", 0) }

    fun insertAllEvts(list: List<EvtClass>?) = replaceAll(EVT, list) {
        // date_evt_ts is recomputed from date_evt on every server event, so that lastEvt's ORDER
        // BY date_evt_ts sorts server and local events alike. A date_evt that does not parse
        // stores NULL, and SQLite puts such rows last in DESC order.
        it.put("date_evt_ts", timestamp(it.getAsString("date_evt")))
        it.put("aSynchro", 0)
    }

    /**
     * Boucle and parente tables have no aSynchro column, so their rows are just replaced by key.
     */
    fun insertAllBoucles(list: List<BoucleClass>?) = replaceAll(BOUCLE, list)
    fun insertAllParentes(list: List<ParenteClass>?) = replaceAll(PARENTE, list)
    fun insertAllFormules(list: List<FormuleClass>?) = replaceAll(FORMULE, list) { it.put("aSynchro", 0) }

    // ---------------------------------------------------------------- Places

    fun checkLieu(ID_Lieu: Int): LieuClass? =
        query(LieuClass::class.java, "SELECT * FROM $LIEU WHERE ID_Lieu = ?", ID_Lieu.toString()).firstOrNull()

    /**
     * Builds a LieuClass so that values() gives the same columns as the table. A place with the
     * same ID_Lieu is replaced whole.
     */
    fun insertLieu(ID_Lieu: Int, nom: String, inao: String, nb_porcelets: Int, utilisable: Int, surface: String) =
        replace(LIEU, values(LieuClass().apply {
            this.ID_Lieu = ID_Lieu; this.nom = nom; this.inao = inao
            this.nb_porcelets = nb_porcelets; this.utilisable = utilisable; this.surface = surface
        }))

    /**
     * Replacing by key covers both a new place and an existing one, so an update is the same write
     * as an insert.
     */
    fun updateLieu(ID_Lieu: Int, nom: String, inao: String, nb_porcelets: Int, utilisable: Int, surface: String) =
        insertLieu(ID_Lieu, nom, inao, nb_porcelets, utilisable, surface)

    /**
     * Places come in ascending ID_Lieu order, and an empty list is returned when none are stored.
     */
    fun listAllLieux(): ArrayList<LieuClass> = query(LieuClass::class.java, "SELECT * FROM $LIEU ORDER BY ID_Lieu")

    /** The places outside the INAO (AOP) scheme. */
    fun listAllNotInaoLieux(): ArrayList<LieuClass> =
        query(LieuClass::class.java, "SELECT * FROM $LIEU WHERE inao IS NULL OR inao <> ? ORDER BY ID_Lieu", "1")

    // ---------------------------------------------------------------- The user

    /** Stores the one user of the app, replacing any other. */
    fun updateUser(user: String, user_code: String, user_pwd: String, last_dbts: String, mac_baton: String, EID_agrement: String) {
        // Deleting every row first keeps at most one user row. The delete and the insert are two
        // separate writes, not one transaction.
        writableDatabase.delete(USER, null, null)
        // The arguments follow UserClass's constructor order: user, user_code, user_pwd,
        // last_dbts, mac_baton, EID_agrement.
        replace(USER, values(UserClass(user, user_code, user_pwd, last_dbts, mac_baton, EID_agrement)))
    }

    /**
     * Returns null when no stored user has this code.
     */
    fun checkIfUserIsLogged(user_code: String): UserClass? =
        query(UserClass::class.java, "SELECT * FROM $USER WHERE user_code = ?", user_code).firstOrNull()

    /** The stored user, null before the first start's user code. */
    fun getUser(): UserClass? = query(UserClass::class.java, "SELECT * FROM $USER").firstOrNull()

    // ---------------------------------------------------------------- Animals

    /** The animals whose NID, EID or work number is the code. */
    fun getAnimal(code: String): ArrayList<AnimalClass> =
        query(AnimalClass::class.java, "SELECT * FROM $ANIMAL WHERE NID = ? OR EID = ? OR wkID = ?", code, code, code)

    /**
     * The id is bound as text. SQLite applies the INTEGER column's affinity to the bound value, so
     * "12" matches 12. The same holds for ref_evt in lastEvt.
     */
    fun getAnimalByLieu(ID_Lieu: Int): ArrayList<AnimalClass> =
        query(AnimalClass::class.java, "SELECT * FROM $ANIMAL WHERE ID_Lieu = ?", ID_Lieu.toString())

    /**
     * Rewrites the whole row with this NID. Every column comes from the arguments, so a caller
     * must pass the current values of the fields it does not change.
     */
    fun updateAnimal(
        NID: String, EID: String, wkID: String, sexe: String, type: String, DN: String,
        NID_Pere: String?, NID_Mere: String?, NID_Mere_Adoptive: String?, ID_Lieu: Int, famille: String,
        dernier_evt_repro: Int, statut: String?, date_next: String?, parente: String, mort: Int, aSynchro: Int
    ) {
        val animal = AnimalClass()
        animal.NID = NID; animal.EID = EID; animal.wkID = wkID; animal.sexe = sexe; animal.type = type
        animal.DN = DN; animal.NID_Pere = NID_Pere; animal.NID_Mere = NID_Mere
        animal.NID_Mere_Adoptive = NID_Mere_Adoptive; animal.ID_Lieu = ID_Lieu; animal.famille = famille
        animal.dernier_evt_repro = dernier_evt_repro; animal.statut = statut; animal.date_next = date_next
        animal.parente = parente; animal.mort = mort
        val values = values(animal)
        // Added after values(), which has no aSynchro entry for animals. A 1 counts the row in
        // getNbrOfAnimalChanges until setAllUpdated.
        values.put("aSynchro", aSynchro)
        replace(ANIMAL, values)
    }

    // ---------------------------------------------------------------- Events

    private fun lastEvt(NID: String, ref_evt: Int): EvtClass =
        query(EvtClass::class.java, "SELECT * FROM $EVT WHERE NID = ? AND ref_evt = ? ORDER BY date_evt_ts DESC LIMIT 1",
            NID, ref_evt.toString()).firstOrNull() ?: EvtClass()

    /** The animal's latest mise bas by date; an empty event when it has none. */
    fun getLastEvtDateMiseBas(NID: String): EvtClass = lastEvt(NID, EVT_MISE_BAS)

    /** The animal's latest identification of piglets by date; an empty event when it has none. */
    fun getLastEvtIdentification(NID: String): EvtClass = lastEvt(NID, EVT_IDENTIFICATION)

    /** Records an event written on this device (date_evt dd/MM/yyyy), to be sent when aSynchro is 1. */
    fun insertEvt(
        NID: String, EID: String, ref_evt: Int, date_evt: String,
        id_bande: String? = null, nb: Int = 0, nb_sur: Int = 0, nb_mort: Int = 0, nb_momie: Int = 0,
        ref_cause_mort: Int = 0, id_porcherie_autre: Int = 0, id_loge: Int = 0, id_nid: Int = 0,
        ref_lactation: Int = 0, ref_resultat: Int = 0, portNe: Int = 0, pereN: Int = 0, truie_race: Int = 0,
        truie_labo: String? = null, truie_num: String? = null, verrat_label: String? = null,
        verrat_num: String? = null, dose_IA: String? = null, ref_raisonIA: Int = 0,
        date_mes_1: String? = null, date_mes_2: String? = null, date_mes_3: String? = null,
        date_mes_4: String? = null, date_mes_5: String? = null, date_mes_6: String? = null,
        observation: String? = null, porcherie_session: Int = 0, id_valeur: Int = 0, id_usr: String? = null,
        nb_prophy: Int = 0, porcherie_insem: Int = 0, ref_position_y: Int = 0, ref_position_x: Int = 0,
        ref_type_porc: Int = 0, commentaire: String = "", aSynchro: Int = 1,
        dateMvtVente: String? = null, hourMvtVente: String? = null, camion: Int = 0, immat: String? = null,
        nom: String? = null, chauffeur: String? = null, agrementAbattoir: String? = null,
        acheteurVille: Int = 0, rienDeclarer: Int = 0, notAop: Int = 0, chaine: Int = 0, transport: Int = 0,
        detail: String? = null, etat: Int = 0
    ) {
        val e = EvtClass()
        // A fresh random key for each call, so an event written here always adds a row and never
        // replaces one, even with the same animal, type and date.
        e.ID_Evt = UUID.randomUUID().toString()
        // date_evt_ts is set the same way as in insertAllEvts, so local and server events sort
        // together in lastEvt. It is null when date_evt is not dd/MM/yyyy.
        e.NID = NID; e.EID = EID; e.ref_evt = ref_evt; e.date_evt = date_evt; e.date_evt_ts = timestamp(date_evt)
        e.id_bande = id_bande; e.nb = nb; e.nb_sur = nb_sur; e.nb_mort = nb_mort; e.nb_momie = nb_momie
        e.ref_cause_mort = ref_cause_mort; e.id_porcherie_autre = id_porcherie_autre; e.id_loge = id_loge
        e.id_nid = id_nid; e.ref_lactation = ref_lactation; e.ref_resultat = ref_resultat; e.portNe = portNe
        e.pereN = pereN; e.truie_race = truie_race; e.truie_labo = truie_labo; e.truie_num = truie_num
        e.verrat_label = verrat_label; e.verrat_num = verrat_num; e.dose_IA = dose_IA; e.ref_raisonIA = ref_raisonIA
        e.date_mes_1 = date_mes_1; e.date_mes_2 = date_mes_2; e.date_mes_3 = date_mes_3
        e.date_mes_4 = date_mes_4; e.date_mes_5 = date_mes_5; e.date_mes_6 = date_mes_6
        e.observation = observation; e.porcherie_session = porcherie_session; e.id_valeur = id_valeur
        e.id_usr = id_usr; e.nb_prophy = nb_prophy; e.porcherie_insem = porcherie_insem
        e.ref_position_y = ref_position_y; e.ref_position_x = ref_position_x; e.ref_type_porc = ref_type_porc
        // With the default aSynchro of 1, the event is listed by listNoUpdatedEvts until
        // setAllUpdated clears the flag.
        e.commentaire = commentaire; e.aSynchro = aSynchro; e.dateMvtVente = dateMvtVente
        e.hourMvtVente = hourMvtVente; e.camion = camion; e.immat = immat; e.nom = nom; e.chauffeur = chauffeur
        e.agrementAbattoir = agrementAbattoir; e.acheteurVille = acheteurVille; e.rienDeclarer = rienDeclarer
        e.notAop = notAop; e.chaine = chaine; e.transport = transport; e.detail = detail; e.etat = etat
        replace(EVT, values(e))
    }
}
