/*
 * A full-screen, title-less dialog that hosts the chat SDK's ChatView and stays retained when its
 * activity is recreated. The dialog locks the activity to portrait while it is shown and again
 * when its view is destroyed. Once the view exists, it wires the ChatView: minimize and close
 * events dismiss the dialog; network or internal errors show the close button and a toast; a ready
 * event starts the link and reveals the chat. The configuration is set only after all listeners
 * are attached.
 */
package com.pelnevex.denverzoomobile

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.chat.sdk.Chat
import com.chat.sdk.ChatView
import com.chat.sdk.error_handling.ErrorListener
import com.chat.sdk.error_handling.InternalException
import com.chat.sdk.error_handling.NetworkException
import com.chat.sdk.events.close.CloseEventListener
import com.chat.sdk.events.minimize.MinimizeEventListener

class ChatDialogFragment : androidx.fragment.app.DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //retain this fragment when activity is re-initialized
        retainInstance = true

        //Removes title bar
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setCanceledOnTouchOutside(true)
        // Portrait is requested here and again in onDestroyView, so the activity is still in
        // portrait after the dialog closes.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Returns null if the fragment has no activity, because every call in the chain is
        // null-safe.
        return activity?.layoutInflater?.inflate(R.layout.web_view, container)
    }

    override fun onDestroyView() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val chatCloseButton: Button = view.findViewById<Button>(R.id.chat_close_button)
        // Hidden until an error occurs; INVISIBLE keeps the button's layout space.
        chatCloseButton.visibility = View.INVISIBLE

        view.findViewById<Button>(R.id.chat_close_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // Minimizing the chat is treated like closing it, so the parameters are ignored.
        view.findViewById<ChatView>(R.id.chat_view).addMinimizeListener(MinimizeEventListener { isMinimized: Boolean?,
                                                                                                chatType: String?, boxType: String? ->

            dismiss()
        })
        view.findViewById<ChatView>(R.id.chat_view).addCloseListener(object: CloseEventListener {
            override fun onClose(type: String?, status: String?) {
                dismiss()
            }
        })

        view.findViewById<ChatView>(R.id.chat_view).addErrorListener(object : ErrorListener {
            override fun onNetworkError(networkException: NetworkException) {
                // On failure the chat cannot close itself, so the close button becomes the way
                // out.
                view.findViewById<Button>(R.id.chat_close_button).visibility = View.VISIBLE
                Toast.makeText(activity, "Unable to start chat", Toast.LENGTH_LONG).show()
            }

            override fun onInternalError(internalException: InternalException) {
                view.findViewById<Button>(R.id.chat_close_button).visibility = View.VISIBLE
                Toast.makeText(activity, "Unable to start chat", Toast.LENGTH_LONG).show()
            }
        })

        // Runs once the ChatView reports ready; the view is made visible only when startLink calls
        // back.
        view.findViewById<ChatView>(R.id.chat_view).addReadyEventListener {
            view.findViewById<ChatView>(R.id.chat_view).startLink(android.webkit.ValueCallback {
                view.findViewById<ChatView>(R.id.chat_view).visibility = View.VISIBLE
            })
        }

        val configuration = Chat.Configuration("YOUR_CHAT_WIDGET_ID", "https://storage.googleapis.com/code.snapengage.com/js", "SnapEngage",
                "https://animalpark.example", "https://animalpark.example", null)


        // Set after every listener above is registered, so the listeners are in place before the
        // chat starts.
        view.findViewById<ChatView>(R.id.chat_view).setConfiguration(configuration)
    }

    companion object {
        /**
         * The arguments bundle is empty; the fragment reads no arguments.
         */
        fun newInstance(): ChatDialogFragment {
            val args = Bundle()
            val fragment = ChatDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
