/*
 * Builds an address field, a go button and a WebView; the WebView runs JavaScript and uses a plain
 * WebViewClient, so links open inside it.
 */
package com.BriteTor.Ta.Main2.SharePages.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.BriteTor.Ta.R

/** The Web tab: an address field and the page it opens. */
class FragmentWebPage : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.main2_event_pages2_web, container, false)
        val address = root.findViewById<EditText>(R.id.web_page_address)
        val web = root.findViewById<WebView>(R.id.web_page_view)
        web.webViewClient = WebViewClient()
        web.settings.javaScriptEnabled = true
        val open = {
            val text = address.text.toString().trim()
            if (text.isNotEmpty()) web.loadUrl(if (text.contains("://")) text else "https://$text")
        }
        root.findViewById<Button>(R.id.web_page_go).setOnClickListener { open() }
        address.setOnEditorActionListener { _, _, _ ->
            open()
            // Returning true consumes every editor action, so the keyboard's default handling does
            // not run.
            true
        }
        return root
    }
}
