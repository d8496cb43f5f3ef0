package fi.selbenix.maggio.library.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MActivityLegalInformationBinding

/**
 * Shows the legal notices: the licences of the software the app is built with.
 */
class LegalInformationActivity : AppCompatActivity() {
    /**
     * Nothing is saved or restored; the title and text come from string resources on every
     * creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = MActivityLegalInformationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.ui_legal_notices)
        binding.legalInformationTextView.text = getString(R.string.ui_legal_information_text)
    }
}
