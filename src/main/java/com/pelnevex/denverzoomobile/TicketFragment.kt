/*
 * Shows one ATMSTicket as a page: its description, scheduled date and time, rate and category,
 * display text with any status, and a QR code built from the ticket prefix and key. newInstance
 * puts the ticket both in the field and in the argument bundle, and onCreate reads it back from
 * the bundle, so a fragment the system recreates still gets it. The view is filled only when the
 * ticket was set by one of these routes. Cancelling goes through a confirmation dialog, then hands
 * the ticket to the hosting activity, which must implement TicketCancelListener.
 */
package com.pelnevex.denverzoomobile

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import android.app.AlertDialog
import com.pelnevex.denverzoomobile.DateHelper.Companion.parseStringToShortDisplayDate
import com.pelnevex.denverzoomobile.DateHelper.Companion.parseStringToTime
import com.pelnevex.denverzoomobile.LocaleStringHelper.Companion.localeStringResource
import kotlin.jvm.JvmStatic

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_TICKET = "ticket"

/**
 * A simple [Fragment] subclass.
 * Use the [TicketFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class TicketFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Set by newInstance and kept in the arguments, so a fragment recreated by the system reads it
     * back in onCreate.
     */
    lateinit var ticket: ATMSTicket

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast to a nullable type means a bundle with no ticket leaves the field uninitialised
        // instead of throwing, and the isInitialized check below then skips filling the view.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            (it.getSerializable(ARG_TICKET) as ATMSTicket?)?.let { t -> ticket = t }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_ticket, container, false)

        val itemDescription: TextView = view.findViewById(R.id.textView_ItemDescription_ticket)
        val scheduleDate: TextView = view.findViewById(R.id.textView_ScheduleDate_ticket)
        val ticketRateAndCategory: TextView = view.findViewById(R.id.textView_RateAndCategory_ticket)
        val ticketDisplay: TextView = view.findViewById(R.id.textView_TicketDisplay_ticket)
        val barCode: ImageView = view.findViewById(R.id.imageView_ticketbarcode_ticket)
        val cancelButton: Button = view.findViewById(R.id.button_cancel_ticket)

        // The button label is localised even when no ticket is set, though its click handler is
        // attached only inside the check.
        cancelButton.text = localeStringResource(R.string.cancel, requireContext())

        //make sure ticket data is set
        if(this::ticket.isInitialized)
        {
            val atmsTicket = ticket
            itemDescription.text = atmsTicket.ItemDescription
            // ScheduleDate must be non-null here, or this line throws. The same string feeds both
            // the short-date and the time parser, joined by a space.
            val dateString = atmsTicket.ScheduleDate!!
            scheduleDate.text = "${parseStringToShortDisplayDate(dateString)} ${parseStringToTime(dateString)}"
            ticketRateAndCategory.text = "${atmsTicket.TicketRate} ${atmsTicket.TicketCategory}"

            //if there is a status to the ticket, display it
            var modifiedTicketDisplay = atmsTicket.TicketDisplay
            // Only a non-empty status is appended, upper-cased. For example, display "Adult" with
            // status "used" becomes "Adult (USED)".
            if(!atmsTicket.TicketStatus.isNullOrEmpty())
            {
                modifiedTicketDisplay += " (" + atmsTicket.TicketStatus?.toUpperCase() + ")"
            }
            ticketDisplay.text = modifiedTicketDisplay

            // Only an explicit true changes visibility; false or null leaves whatever visibility
            // the layout gives the button.
            if(atmsTicket.Cancelable == true) {
                cancelButton.visibility = View.VISIBLE
            }

            // create and set qr code
            val ticketNumber = atmsTicket.TicketKey.toString()
            // A null prefix becomes empty, so prefix "A" with key 123 encodes "A123", and no
            // prefix encodes just "123".
            val prefix: String = atmsTicket.TicketPrefix.orEmpty()
            val matrix = QRCodeWriter().encode(prefix + ticketNumber, BarcodeFormat.QR_CODE, 300, 300)

            // The bitmap matches the 300 by 300 matrix size, so each matrix bit maps to one pixel:
            // black where set, white elsewhere. RGB_565 has no alpha, which is enough for two
            // colours.
            val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565)
            for (x in 0 until 300) {
                for (y in 0 until 300) {
                    bmp.setPixel(x, y,if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }

            barCode.setImageBitmap(bmp)

            cancelButton.setOnClickListener {
                // The host activity has to implement TicketCancelListener; the cast happens at
                // click time, so a host that does not implement it fails only when the button is
                // pressed.
                val listener = activity as TicketCancelListener
                val alertBuilder = AlertDialog.Builder(requireContext())

                // The listener is called only from the positive button; the back button just
                // dismisses, and nothing is cancelled.
                alertBuilder.setMessage(
                    localeStringResource(
                        R.string.cancel_ticket_confirm,
                        requireContext()
                    )
                )
                    // set message and buttons
                    .setPositiveButton("OK") { dialog, _ ->
                        listener.onTicketCancelled(ticket)
                        dialog.dismiss()
                    }
                    .setNegativeButton(localeStringResource(R.string.back, requireContext())) { dialog, _ ->
                        dialog.dismiss()
                    }

                // Create the AlertDialog
                val alertDialog = alertBuilder.create()
                // The title is set on the built dialog rather than through the builder, so it is
                // applied after create and before show.
                alertDialog.setTitle(localeStringResource(R.string.cancel_ticket, requireContext()))
                alertDialog.show()
                }
        }

        return view
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment TicketFragment.
         */
        @JvmStatic
        fun newInstance(ticket: ATMSTicket) =
                TicketFragment().apply {
                    // The bundle holds only the ticket, so param1 and param2 read back null.
                    arguments = Bundle().apply {
                        putSerializable(ARG_TICKET, ticket)
                    }
                    this.ticket = ticket
                }
    }
}
