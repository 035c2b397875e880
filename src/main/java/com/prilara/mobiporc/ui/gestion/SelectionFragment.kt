/*
 * Records a selection event for one animal. onCreateView inflates the layout, takes the animal
 * from the arguments, opens the database and fills the header. onViewCreated then sets the title
 * and the options menu, and wires the Valider button. That button inserts the event with today's
 * date and the typed comment, then goes back. onCreateView must run first because it sets the
 * lateinit fields that onViewCreated reads.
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

class SelectionFragment : Fragment() {
    lateinit var myView: View
    lateinit var myDb: DatabaseHandler
    lateinit var animal: AnimalClass

    // fonction de conversion d'un calendar en chaine (dd/MM/yyyy)
    private fun formatterDate(date: Calendar): String
    {
        // Calendar.MONTH counts from zero, hence month+1 below; for example, day 5 with MONTH 2
        // gives "05/03/" followed by the four-digit year.
        val year = date.get(Calendar.YEAR)
        val month= date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        val df = "%02d".format(day) + "/" + "%02d".format(month+1) + "/" + year
        return df
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_perte, container, false)
        // If the "animal" argument is missing, the cast of null to a non-null type throws and the
        // fragment is never shown.
        animal = arguments?.get("animal") as AnimalClass
        myDb=DatabaseHandler(context!!, MobiPorc.dbVersion)
        MobiPorc.setHeaderFiche(animal,myView,myDb)

        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The event type number passed to insertEvt on every validation.
        val idEvt = 18

        // titre de l'activite
        val appBarTitle=requireView().findViewById<TextView>(R.id.appBarTitle)
        appBarTitle.text = "Mobiporc - Sélection"
        MobiPorc.setOptionsMenu(
                context!!,
                requireView().findViewById<ImageView>(R.id.img_bt),
                requireView().findViewById<ImageView>(R.id.img_synchro),
                requireView().findViewById<ImageView>(R.id.img_search),
                requireView().findViewById<ImageView>(R.id.img_home),
                findNavController(),
                R.id.action_selectionFragment_to_gallerySearchFragment,
                myDb,
                activity!!,
                null
        )

        // fonction associee au bouton Valider
        val date: Calendar = Calendar.getInstance()
        // Computed once when the view is created, not at click time, so the saved date is the day
        // the screen opened.
        val dateNow=formatterDate(date)  // date évènement (aujourd'hui) dd/mm/yyyy
        val btnValider: Button = requireView().findViewById(R.id.btn_valider)
        btnValider.setOnClickListener() {
            // NID and EID must be non-null or the !! throws; the comment is read when the button
            // is clicked.
            myDb.insertEvt(
                    animal.NID!!,
                    animal.EID!!,
                    idEvt,
                    dateNow,
                    commentaire = requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),
                    aSynchro = 1)
            MobiPorc.mSynchro=false
            // Returns to the previous screen once the event is stored.
            findNavController().popBackStack()
        }
    }
}
