/*
 * Builds view models with the fragment's application. requireActivity throws if the fragment is
 * not attached to an activity.
 */
package app.camera

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class TranslateViewModelFactory(fragment: Fragment) : ViewModelProvider.AndroidViewModelFactory(fragment.requireActivity().application)
