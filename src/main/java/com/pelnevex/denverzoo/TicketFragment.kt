/*
 * Shows one ticket as its description, a short display date and a QR code built from the ticket's
 * integer key. newInstance packs the ticket's fields into the arguments bundle under fixed string
 * keys, and onCreateView reads those same keys back, so the two sides must stay in step. The QR
 * image is drawn pixel by pixel into a 1000 by 1000 bitmap and set on the image view.
 */
package com.pelnevex.denverzoo

import android.app.Fragment
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelnevex.denverzoomobile.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class TicketFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
       val view = inflater.inflate(R.layout.fragment_ticket, container, false)
        val textViewItemDescription: TextView = view.findViewById(R.id.textView_ItemDescription_ticket)
        val textViewScheduleDate: TextView = view.findViewById(R.id.textView_ScheduleDate_ticket)
        val textViewTicketDisplay: TextView = view.findViewById(R.id.textView_TicketDisplay_ticket)
        val imageViewTicketBarcode: ImageView = view.findViewById(R.id.imageView_ticketbarcode_ticket)
        val bundle = this.arguments
        if (bundle != null) {
            textViewItemDescription.text = bundle.getString("ItemDescription")
            // A missing ScheduleDate makes getString return null, and toString turns that into the
            // text "null" before DateHelper parses it.
            textViewScheduleDate.text = DateHelper.parseStringToShortDisplayDate(bundle.getString("ScheduleDate").toString())
            textViewTicketDisplay.text = bundle.getString("TicketDisplay")

            //Generate QR code
            val ticketKey = bundle.getInt("TicketKey")
            val writer = QRCodeWriter()
            // The key is encoded as its decimal text, so key 42 becomes the QR payload "42". The
            // same 1000 by 1000 size is used for the bitmap and the loops below, so every cell
            // they read lies inside the matrix.
            val bitMatrix = writer.encode(ticketKey.toString(), BarcodeFormat.QR_CODE, 1000, 1000)
            // RGB_565 has no alpha channel, which is enough because every pixel is either pure
            // black or pure white.
            val bmp = Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565)
            for (x in 0 until 1000) {
                for (y in 0 until 1000) {
                    // A set matrix cell becomes a black pixel and an unset cell becomes a white
                    // one.
                    bmp.setPixel(x, y, if (bitMatrix.get(x,y)) Color.BLACK else Color.WHITE)
                }
            }
                imageViewTicketBarcode.setImageBitmap(bmp)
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
        @JvmStatic
        fun newInstance(ticket: ATMSTicket) =
            TicketFragment().apply {
                // These keys must match the ones onCreateView reads, or the fields show as empty.
                arguments = Bundle().apply {
                    putString("ItemDescription", ticket.ItemDescription)
                    putString("ScheduleDate", ticket.ScheduleDate)
                    putString("TicketDisplay", ticket.TicketDisplay)
                    // The !! throws NullPointerException when the ticket has no key, so a ticket
                    // without a key cannot be turned into a fragment.
                    putInt("TicketKey", ticket.TicketKey!!)
                }
            }
    }
}
