package com.pelnevex.denverzoomobile

/**
 * Model class for ATMS event
 *
 * @param name the name of the event
 */
class Event
    (val name:    String?,
     val date:    String?,
     val tickets: List<ATMSTicket>)
{ }
