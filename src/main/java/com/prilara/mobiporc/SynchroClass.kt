package com.prilara.mobiporc

/** What synchro sends: the local rows not yet sent to the farm server. */
class SynchroClass(
    var animals: List<AnimalClass> = ArrayList(),
    var evts: List<EvtClass> = ArrayList(),
    var formules: List<FormuleClass> = ArrayList()
)
