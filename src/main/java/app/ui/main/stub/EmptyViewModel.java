package app.ui.main.stub;

import androidx.lifecycle.ViewModel;

/**
 * View model of a screen that keeps no state of its own.
 */
public final class EmptyViewModel extends ViewModel {
}
