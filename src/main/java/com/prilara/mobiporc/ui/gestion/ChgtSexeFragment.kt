/*
 * Shows a screen that swaps the sex of the animal passed in the fragment arguments between "F" and
 * "M". onCreateView reads the animal, opens a DatabaseHandler and fills the header. onViewCreated
 * sets the title and menu, takes today's date, and wires the validate button. A click first
 * rewrites the animal with the swapped sex. It then records an event with reference 23, dated that
 * day and carrying the typed comment, clears MobiPorc.mSynchro and pops back. animal and myDb are
 * lateinit, so onCreateView must run before the listener fires.
 */
package com.prilara.mobiporc.ui.gestion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporc.AnimalClass
import com.prilara.mobiporc.DatabaseHandler
import com.prilara.mobiporc.MobiPorc
import com.prilara.mobiporc.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class ChgtSexeFragment : Fragment() {

    /**
     * Assigned only in onCreateView from the "animal" argument; onViewCreated and the click
     * listener read it afterwards.
     */
    lateinit var animal: AnimalClass
    lateinit var myDb: DatabaseHandler
    var year: Int = 0
    var month: Int = 0
    var dayOfMonth: Int = 0

    /**
     * Builds a dd/MM/yyyy string with zero-padded day and month. Calendar.MONTH counts from zero,
     * so one is added: day 5 with month index 2 gives "05/03/" followed by the four-digit year.
     */
    private fun formatterDate(date: Calendar): String {
        val year = date[Calendar.YEAR]
        val month = date[Calendar.MONTH]
        val dayOfMonth = date[Calendar.DAY_OF_MONTH]
        return String.format("%02d", dayOfMonth) + "/" + String.format(
            "%02d",
                month + 1
            ) + "/" + year
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_chgt_sexe, container, false)
        // The arguments must hold an AnimalClass under "animal"; with no such entry the cast
        // throws.
        animal = arguments?.get("animal") as AnimalClass
      // context!! requires the fragment to be attached when the view is created.
      myDb = DatabaseHandler(context!!, MobiPorc.dbVersion)
        MobiPorc.setHeaderFiche(animal, view, myDb)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titre = view.findViewById<TextView>(R.id.appBarTitle)
        titre.text = "Mobiporc - Changement Sexe"

        MobiPorc.setOptionsMenu(
            context!!,
            view.findViewById<ImageView>(R.id.img_bt),
            view.findViewById<ImageView>(R.id.img_synchro),
            view.findViewById<ImageView>(R.id.img_search),
            view.findViewById<ImageView>(R.id.img_home),
            findNavController(),
            R.id.action_chgtSexeFragment_to_gallerySearchFragment,
            myDb,
            activity!!,
            null
        )
        // The date is computed once when the view is created, not at click time, so every event
        // saved from this screen carries that day.
        val ce = Calendar.getInstance()
        val dt = formatterDate(ce)
        /**
         * Sur Click du bouton Valider
         */
        view.findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // -------------------------------------------
            //  MAJ de l'animal
            //  Sexe est inversé
            // ------ ----------------------------------
            val sexe: String =
                if (animal.sexe!! == "F") {
                    "M"
                } else {
                    "F"
                }
            // Sex inversion above maps "F" to "M" and any other value, including "M", to "F".
            // Every other field is written back as read, so only the sex changes. The !! reads
            // throw if NID, EID, wkID, type, DN, famille or parente is null.
            myDb.updateAnimal(
                animal.NID!!,
                animal.EID!!,
                animal.wkID!!,
                sexe,
                animal.type!!,
                animal.DN!!,
                animal.NID_Pere,
                animal.NID_Mere,
                animal.NID_Mere_Adoptive,
                animal.ID_Lieu,
                animal.famille!!,
                animal.dernier_evt_repro,
                animal.statut,
                animal.date_next,
                animal.parente!!,
                animal.mort,
                1
            )
            // ----------------------------------------
            //   Enregistrement evt
            // ---------------------------------------
            myDb.insertEvt(
                animal.NID!!,
                animal.EID!!,
                23, // ref_evt
                dt, // date
                null, // id_bande
                0, // nb
                0, // nb sur
                0,// nb_mort
                0,// nb_momie
                0,// ref_cause_mort
                0,// id_porcherie_autre
                0, // id_loge
                0, // id_nid
                0, // ref_lactation
                0, // ref_resultat
                0, // portNe
                0, // pereN
                0,//truie_race
                null,//truie_labo
                null,//truie_num
                null,//verrat_label
                null,//verrat_num
                null,//dose_IA
                0,// ref_raisonIA
                null,//date_mes_1
                null,//date_mes_2
                null,//date_mes_3
                null,//date_mes_4
                null,//date_mes_5
                null,//date_mes_6
                null,//observation
                0,//porcherie_session
                0,// id_valeur
                null,//id_usr
                0,//nb_prophy
                0,// porcherie_insem
                0,//ref_position_y
                0,// ref_position_x
                0,// ref_type_porc
                view.findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),
                1
            )
            // Set to false on MobiPorc's shared state only after both the update and the event
            // insert have run.
            MobiPorc.mSynchro = false;
            // Returns to the previous screen. The comment text was read from commentaire_txt at
            // click time, so it is saved as typed.
            findNavController().popBackStack()

        }
    }


}
