/*
 * Shows a weaning form for one animal passed in the fragment arguments, lets the user pick a date
 * no later than today, and records a sevrage event in the local database. onCreateView must run
 * first, because it reads the animal and opens the DatabaseHandler that onViewCreated and every
 * click handler then use. onViewCreated checks the animal's last reproduction value and its latest
 * mise bas and identification events, and it leaves with a toast when they do not qualify.
 * Otherwise it derives 33- and 56-day limits from the mise bas date and wires the place switch and
 * spinner. On Valider it inserts the event, updates the animal and pops the back stack.
 */
package com.prilara.mobiporc.ui.rsms

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporc.AnimalClass
import com.prilara.mobiporc.DatabaseHandler
import com.prilara.mobiporc.LieuClass
import com.prilara.mobiporc.MobiPorc
import com.prilara.mobiporc.R

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SevrageFragment : Fragment() {

    /**
     * listLieux and listLieuxId are filled together in onViewCreated, so a spinner position
     * indexes both lists the same way; all five lateinit fields must be set before use, or access
     * throws.
     */
    lateinit var listLieux: ArrayList<LieuClass>
    lateinit var listLieuxId: ArrayList<String>
    lateinit var selectedLieu: LieuClass
    lateinit var animal: AnimalClass
    lateinit var myDb: DatabaseHandler

    /**
     * Formats a Calendar as dd/MM/yyyy with zero padding; MONTH is zero-based, hence the +1, so
     * DAY_OF_MONTH 5 and MONTH 0 give 05/01 followed by the unpadded year. onViewCreated parses
     * this text back with the same pattern, so the two must stay in step.
     */
    fun formatterDate(date : Calendar) : String {
        val annee = date[Calendar.YEAR]
        val mois = date[Calendar.MONTH]
        val jour = date[Calendar.DAY_OF_MONTH]
        return "${String.format("%02d", jour)}/${String.format("%02d", mois+1)}/$annee"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_sevrage, container, false)
        // The arguments must hold an AnimalClass under "animal"; missing arguments or another type
        // make this cast throw.
        animal = arguments?.get("animal") as AnimalClass
        // The handler is opened here because onViewCreated, which runs afterwards, reads myDb
        // straight away.
        myDb = DatabaseHandler(requireContext(), MobiPorc.dbVersion)
        MobiPorc.setHeaderFiche(animal, view , myDb)

        return view
    }

    /**
     * Wires a date-picking widget: the text starts at today, minus and plus buttons step one day,
     * and an optional dialog picks any past day. year, month and day are local vars captured by
     * all three listeners, so each listener sees the others' changes, and the shared Calendar date
     * keeps the current time of day throughout.
     */
    fun initCalendar(myCalendarView : View) {
        val date = Calendar.getInstance()
        val today:Date = date.time
        var year = date[Calendar.YEAR]
        var month = date[Calendar.MONTH]
        var day = date[Calendar.DAY_OF_MONTH]

        val mDateCal = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
        mDateCal.text = formatterDate(date)

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {
            // Calendar is lenient by default, so when day drops to 0 or below, set rolls back into
            // earlier months while year and month keep their stored values; e.g. day 0 in month
            // index 4 gives the last day of month index 3.
            day --
            date.set(year, month, day)
            val btnMore = myCalendarView.findViewById<Button>(R.id.btn_more)
            // A step back always leaves a forward step available, so the plus button is shown
            // again.
            btnMore.visibility = View.VISIBLE
            val mDateCal = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
            mDateCal.text = formatterDate(date)
        }

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {
            day ++
            date.set(year, month, day)

            // today was captured with the same time of day as date, so returning to the current
            // day gives an equal time and hides the plus button, which keeps the chosen date from
            // going past today.
            if (date.time >= today) {
                val btnMore = myCalendarView.findViewById<Button>(R.id.btn_more)
                btnMore.visibility = View.GONE
            }
            val mDateCal = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
            mDateCal.text = formatterDate(date)
        }

        // Below Android O the picker button is hidden, leaving only the step buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val btnCalendar = myCalendarView.findViewById<Button>(R.id.btn_calendar)
            btnCalendar.visibility = View.INVISIBLE
        }
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {
            val myDialog = AlertDialog.Builder(requireContext())
            val myDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_calendar,null)

            // Get the calendar view and set max date
            val mycal = myDialogView.findViewById<CalendarView>(R.id.calendarView)
            // Capping at now matches the plus button, which never goes beyond today.
            mycal.maxDate = System.currentTimeMillis()

            // Picks only update the shared vars; date and the displayed text change only when
            // Valider is pressed, and a cancel puts the vars back to the date shown.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(
                CalendarView.OnDateChangeListener { _, lYear, lMonth, lDayOfMonth ->
                    year = lYear
                    month = lMonth
                    day = lDayOfMonth
                })

            myDialog.setView(myDialogView)
            // set the positive button and Listener
            myDialog.setPositiveButton("Valider") { dialog, _ ->
                date.set(year, month, day)
                val mDateCal = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
                mDateCal.text = formatterDate(date)
                // As with the step buttons, the plus button shows only for a date before today.
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.GONE else View.VISIBLE

                dialog.dismiss()
            }.setNegativeButton("Annuler", DialogInterface.OnClickListener { dialog, _ ->
                dialog.cancel()
            }).setOnCancelListener {
                year = date[Calendar.YEAR]
                month = date[Calendar.MONTH]
                day = date[Calendar.DAY_OF_MONTH]
            }
            val customDialog = myDialog.create()
            customDialog.show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporc - Sevrage"
        MobiPorc.setOptionsMenu(
            requireContext(),requireView().findViewById<ImageView>(R.id.img_bt),requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(), R.id.action_sevrageFragment_to_gallerySearchFragment, myDb, requireActivity(), null)
        // The sevrage date is later read from this widget's text view, not from a field, so the
        // widget must be initialised before Valider can be used.
        val srvView = requireView().findViewById<View>(R.id.calendar_sevrage)
        initCalendar(srvView)
        // The animal must have a NID; a null one throws here.
        val animalNID = animal.getNID()!!

        // Date 33 jours après MB
        val lastMiseBas = myDb.getLastEvtDateMiseBas(animalNID)
        val lastIdentif = myDb.getLastEvtIdentification(animalNID)

        // The form proceeds only when the last reproduction value is 9 and a mise bas date is
        // recorded; otherwise the final else shows a toast and leaves.
        if (animal.getDernier_evt_repro() == 9 && lastMiseBas.getDate_evt() != null) {
            // The latest identification must be dated at or after the mise bas, compared by
            // timestamp; each timestamp must be non-null when its date is, or the !! throws.
            if (lastIdentif.getDate_evt() != null && lastIdentif.getDate_evt_ts()!! >= lastMiseBas.getDate_evt_ts()!!) {
                val limite33 = Calendar.getInstance()
                val limite56 = Calendar.getInstance()
                // Both limits start from now and are moved only when parsing gives a Date; the
                // text must match dd/MM/yyyy, or parse throws ParseException. Example: a mise bas
                // on day D parses to midnight, so limite33 becomes D+33 and limite56 becomes
                // D+56, both at midnight.
                val dateMiseBas = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(lastMiseBas.getDate_evt().toString())
                dateMiseBas?.let {
                    limite33.timeInMillis = it.time
                    limite56.timeInMillis = it.time
                    limite33.add(Calendar.DAY_OF_MONTH, 33)
                    limite56.add(Calendar.DAY_OF_MONTH, 56)
                }

                // Every place name must be non-null, since each is added with !!.
                listLieux = myDb.listAllNotInaoLieux()

                // Get list lieux
                listLieuxId = ArrayList()
                for (lieu in listLieux) {
                    listLieuxId.add(lieu.getNom()!!)
                }

                // A place ID of -1 is what insertEvt receives when no spinner choice is active;
                // the switch's off branch restores it.
                selectedLieu = LieuClass()
                selectedLieu.setID_Lieu(-1)

                requireView().findViewById<Switch>(R.id.lieuSwitch)
                    .setOnCheckedChangeListener { _, isChecked ->
                        // Each time the switch turns on, a fresh adapter is built from
                        // listLieuxId, whose order matches listLieux.
                        if (isChecked) {
                            requireView().findViewById<Spinner>(R.id.lieux_spinner).visibility =
                                View.VISIBLE
                            val arrayAdapter = ArrayAdapter(
                                requireContext(),
                                R.layout.spinner_item, listLieuxId
                            )
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            requireView().findViewById<Spinner>(R.id.lieux_spinner).adapter =
                                arrayAdapter
                        } else {
                            requireView().findViewById<Spinner>(R.id.lieux_spinner).visibility =
                                View.INVISIBLE
                            // Resetting here means that turning the switch off drops any
                            // earlier spinner choice from the saved event.
                            selectedLieu = LieuClass()
                            selectedLieu.setID_Lieu(-1)
                        }
                    }

                // Définition et déclenchement du spinner lieux_spinner
                val lieuxSpinner: Spinner =
                    requireView().findViewById<Spinner>(R.id.lieux_spinner)
                // Only onItemSelected acts: it maps the spinner position straight into listLieux,
                // which is valid because the adapter lists the names in the same order.
                class SpinnerListener : AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long) {
                        selectedLieu = listLieux[position]
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    }
                }

                // Appel de la classe
                lieuxSpinner.onItemSelectedListener = SpinnerListener()

                // Fermeture du formulaire
                val btnValider = requireView().findViewById<Button>(R.id.btn_valider)
                // The date comes back from the widget's text rather than from the Calendar, so it
                // is parsed again with the same dd/MM/yyyy pattern and lands at midnight, like the
                // limits.
                btnValider.setOnClickListener {
                    // Récupérer la date de sevrage et la formater
                    val jSevrage = requireView().findViewById<View>(R.id.calendar_sevrage)
                    val srgDateTxt = jSevrage.findViewById<TextView>(R.id.txt_date_calendar)
                    val mDateSevrage = srgDateTxt.text.toString()

                    // Test de la date et blocage si < 33
                    val dFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    val parsedDate = dFormat.parse(mDateSevrage)
                    val ts = parsedDate.time
                    // A date before limite33 saves nothing: OK pops back to the previous screen,
                    // and Annuler only closes the dialog so the date can be changed. With a mise
                    // bas on day D, day D+32 is refused and D+33 passes, because equal times are
                    // not less.
                    if (ts < limite33.timeInMillis) {
                        // Alerte Dialog si date < 33
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setTitle("Alerte")
                        builder.setMessage("Sevrage impossible avant 33 jours")
                        builder.setPositiveButton("OK") { dialogNb: DialogInterface, _: Int ->
                            findNavController().popBackStack()
                            dialogNb.dismiss()
                        }.setNegativeButton("Annuler"
                        ) { dialogNb: DialogInterface, _: Int ->
                            dialogNb.cancel()
                        }
                        val dialogNb: AlertDialog = builder.create()
                        dialogNb.show()
                    } else {
                        // Alerte Dialog si date > 56
                        if (ts > limite56.timeInMillis) {
                            // Alerte Dialog si date > 56, sevrage forcé
                            val builder = AlertDialog.Builder(requireContext())
                            builder.setTitle("Alerte")
                            builder.setMessage("Vous avez dépassé la limite de 56 jours pour le sevrage")
                            // OK runs the same insert and update as the normal branch below;
                            // Annuler writes nothing and leaves the form open.
                            builder.setPositiveButton("OK") { dialogNb: DialogInterface, _: Int ->
                                myDb.insertEvt(
                                    animalNID,
                                    animal.getEID()!!,2, mDateSevrage, null,0,
                                    selectedLieu.getID_Lieu(), 0,
                                    0,0,0,0,0, 0, 0, 0, 0, 0,
                                    null, null, null, null, null,0,
                                    null, null,null,null,null,null,null,0, 0,null,
                                    0, 0, 0, 0, 0, "", 1)
                                // updateAnimal receives the animal's current values from its
                                // getters, except 3 and null in the places after its family and
                                // status; every !! getter must be non-null, or the save throws
                                // after the event is already inserted.
                                myDb.updateAnimal(animalNID, animal.getEID()!!, animal.getWkID()!!,
                                    animal.getSexe()!!, animal.getType()!!, animal.getDN()!!,
                                    animal.getNID_Pere(), animal.getNID_Mere(), animal.getNID_Mere_Adoptive(),
                                    animal.getID_Lieu(), animal.getFamille()!!,
                                    3, animal.getStatut(), null, animal.getParente()!!, animal.getMort(),
                                    1)
                                // The flag is cleared only after both writes return, and then the
                                // fragment leaves.
                                MobiPorc.mSynchro = false
                                findNavController().popBackStack()
                                dialogNb.dismiss()
                            }.setNegativeButton("Annuler"
                            ) { dialogNb: DialogInterface, _: Int ->
                                dialogNb.cancel()
                            }
                            val dialogNb: AlertDialog = builder.create()
                            dialogNb.show()
                        } else {
                            // Evt normal sevrage sans problème
                            myDb.insertEvt(
                                animalNID,
                                animal.getEID()!!,2, mDateSevrage, null,0,
                                selectedLieu.getID_Lieu(),0,
                                0,0,0,0,0, 0, 0, 0, 0, 0,
                                null, null, null, null, null,0,
                                null, null,null,null,null,null,null,0, 0,null,
                                0, 0, 0, 0, 0,"", 1)
                            myDb.updateAnimal(animalNID, animal.getEID()!!, animal.getWkID()!!,
                                animal.getSexe()!!, animal.getType()!!, animal.getDN()!!,
                                animal.getNID_Pere(), animal.getNID_Mere(), animal.getNID_Mere_Adoptive(),
                                animal.getID_Lieu(), animal.getFamille()!!,
                                3, animal.getStatut(),null, animal.getParente()!!, animal.getMort(),
                                1)
                            // Reset synchro
                            MobiPorc.mSynchro = false
                            findNavController().popBackStack()
                        }
                    }
                }
            } else {
                // An identification that is missing or older than the mise bas ends the form at
                // once.
                Toast.makeText(
                    requireContext(),
                    "Identifiez les porcelets !",
                    Toast.LENGTH_LONG
                ).show()
                findNavController().popBackStack()
            }
        } else {
            // Reached when the last reproduction value is not 9 or no mise bas date exists.
            Toast.makeText(
                requireContext(),
                "Aucune mise bas détectée !",
                Toast.LENGTH_LONG
            ).show()
            findNavController().popBackStack()
        }
    }
}
