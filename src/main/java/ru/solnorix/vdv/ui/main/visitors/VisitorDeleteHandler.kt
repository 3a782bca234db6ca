/*
 * Wraps the view model so an Int visitor-id callback calls onVisitorDelete.
 */
package ru.solnorix.vdv.ui.main.visitors

import app.ui.records.RecordsViewModel

internal class VisitorDeleteHandler(val viewModel: RecordsViewModel) :
    (Int) -> Unit {
    override fun invoke(visitorId: Int) {
        viewModel.onVisitorDelete(visitorId)
    }
}
